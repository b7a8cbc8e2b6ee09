/*
 * Stand-in for the game server, which can't be had. A plain server for one table of four
 * seats, speaking the line protocol that unnamed.LevelData describes. A fifth player and later
 * ones watch. Start it with: java stubs/GameServer.java [port]   (default 9999)
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    static final String TABLE = "1";
    /** Seats 1..4; index 0 is unused */
    static final Player[] seats = new Player[5];
    static final List<Player> everyone = new ArrayList<>();
    /** Rounds won per seat at this table */
    static final int[] wins = new int[5];
    /** name -> {score, games, games won}; kept while the server runs */
    static final Map<String, int[]> records = new HashMap<>();
    static int nextId = 1;
    static boolean playing = false;
    static int cleared = 0;
    static int rounds = 0;

    static class Player {
        final OutputStream out;
        final String id;
        final String name;
        int seat;
        boolean ready, done;
        int clearedAs;
        int left = 64;

        Player(OutputStream out, String name) {
            this.out = out;
            this.name = name;
            this.id = "" + nextId++;
        }

        void send(String line) {
            try {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                // the reader thread of this player sees the closed socket and drops it
            }
        }

        String user() {
            int[] r = records.get(name);
            return "user?u=" + id + "&n=" + name + "&s=" + r[0] + "&r=" + (r[1] == 0 ? 0 : r[2] * 100 / r[1])
                    + "&st=0&a=" + (Integer.parseInt(id) % 5);
        }
    }

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 9999);
        System.out.println("game server on port " + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        Player me = null;
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                synchronized (GameServer.class) {
                    if (me == null && line.startsWith("join?")) {
                        me = join(new Player(s.getOutputStream(), param(line, "n")));
                    } else if (me != null && !handle(me, line)) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // the player is gone
        }
        synchronized (GameServer.class) {
            if (me != null) leave(me);
        }
    }

    static Player join(Player p) {
        records.putIfAbsent(p.name, new int[3]);
        for (int seat = 1; seat <= 4 && p.seat == 0; seat++) {
            if (seats[seat] == null) p.seat = seat;
        }
        everyone.add(p);
        // a watcher sees the table from seat 1
        p.send("join?t=" + TABLE + "&p=" + (p.seat == 0 ? 1 : p.seat) + "&g=" + (p.seat == 0 ? 6 : 0));
        if (p.seat != 0) {
            seats[p.seat] = p;
            for (Player other : everyone) {
                if (other == p) continue;
                other.send(p.user());
                other.send("seat?t=" + TABLE + "&p=" + p.seat + "&u=" + p.id);
            }
        }
        System.out.println(p.name + (p.seat == 0 ? " watches" : " sits at seat " + p.seat));
        return p;
    }

    static void leave(Player p) {
        everyone.remove(p);
        if (p.seat != 0 && seats[p.seat] == p) {
            seats[p.seat] = null;
            toAll("seat?t=" + TABLE + "&p=" + p.seat);
            checkEnd();
        }
        System.out.println(p.name + " left");
    }

    /** @return false when the player leaves */
    static boolean handle(Player me, String line) {
        String code = line.indexOf('?') < 0 ? line : line.substring(0, line.indexOf('?'));
        switch (code) {
            case "gameinidata":
                sendTable(me);
                me.send(status());
                me.send("data?n=gameinidata&s=" + (playing ? 2 : 0));
                break;
            case "gameenddata":
                sendTable(me);
                me.send("data?n=gameenddata&s=" + (playing ? 2 : 0));
                break;
            case "startlevel":
                if (me.seat == 0 || playing) break;
                me.ready = true;
                toAll("2021?p=" + me.seat);
                for (int seat = 1; seat <= 4; seat++) {
                    if (seats[seat] != null && !seats[seat].ready) return true;
                }
                playing = true;
                cleared = 0;
                for (int seat = 1; seat <= 4; seat++) {
                    Player p = seats[seat];
                    if (p == null) continue;
                    p.ready = p.done = false;
                    p.clearedAs = 0;
                    p.left = 64;
                    p.send("startgame");
                }
                break;
            case "2002":
                me.left = Integer.parseInt(param(line, "n"));
                toOthers(me, line);
                break;
            case "2022":
                toOthers(me, line);
                break;
            case "2023":
            case "endlevel":
                if (me.seat == 0 || !playing || me.done) break;
                me.done = true;
                if (code.equals("endlevel")) {
                    me.clearedAs = ++cleared;
                    me.left = 0;
                }
                toAll("2023?p=" + me.seat);
                checkEnd();
                break;
            case "chat":
                toAll("chat?n=" + me.name + "&m=" + param(line, "m"));
                break;
            case "exitgame":
                return false;
            default:
                System.out.println("unknown line from " + me.name + ": " + line);
        }
        return true;
    }

    static void sendTable(Player me) {
        me.send(me.user());
        for (int seat = 1; seat <= 4; seat++) {
            if (seats[seat] == null) continue;
            if (seats[seat] != me) me.send(seats[seat].user());
            me.send("seat?t=" + TABLE + "&p=" + seat + "&u=" + seats[seat].id);
        }
    }

    /** Ends the round once every seated player is done or gone: 2023 o=1, then the results. */
    static void checkEnd() {
        if (!playing) return;
        List<Player> ranked = new ArrayList<>();
        for (int seat = 1; seat <= 4; seat++) {
            if (seats[seat] == null) continue;
            if (!seats[seat].done) return;
            ranked.add(seats[seat]);
        }
        playing = false;
        toAll("2023?o=1");
        // Who cleared the board first ranks first; the others by the fewest tiles left.
        ranked.sort(Comparator.comparingInt(p -> p.clearedAs != 0 ? p.clearedAs - 100 : p.left));
        StringBuilder results = new StringBuilder("2006?");
        for (int i = 0; i < ranked.size(); i++) {
            Player p = ranked.get(i);
            int rank = i + 1;
            int score = (ranked.size() + 1 - 2 * rank) * 10;
            int[] r = records.get(p.name);
            r[0] += score;
            r[1]++;
            if (rank == 1) {
                r[2]++;
                wins[p.seat]++;
            }
            results.append(i == 0 ? "" : "&").append("w").append(p.seat).append('=').append(rank)
                    .append("&s").append(p.seat).append('=').append(score);
        }
        toAll(results.toString());
        System.out.println("results " + results);
        // a while after the results the table is back in the lobby, unless a round has begun
        int round = ++rounds;
        new Thread(() -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (GameServer.class) {
                if (!playing && round == rounds) toAll(status());
            }
        }).start();
    }

    /** The table state (0 lobby, 2 a round under way) and the rounds won per seat. */
    static String status() {
        return "2010?s=" + (playing ? 2 : 0) + "&w1=" + wins[1] + "&w2=" + wins[2] + "&w3=" + wins[3] + "&w4=" + wins[4];
    }

    static void toAll(String line) {
        for (Player p : everyone) p.send(line);
    }

    static void toOthers(Player me, String line) {
        for (Player p : everyone) if (p != me) p.send(line);
    }

    static String param(String line, String key) {
        for (String pair : line.substring(line.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(key + "=")) return pair.substring(key.length() + 1);
        }
        return "";
    }
}
