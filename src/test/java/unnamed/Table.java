package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import main.Main;

/**
 * The stand-in server (stubs/GameServer.java) and one MIDlet, started once for all tests as
 * client.sh starts them, with MicroEmulator headless. Other players join over plain sockets.
 */
final class Table {

    static int port;
    static MatchCanvas canvas;

    static synchronized void open() throws Exception {
        if (canvas != null) return;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process server = new ProcessBuilder("java", "stubs/GameServer.java", "" + port).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        File jad = File.createTempFile("match", ".jad");
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-1: match,,main.Main\nGame-Server: localhost:" + port + "\nPlayer-Name: A\n");
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", jad.getPath(), "main.Main"});
        await(() -> Main.display != null && Main.display.getCurrent() instanceof MatchCanvas);
        canvas = (MatchCanvas) Main.display.getCurrent();
        // the start ends in the lobby
        await(() -> MatchCanvas.state == 0);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A key as the phone sends it: a game action (Canvas.UP ...) or a key code such as '1'. */
    static void press(int action) {
        canvas.keyPressed(action < Canvas.KEY_NUM0 ? canvas.getKeyCode(action) : action);
    }

    static void command(Command command) {
        canvas.commandAction(command, canvas);
    }

    /** Starts a round with the others (each sends its ready) and waits for the end of the deal. */
    static void startRound(Player... others) throws Exception {
        await(() -> !MatchCanvas.wait && MatchCanvas.state != 1);
        command(MatchCanvas.startCommand);
        for (Player other : others) {
            other.send("startlevel");
            other.expect("startgame");
        }
        await(() -> MatchCanvas.state == 1 && GameBoard.timerRunning);
    }

    /** Ends the round: this client times out, the others report theirs. */
    static void finishRound(Player... others) throws Exception {
        GameBoard.idleTime = 600;
        for (Player other : others) {
            other.send("2023?p=" + other.seat);
        }
        await(() -> MatchCanvas.state == 3 && !GameBoard.timedOut);
    }

    /** Picks the pair of cells (x1, y1) and (x2, y2), as two FIREs do. */
    static void select(int x1, int y1, int x2, int y2) {
        GameBoard.firstX = (byte) x1;
        GameBoard.firstY = (byte) y1;
        GameBoard.secondX = (byte) x2;
        GameBoard.secondY = (byte) y2;
    }

    /** Puts the tiles on an empty board as the strings show them: '.' empty, 'a'.. colour 0... */
    static void board(String... rows) {
        int cells = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                char c = y < rows.length && x < rows[y].length() ? rows[y].charAt(x) : '.';
                GameBoard.board[y][x] = (byte) (c == '.' ? -1 : c - 'a');
                cells += c == '.' ? 0 : 1;
            }
        }
        for (int color = 0; color < GameBoard.colorCount; color++) {
            GameBoard.pairCounts[color] = 0;
        }
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                if (GameBoard.board[y][x] != -1) GameBoard.pairCounts[GameBoard.board[y][x]]++;
            }
        }
        GameBoard.remainingCells = cells;
    }

    /** Another player at the table, on a plain socket. */
    static final class Player implements AutoCloseable {
        final Socket socket;
        final BufferedReader in;
        final OutputStream out;
        final String join;
        final String seat;
        final String id;

        Player(String name) throws Exception {
            socket = new Socket("localhost", port);
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = socket.getOutputStream();
            send("join?n=" + name);
            join = expect("join?");
            seat = ParamParser.getParam(join, "p");
            send("gameinidata");
            id = ParamParser.getParam(expect("user?u="), "u");
            expect("data?");
        }

        void send(String line) throws Exception {
            out.write((line + "\n").getBytes("UTF-8"));
            out.flush();
        }

        /** @return the next line that starts with prefix */
        String expect(String prefix) throws Exception {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith(prefix)) return line;
            }
            throw new AssertionError("closed before " + prefix);
        }

        public void close() throws Exception {
            socket.close();
        }
    }
}
