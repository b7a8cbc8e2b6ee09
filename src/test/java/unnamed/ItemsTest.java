/*
 * Plays items through the running match screen against a second player from Table. Before each
 * test a round starts with that player, the five bar slots are cleared and slot 0 is selected;
 * afterwards the round is finished and the player is closed. The use helper puts one item in slot
 * 0 and fires it from the bar with key 1 then FIRE. That lets the tests drive items on this board,
 * items aimed at another seat, and items the other player sends as 2022 lines.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Table.await;
import static unnamed.Table.board;
import static unnamed.Table.press;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The item bar, items on this board and items used on another player (issue 4). */
public class ItemsTest {

    private Table.Player b;

    /**
     * Opens the table once for the whole class; each test then plays its own round.
     */
    @BeforeClass
    public static void open() throws Exception {
        Table.open();
    }

    @Before
    public void play() throws Exception {
        b = new Table.Player("乙");
        Table.startRound(b);
        for (int i = 0; i < 5; i++) {
            GameBoard.pendingCells[i][0] = -1;
            GameBoard.pendingCells[i][1] = 0;
        }
        GameBoard.selectedSlot = 0;
    }

    @After
    public void finish() throws Exception {
        Table.finishRound(b);
        b.close();
    }

    /** Puts item in the first slot and uses it from the bar. */
    private static void use(int item) throws Exception {
        GameBoard.pendingCells[0][0] = (byte) item;
        GameBoard.pendingCells[0][1] = 1;
        press('1');
        press(Canvas.FIRE);
    }

    @Test
    public void theBarPicksASlotAndAnEmptySlotLeadsBackToTheBoard() {
        // From slot 0, LEFT wraps to slot 4 and two RIGHTs wrap round to slot 1, while the board
        // cursor stays put. FIRE on the empty slot hands the keys back to the board, so the next
        // RIGHT moves the cursor.
        GameBoard.cursorX = 0;
        press('1');
        press(Canvas.LEFT);
        assertEquals(4, GameBoard.selectedSlot);
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        assertEquals(1, GameBoard.selectedSlot);
        assertEquals(0, GameBoard.cursorX);
        press(Canvas.FIRE);
        press(Canvas.RIGHT);
        assertEquals(1, GameBoard.cursorX);
    }

    @Test
    public void itemsOnThisBoardTakeEffectAfterTheirLabel() throws Exception {
        // Item 3 is expected to lower idleTime from 400 to under 150 once its effect has run;
        // during its label the board runs in mode 1 and the slot is already emptied.
        GameBoard.idleTime = 400;
        use(3);
        assertTrue(GameBoard.running && GameBoard.mode == 1);
        assertArrayEquals(new byte[]{-1, 0}, GameBoard.pendingCells[0]);
        await(() -> !GameBoard.running);
        assertTrue(GameBoard.idleTime < 150);

        // Item 1 is expected to remove one pair by itself, so six tiles fall to four.
        board("a.a", "b......b", "cc");
        use(1);
        await(() -> GameBoard.remainingCells == 4);
        assertEquals(0, GameBoard.mode);
        await(() -> !GameBoard.running);

        // Item 0 is expected to deal the board again (mode 4) and keep all four tiles.
        use(0);
        await(() -> GameBoard.mode == 4);
        await(() -> !GameBoard.running);
        assertEquals(4, GameBoard.remainingCells);
    }

    @Test
    public void anItemForAnotherPlayerIsAimedAndSentThroughTheServer() throws Exception {
        // Item 2 is aimed: FIRE picks the other player's seat, and the other player receives 2022,
        // with i the item and p that seat.
        use(2);
        press(Canvas.FIRE);
        assertEquals("2022?i=2&p=" + b.seat, b.expect("2022"));
    }

    @Test
    public void extraPairsFromAnotherPlayerFillEmptyCells() throws Exception {
        board("a.a", "b......b");
        // The other player sends item 2 at seat 1, which is this player: 4 tiles become 14, and
        // the board must still have a move.
        b.send("2022?i=2&p=1");
        await(() -> GameBoard.remainingCells == 14);
        await(() -> !GameBoard.running);
        assertTrue(GameBoard.hasMoves());
    }

    @Test
    public void aPauseFromAnotherPlayerLocksTheKeysForAboutSevenSeconds() throws Exception {
        board("a.a");
        // Item 4 sets pauseTimer to 7. While it runs, RIGHT leaves the cursor at 0, and the timer
        // has to reach 0 after more than 5 s but within 10 s before keys work again.
        b.send("2022?i=4&p=1");
        await(() -> GameBoard.pauseTimer == 7);
        long start = System.currentTimeMillis();
        GameBoard.cursorX = 0;
        press(Canvas.RIGHT);
        assertEquals(0, GameBoard.cursorX);
        while (GameBoard.pauseTimer > 0) {
            assertTrue(System.currentTimeMillis() - start < 10000);
            Thread.sleep(50);
        }
        long paused = System.currentTimeMillis() - start;
        assertTrue(paused + " ms", paused > 5000);
        press(Canvas.RIGHT);
        assertEquals(1, GameBoard.cursorX);
    }
}
