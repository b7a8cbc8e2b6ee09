/*
 * Runs whole rounds through the match screen with a second player from Table. The tests cover the
 * lobby updating as players join and leave, the start handshake, the deal, linking pairs, a stuck
 * board being dealt again, tiles left being reported, timing out, and winning with the results
 * that follow. Table.open connects once for the class. Each test opens its own player in
 * try-with-resources so that player leaves when done, and most tests call Table.startRound first
 * and Table.finishRound last.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Table.await;
import static unnamed.Table.board;
import static unnamed.Table.press;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Joining the table and playing a round to its results (issues 2 and 3). */
public class RoundTest {

    @BeforeClass
    public static void open() throws Exception {
        Table.open();
    }

    /**
     * Reads a seat's lobby record the way Main.openRanking does: the seat row first, then its user
     * id into LevelData.itemInfo. It returns null for an empty seat or for a seat whose user
     * record has not arrived yet.
     */
    private static String[] user(String seat) {
        String[] row = LevelData.playerTable.getPlayerRow(Integer.parseInt(LevelData.levelIndex), Integer.parseInt(seat));
        return row == null ? null : (String[]) LevelData.itemInfo.get(row[0]);
    }

    @Test
    public void theLobbyFollowsWhoSitsAtTheTable() throws Exception {
        // Seat 1 is this player, named A; the newcomer's record starts with score 0 and win rate
        // 0, and its seat empties after close.
        assertEquals("A", user("1")[1]);
        String seat;
        try (Table.Player b = new Table.Player("新")) {
            seat = b.seat;
            await(() -> user(seat) != null);
            assertEquals("新", user(seat)[1]);
            assertEquals("0", user(seat)[2]);
            assertEquals("0", user(seat)[5]);
        }
        await(() -> user(seat) == null);
    }

    @Test
    public void aRoundStartsOnceEveryoneIsReadyAndDealsBeforeTheTimerRuns() throws Exception {
        try (Table.Player b = new Table.Player("乙")) {
            // Start puts the screen in state -2 and sends 2021 with this seat. The round begins
            // only after the other player sends startlevel and the server answers startgame.
            Table.command(MatchCanvas.startCommand);
            assertEquals(-2, MatchCanvas.state);
            assertEquals("2021?p=1", b.expect("2021"));
            await(() -> MatchCanvas.playerReady[0]);
            b.send("startlevel");
            b.expect("startgame");
            await(() -> MatchCanvas.state == 1);
            assertTrue(GameBoard.running && GameBoard.mode == 4);
            // the deal lays the tiles on the board, one diagonal a frame
            Image screen = Image.createImage(176, 220);
            // Paints frames until the deal is over and the timer runs. It then samples the centre
            // of each of the 64 cells on a 15-pixel grid offset by 15,22 (cell 9 gives 30,37), and
            // counts each white pixel as a drawn tile.
            while (!GameBoard.timerRunning) {
                Table.canvas.paint(screen.getGraphics());
                Thread.sleep(5);
            }
            int[] pixel = new int[1];
            int tiles = 0;
            for (int cell = 0; cell < 64; cell++) {
                screen.getRGB(pixel, 0, 1, cell % 8 * 15 + 15, cell / 8 * 15 + 22, 1, 1);
                tiles += (pixel[0] & 0xffffff) == 0xffffff ? 1 : 0;
            }
            assertTrue(tiles + " tiles drawn", tiles > 20);
            assertEquals(15, GameBoard.pulseCount);
            await(() -> GameBoard.idleTime > 5);
            Table.finishRound(b);
        }
    }

    @Test
    public void linkingRemovesAPairShowsItsPathAndRestartsTheTimer() throws Exception {
        try (Table.Player b = new Table.Player("乙")) {
            Table.startRound(b);
            // The a tiles at (0,0) and (3,0) link straight; the b tiles on row 1 and the c tiles
            // on row 7 stay, so four tiles remain.
            board("a..a", "b......b", "", "", "", "", "", "c......c");
            GameBoard.idleTime = 200;
            GameBoard.cursorX = 0;
            GameBoard.cursorY = 0;
            // FIRE on a, then DOWN and FIRE on b: the colours differ, so b stays and the selection
            // is cleared.
            press(Canvas.FIRE);
            press(Canvas.DOWN);
            press(Canvas.FIRE);
            // a pair that doesn't match is dropped
            assertEquals(1, GameBoard.board[1][0]);
            assertEquals(-1, GameBoard.firstX);
            press(Canvas.UP);
            press(Canvas.FIRE);
            // LEFT from x 0 wraps to 7, so four LEFTs reach 4 and RIGHT reaches 5; two more LEFTs
            // bring the cursor to the second a at x 3.
            press(Canvas.LEFT);
            press(Canvas.LEFT);
            press(Canvas.LEFT);
            press(Canvas.LEFT);
            press(Canvas.RIGHT);
            assertEquals(5, GameBoard.cursorX);
            press(Canvas.LEFT);
            press(Canvas.LEFT);
            press(Canvas.FIRE);
            // The link empties both cells, resets idleTime from 200 to 0 and shows the path in
            // mode 0; once the showing ends, the path is cleared (solutionPath[0][0] is -1).
            assertEquals(-1, GameBoard.board[0][0]);
            assertEquals(-1, GameBoard.board[0][3]);
            assertEquals(4, GameBoard.remainingCells);
            assertEquals(0, GameBoard.idleTime);
            assertTrue(GameBoard.running && GameBoard.mode == 0);
            assertArrayEquals(new int[]{0, 0, 3, 0},
                    new int[]{GameBoard.resultX1, GameBoard.resultY1, GameBoard.resultX2, GameBoard.resultY2});
            await(() -> !GameBoard.running);
            assertEquals(-1, GameBoard.solutionPath[0][0]);
            Table.finishRound(b);
        }
    }

    @Test
    public void aBoardWithNoMoveLeftIsDealtAgain() throws Exception {
        try (Table.Player b = new Table.Player("乙")) {
            Table.startRound(b);
            // Once aa is linked, only the bc/cb square is left, where each pair is blocked by the
            // other colour, so the board is expected to be dealt again (mode 4) with the same four
            // tiles.
            board("aa", "", "", "", "", "", "......bc", "......cb");
            Table.select(0, 0, 1, 0);
            assertTrue(GameBoard.tryConnect());
            GameBoard.startPlaying();
            await(() -> GameBoard.mode == 4);
            await(() -> !GameBoard.running);
            assertEquals(4, GameBoard.remainingCells);
            Table.finishRound(b);
        }
    }

    @Test
    public void remainingTilesAreReportedToTheOthers() throws Exception {
        try (Table.Player b = new Table.Player("乙")) {
            Table.startRound(b);
            // Setting tickCounter to 501 is expected to send this board's count of tiles left as
            // 2002 with seat 1. A 2002 from the other seat lands in tilesLeft at that seat minus
            // one.
            GameBoard.tickCounter = 501;
            assertEquals("2002?n=" + GameBoard.remainingCells + "&p=1", b.expect("2002"));
            b.send("2002?n=30&p=" + b.seat);
            int other = Integer.parseInt(b.seat) - 1;
            await(() -> MatchCanvas.tilesLeft[other] == 30);
            Table.finishRound(b);
        }
    }

    @Test
    public void aTimeoutEndsThisPlayersRoundAndTellsTheTable() throws Exception {
        try (Table.Player b = new Table.Player("乙")) {
            Table.startRound(b);
            // idleTime 600 is expected to time this player out: state 3, its levelCompleted entry
            // set and 2023 sent. When the other player also reports 2023, the table gets 2023?o=1
            // and timedOut clears.
            GameBoard.idleTime = 600;
            await(() -> MatchCanvas.state == 3);
            assertTrue(GameBoard.timedOut);
            assertTrue(GameBoard.levelCompleted[0]);
            assertEquals("2023?p=1", b.expect("2023"));
            b.send("2023?p=" + b.seat);
            assertEquals("2023?o=1", b.expect("2023?o"));
            await(() -> !GameBoard.timedOut);
        }
    }

    @Test
    public void clearingTheBoardWinsTheRoundAndTheResultsUpdateTheLobby() throws Exception {
        try (Table.Player b = new Table.Player("乙")) {
            Table.startRound(b);
            // The score is read before the round, so the +10 from the win can be checked in the
            // lobby record.
            int score = Integer.parseInt(user("1")[2]);
            // Linking the only pair clears the board: 2023 goes out, the state becomes -1 and the
            // timer stops while the other player is still playing.
            board("a.a");
            Table.select(0, 0, 2, 0);
            assertTrue(GameBoard.tryConnect());
            GameBoard.startPlaying();
            assertEquals("2023?p=1", b.expect("2023"));
            await(() -> MatchCanvas.state == -1);
            assertFalse(GameBoard.timerRunning);
            // Once the other player finishes too, the results come as 2006, with w1 1 for the
            // winner in seat 1. This player ranks 1 and scores 10; the other player ranks 2.
            b.send("2023?p=" + b.seat);
            String results = b.expect("2006");
            assertEquals("1", ParamParser.getParam(results, "w1"));
            await(() -> MatchCanvas.state == 3);
            assertEquals(1, MatchCanvas.rankings[0]);
            assertEquals(2, MatchCanvas.rankings[Integer.parseInt(b.seat) - 1]);
            assertEquals(10, MatchCanvas.scores[0]);
            await(() -> Integer.parseInt(user("1")[2]) == score + 10);
            assertTrue(Table.canvas.canStartGame());
            // then the table is back in the lobby
            await(() -> MatchCanvas.state == 0);
            // Back in the lobby, the 2010 line carries this seat's win count as w1.
            assertEquals(MatchCanvas.wins[0] + "", ParamParser.getParam(b.expect("2010"), "w1"));
        }
    }
}
