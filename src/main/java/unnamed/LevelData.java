package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import main.Main;

/**
 * The session with the game server: one socket carrying UTF-8 text lines {@code code?k=v&k=v}.
 * Numeric codes go to the screen's handleMessage; the named lines below are the session's own.
 *
 * <ul>
 *   <li>join?t=&p=&g= — the table, this seat and the game state (6: watching), the answer to
 *   join?n=name</li>
 *   <li>user?u=&n=&s=&r=&st=&a= — a user record: id, name, score, win rate %, state, avatar</li>
 *   <li>seat?t=&p=&u= — a seat row; without u the seat is empty</li>
 *   <li>data?n=&s= — the end of the answer to request n; s is the table state (2: a round is
 *   under way)</li>
 *   <li>startgame — the round starts</li>
 *   <li>chat?n=&m= — a chat line of the table</li>
 * </ul>
 */
public final class LevelData implements Runnable {

    /** This player's seat, "1".."4" */
    public static String playerIndex = "1";
    /** The table id */
    public static String levelIndex = "1";
    /** Seat rows by table and seat; row[0] is the user id that keys itemInfo */
    public static final PlayerTable playerTable = new PlayerTable();
    /** User id → record: [1] name, [2] score, [5] win rate %, [7] state, [11] avatar frame */
    public static final Hashtable itemInfo = new Hashtable();
    /** Chat lines not read yet */
    public static final Vector pendingEvents = new Vector();
    /** All chat lines of the table, oldest first */
    public static final Vector messages = new Vector();
    /** 6 while this player watches the table */
    public static int gameState = 0;
    /** true once the server has given this player a place at a table */
    public static boolean active = false;
    /** true while the socket is open */
    public static boolean connected = false;

    private static NetworkListener listener;
    private static StreamConnection connection;
    private static InputStream in;
    private static OutputStream out;

    /**
     * Opens the socket to server ({@code host:port}), joins a table under name and waits for the
     * place, then starts reading server lines for screen.
     */
    public static void connect(String server, String name, NetworkListener screen) throws IOException {
        listener = screen;
        connection = (StreamConnection) Connector.open("socket://" + server);
        in = connection.openInputStream();
        out = connection.openOutputStream();
        connected = true;
        sendPacket("join?n=" + name + "\n", 9999);
        String line = readLine();
        if (line == null || !line.startsWith("join?")) {
            exitGame(false);
            throw new IOException("no place at a table");
        }
        receive(line);
        new Thread(new LevelData()).start();
    }

    /** Sends the named data request; its answer ends with a data line. */
    public static void sendData(String name, String arg, Hashtable params) {
        StringBuffer line = new StringBuffer(name).append('?');
        if (arg != null) {
            line.append("a=").append(arg).append('&');
        }
        if (params != null) {
            for (Enumeration keys = params.keys(); keys.hasMoreElements(); ) {
                Object key = keys.nextElement();
                line.append(key).append('=').append(params.get(key)).append('&');
            }
        }
        line.setLength(line.length() - 1);
        sendPacket(line.append('\n').toString(), 9999);
    }

    /** Tells the server this player is ready to start. */
    public static void startLevel() {
        sendPacket("startlevel\n", 9999);
    }

    /** Tells the server this player has cleared the board. */
    public static void endLevel() {
        sendPacket("endlevel\n", 9999);
    }

    /** Leaves the table and closes the socket; quit also ends the MIDlet. */
    public static void exitGame(boolean quit) {
        sendPacket("exitgame\n", 9999);
        connected = false;
        active = false;
        try {
            connection.close();
        } catch (Exception e) {
        }
        if (quit) {
            Main.instance.notifyDestroyed();
        }
    }

    /**
     * Writes one line to the server.
     *
     * @param port the game port the line is for; every line goes over the socket connect opened
     */
    public static synchronized void sendPacket(String line, int port) {
        if (!connected) return;
        try {
            out.write(line.getBytes("UTF-8"));
            out.flush();
        } catch (IOException e) {
            connected = false;
        }
    }

    public void run() {
        try {
            for (String line = readLine(); line != null; line = readLine()) {
                try {
                    receive(line);
                } catch (RuntimeException e) {
                    System.err.println("bad line " + line + ": " + e);
                }
            }
        } catch (IOException e) {
        }
        connected = false;
        active = false;
    }

    private static String readLine() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b == -1) return null;
            if (b != '\r') bytes.write(b);
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }

    /** Acts on one server line. */
    static void receive(String line) {
        int mark = line.indexOf('?');
        String code = mark < 0 ? line : line.substring(0, mark);
        String params = mark < 0 ? "" : line.substring(mark + 1);
        if (code.equals("join")) {
            levelIndex = ParamParser.getParam(params, "t");
            playerIndex = ParamParser.getParam(params, "p");
            gameState = Integer.parseInt(ParamParser.getParam(params, "g"));
            active = true;
        } else if (code.equals("user")) {
            String[] user = new String[12];
            user[0] = ParamParser.getParam(params, "u");
            user[1] = ParamParser.getParam(params, "n");
            user[2] = ParamParser.getParam(params, "s");
            user[5] = ParamParser.getParam(params, "r");
            user[7] = ParamParser.getParam(params, "st");
            user[11] = ParamParser.getParam(params, "a");
            itemInfo.put(user[0], user);
        } else if (code.equals("seat")) {
            String user = ParamParser.getParam(params, "u");
            playerTable.setPlayerRow(Integer.parseInt(ParamParser.getParam(params, "t")),
                    Integer.parseInt(ParamParser.getParam(params, "p")), user == null ? null : new String[]{user});
        } else if (code.equals("data")) {
            if (!"2".equals(ParamParser.getParam(params, "s"))) {
                listener.endRound(0);
            }
        } else if (code.equals("startgame")) {
            listener.startMatch();
        } else if (code.equals("chat")) {
            String text = ParamParser.getParam(params, "n") + ": " + ParamParser.getParam(params, "m");
            messages.addElement(text);
            pendingEvents.addElement(text);
            if (Main.screen.equals("menu") && Main.menuMode == 1) {
                Main.instance.refreshChat();
            }
        } else {
            listener.handleMessage(Integer.parseInt(code), params);
        }
    }
}
