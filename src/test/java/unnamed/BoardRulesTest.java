/*
 * Tests the link rules of GameBoard directly, on boards that Table.board lays out, with no server
 * involved. The link tests cover straight links, one or two turns, links that pass outside the
 * board edge, and pairs that differ or are walled in. Each test relies on the Before method
 * generating a 16-colour level, then overwrites the cells it needs. connectCells is read back
 * through rows 2 and 3 of solutionPath, which hold the turning corners. The item bar, extra pairs
 * with hasMoves, and the choice of target seat are checked the same way.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Table.board;

import org.junit.Before;
import org.junit.Test;

/** The link rules of GameBoard and its item bar. */
public class BoardRulesTest {

    /**
     * Runs before every test, so each one starts from a freshly generated level with 16 colours;
     * the tests then replace the cells they use with Table.board.
     */
    @Before
    public void level() {
        GameBoard.colorCount = 16;
        GameBoard.generateLevel();
    }

    /**
     * Selects the two cells through Table.select and returns what connectCells gives; the tests
     * expect 0 for a link and -1 for none.
     */
    private static byte link(int x1, int y1, int x2, int y2) {
        Table.select(x1, y1, x2, y2);
        return GameBoard.connectCells(false);
    }

    /**
     * Rows 2 and 3 of solutionPath hold the two turning corners as x,y, with -1 for a corner the
     * path did not use; a corner outside the board has a coordinate of -1 or one past the last
     * row, as aLinkMayGoAroundTheBoard shows.
     */
    private static byte[] corners() {
        return new byte[]{GameBoard.solutionPath[2][0], GameBoard.solutionPath[2][1],
                GameBoard.solutionPath[3][0], GameBoard.solutionPath[3][1]};
    }

    /**
     * Sets both corners to -1, so any value seen afterwards can only come from the link under
     * test.
     */
    private static void clearCorners() {
        for (int i = 2; i < 4; i++) {
            GameBoard.solutionPath[i][0] = -1;
            GameBoard.solutionPath[i][1] = -1;
        }
    }

    @Test
    public void aStraightLinkNeedsEveryCellBetweenEmpty() {
        // Row 0 has a at x 1 and x 4 with empty cells between, so the link is straight and uses no
        // corner.
        board(".a..a", ".b", ".c", ".b");
        assertEquals(0, link(1, 0, 4, 0));
        assertArrayEquals(new byte[]{-1, -1, -1, -1}, corners());
        // b over c over b: the column is blocked, and the way around is too
        board("bbbbbbbb", "bb.bbbbb", "bbcbbbbb", "bb.bbbbb", "bbbbbbbb");
        assertEquals(-1, link(2, 1, 2, 3));
    }

    @Test
    public void aLinkMayTurnOnce() {
        // The a tiles sit at (0,0) and (4,3); column 0 is open down to row 3 and row 3 is open up
        // to x 4, so the single turn is at (0,3).
        board("a", "", "", "....a");
        assertEquals(0, link(0, 0, 4, 3));
        assertArrayEquals(new byte[]{0, 3, -1, -1}, corners());
    }

    @Test
    public void aLinkMayTurnTwiceInsideTheBoard() {
        // The a tiles sit at (1,1) and (3,3); the path goes down to (1,2), right along the open
        // row 2 to (3,2) and down again, giving corners (1,2) and (3,2).
        board("bbbbbbbb", "ba.bbbbb", "b...bbbb", "bbbabbbb", "bbbbbbbb", "bbbbbbbb", "bbbbbbbb", "bbbbbbbb");
        clearCorners();
        assertEquals(0, link(1, 1, 3, 3));
        assertArrayEquals(new byte[]{1, 2, 3, 2}, corners());
    }

    @Test
    public void aLinkMayGoAroundTheBoard() {
        // The b at x 2 blocks the straight way and the b tiles under both a tiles block going
        // down, so the path leaves the top edge: corners at y -1 above columns 0 and 4.
        board("a.b.a", "b.b.b");
        assertEquals(0, link(0, 0, 4, 0));
        assertArrayEquals(new byte[]{0, -1, 4, -1}, corners());
        // Both a tiles on the last row have b above them, so the path turns one row below the last
        // row 7, at y 8.
        board("", "", "", "", "", "", "bb.b", "ab.a");
        assertEquals(0, link(0, 7, 3, 7));
        assertArrayEquals(new byte[]{0, 8, 3, 8}, corners());
    }

    @Test
    public void tilesThatDifferOrAreWalledInDoNotLink() {
        // The a and b tiles differ, so there is no link and the selection is dropped (firstX -1).
        board("ab");
        assertEquals(-1, link(0, 0, 1, 0));
        assertEquals(-1, GameBoard.firstX);
        // Each a is surrounded by b on every side, so no path of any shape exists.
        board("bbbbbbbb", "babbbbbb", "bbbbbbbb", "bbbbbabb", "bbbbbbbb", "bbbbbbbb", "bbbbbbbb", "bbbbbbbb");
        assertEquals(-1, link(1, 1, 5, 3));
    }

    @Test
    public void collectedItemsStackInTheBarAndUsedOnesShiftOut() {
        // Empties all five bar slots: [0] is the item (-1 for none) and [1] is its count.
        for (int i = 0; i < 5; i++) {
            GameBoard.pendingCells[i][0] = -1;
            GameBoard.pendingCells[i][1] = 0;
        }
        // colours 11..15 are the items 0..4
        board("nn", "nn", "ll");
        // Two n pairs and one l pair: the n item fills slot 0 with count 2, the l item fills slot
        // 1 with count 1, and the board is empty after the three links.
        Table.select(0, 0, 1, 0);
        assertTrue(GameBoard.tryConnect());
        Table.select(0, 1, 1, 1);
        assertTrue(GameBoard.tryConnect());
        Table.select(0, 2, 1, 2);
        assertTrue(GameBoard.tryConnect());
        assertArrayEquals(new byte[]{2, 2}, GameBoard.pendingCells[0]);
        assertArrayEquals(new byte[]{0, 1}, GameBoard.pendingCells[1]);
        assertEquals(0, GameBoard.remainingCells);
        // a slot whose count is used up is dropped and the later ones move down
        GameBoard.pendingCells[0][1] = 0;
        GameBoard.selectedSlot = 0;
        // Slot 0's count is 0, so removePendingCell drops it: slot 1 moves down into 0, and slot 1
        // becomes -1 with count 0.
        GameBoard.removePendingCell();
        assertArrayEquals(new byte[]{0, 1}, GameBoard.pendingCells[0]);
        assertArrayEquals(new byte[]{-1, 0}, GameBoard.pendingCells[1]);
        // one with items left stays
        GameBoard.removePendingCell();
        assertArrayEquals(new byte[]{0, 1}, GameBoard.pendingCells[0]);
    }

    @Test
    public void movesAreStillFoundWhenExtraPairsMadeAColourLarge() {
        // Twelve a tiles of one colour with gaps between them; hasMoves still has to find a link
        // among them.
        board("a.a.a.a.", "a.a.a.a.", "a.a.a.a.");
        assertTrue(GameBoard.hasMoves());
        board("a.a.a.a.", "", "b.b");
        // 44 tiles are left of 64 cells. addPairs is expected to add 10 tiles (five pairs), giving
        // 54, and removeAnyPair to take away one pair, giving 52.
        GameBoard.remainingCells = 64 - 20;
        GameBoard.totalCells = 64;
        GameBoard.addPairs();
        assertEquals(64 - 10, GameBoard.remainingCells);
        assertTrue(GameBoard.hasMoves());
        GameBoard.removeAnyPair();
        assertEquals(64 - 12, GameBoard.remainingCells);
    }

    @Test
    public void itemsAreAimedAtTheOtherSeatedPlayers() {
        // Table 9, with this player in seat 2 and one other player in seat 4: both directions,
        // from either start, reach seat 4, the only other seated player.
        LevelData.levelIndex = "9";
        LevelData.playerIndex = "2";
        LevelData.playerTable.setPlayerRow(9, 2, new String[]{"u2"});
        LevelData.playerTable.setPlayerRow(9, 4, new String[]{"u4"});
        assertEquals(4, GameBoard.nextOtherPlayer(4, true));
        assertEquals(4, GameBoard.nextOtherPlayer(1, false));
        // With seat 1 taken too, stepping forward from 4 wraps round to 1, while from 1 it skips
        // seat 2 (this player) and empty seat 3 to reach 4.
        LevelData.playerTable.setPlayerRow(9, 1, new String[]{"u1"});
        assertEquals(1, GameBoard.nextOtherPlayer(4, true));
        assertEquals(4, GameBoard.nextOtherPlayer(1, true));
    }
}
