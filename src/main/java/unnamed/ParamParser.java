package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Reads the {@code k=v&k=v} parameters of server packets, and image bytes kept in the record
 * store.
 */
public final class ParamParser {

    /**
     * @return the value of key in a packet such as {@code n=3&p=2} (a leading {@code code?} is
     *         allowed), or null when the key is not there
     */
    public static String getParam(String packet, String key) {
        int at = packet.indexOf(key + "=");
        // A match must start the packet or follow '?' or '&', so "s" does not match inside "ws=".
        while (at > 0 && packet.charAt(at - 1) != '&' && packet.charAt(at - 1) != '?') {
            at = packet.indexOf(key + "=", at + 1);
        }
        if (at < 0) {
            return null;
        }
        int start = at + key.length() + 1;
        int end = packet.indexOf('&', start);
        return end < 0 ? packet.substring(start) : packet.substring(start, end);
    }

    /**
     * Reads the values of keys per player: for player n the keys carry n as a suffix
     * ({@code w1=2&s1=10}).
     *
     * @return four rows in player order, each the values in the order of keys, or null for a
     *         player that lacks any of them
     */
    public static Vector parseList(String packet, String[] keys) {
        Vector rows = new Vector();
        for (int player = 1; player <= 4; player++) {
            String[] row = new String[keys.length];
            for (int k = 0; k < keys.length && row != null; k++) {
                row[k] = getParam(packet, keys[k] + player);
                if (row[k] == null) {
                    row = null;
                }
            }
            rows.addElement(row);
        }
        return rows;
    }

    /**
     * @return the bytes of image key from the record store of that name (record 1), or null
     *         when the phone has none
     */
    public static byte[] loadBytes(String key) {
        try {
            RecordStore store = RecordStore.openRecordStore(key, false);
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
