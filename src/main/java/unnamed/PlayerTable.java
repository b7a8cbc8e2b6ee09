package unnamed;

import java.util.Hashtable;

/**
 * The seat rows of the tables: one row per table and seat (1..4), row[0] the user id that keys
 * LevelData.itemInfo.
 */
public final class PlayerTable {

    private final Hashtable rows = new Hashtable();

    /** @return the row of that seat, or null when the seat is empty */
    public String[] getPlayerRow(int table, int seat) {
        return (String[]) rows.get(table + "_" + seat);
    }

    /** Seats a row, or empties the seat when row is null. */
    public void setPlayerRow(int table, int seat, String[] row) {
        if (row == null) {
            rows.remove(table + "_" + seat);
        } else {
            rows.put(table + "_" + seat, row);
        }
    }
}
