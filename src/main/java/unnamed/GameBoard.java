package unnamed;

import java.util.Hashtable;
import java.util.Random;

public final class GameBoard {

    public static byte cellState = 0;
    public static int timeLimit = 0;
    public static byte pauseTimer = 0;
    public static int tickCounter = 0;
    /** Per-player completion flags, indexed by player number - 1 */
    public static final boolean[] levelCompleted = {false, false, false, false};
    /** {@code true} once the move timer has run out */
    public static boolean timedOut = false;
    /** {@code true} once the end-of-level sequence has fired (sets timedOut, marks the level completed) */
    public static boolean levelDone = false;
    /** Frame counter while in mode 0, capped at 4 */
    public static int moveCount = 0;
    public static int bonusCounter = 0;
    /** Toggles between 0 and 1 every frame */
    public static byte blinkPhase = 0;
    /** The level ends when this reaches 600; command 3 takes 300 off */
    public static int idleTime = 0;
    /** Set when the opening animation finishes on the first run, cleared when the level ends */
    public static boolean timerRunning = false;
    /** {@code true} until the opening animation has finished once */
    public static boolean firstRun = true;
    /** Frame counter of the mode-4 animation (-1 before it starts) */
    public static byte pulseCount = -1;
    public static byte startDelay = 0;
    public static int mode;
    public static boolean running = false;
    public static int selectedSlot = 0;
    public static byte cursorX = 0;
    public static byte cursorY = 0;
    private static byte lastFreeSlot = -1;
    public static byte percentDone = 0;

    // -----------------------------------------------------------------------
    //  Solution output
    // -----------------------------------------------------------------------
    /** Last connection: x of the first cell */
    public static int resultX1;
    /** Last connection: y of the first cell */
    public static int resultY1;
    /** Last connection: x of the second cell */
    public static int resultX2;
    /** Last connection: y of the second cell */
    public static int resultY2;

    // -----------------------------------------------------------------------
    //  Board state
    // -----------------------------------------------------------------------
    /** Number of remaining (unmatched) cells on the board */
    public static int remainingCells = 0;
    public static int totalCells = 0;
    /** Number of distinct colour types used in the current level */
    public static int colorCount = 0;
    /** Grid cell values. -1 = empty, 0..colorCount-1 = colour ID */
    public static final byte[][] board = new byte[8][8];
    /** Waypoints of the last connection found: [point][0 = x, 1 = y], points 0-3 */
    public static final byte[][] solutionPath = new byte[4][2];
    /** Per-colour remaining cell count. Indexed by colour ID. */
    public static int[] pairCounts = null;

    // -----------------------------------------------------------------------
    //  Currently selected pair (firstX, firstY) ... (secondX, secondY)
    // -----------------------------------------------------------------------
    public static byte firstX = -1;
    public static byte firstY = -1;
    public static byte secondX = -1;
    public static byte secondY = -1;

    // -----------------------------------------------------------------------
    //  Pending cell queue (up to 5 entries)
    // -----------------------------------------------------------------------
    /** Collected special tiles. [slot][0 = index among the last five colours, 1 = count] */
    public static final byte[][] pendingCells = new byte[5][2];
    public static int pendingCount = -1;

    // -----------------------------------------------------------------------
    //  Level reset and setup
    // -----------------------------------------------------------------------
    /**
     * Resets the game board to its initial state for a new level.
     *
     * <p>Sets all game-state fields to their defaults, then calls
     * {@link #generateLevel()} and {@link #generateBoard()}.</p>
     */
    public static void reset() {
        // The generateLevel call must run before generateBoard, because generateBoard copies
        // pairCounts, which generateLevel rebuilds. colorCount must already be set, since both
        // calls size their arrays from it.
        GameBoard.timeLimit = 60;
        GameBoard.pulseCount = -1;
        GameBoard.cellState = 0;
        GameBoard.running = false;
        GameBoard.percentDone = 0;
        GameBoard.startDelay = 0;
        GameBoard.hintPhase = 0;
        GameBoard.pauseTimer = 0;
        GameBoard.firstRun = true;
        GameBoard.tickCounter = 0;
        GameBoard.levelDone = false;
        GameBoard.moveCount = 0;
        GameBoard.bonusCounter = 0;
        GameBoard.remainingCells = 0;
        GameBoard.totalCells = 0;
        GameBoard.percentDone = 0;
        GameBoard.hintPhase = 0;
        GameBoard.cursorX = 0;
        GameBoard.cursorY = 0;
        GameBoard.firstRun = true;
        GameBoard.idleTime = 0;
        generateLevel();
        generateBoard();
    }

    // -----------------------------------------------------------------------
    //  Command dispatch
    // -----------------------------------------------------------------------
    /**
     * Executes a game action triggered by the player.
     *
     * <ul>
     *   <li>0 – reshuffle the board</li>
     *   <li>1 – remove one connectable pair</li>
     *   <li>2 – add random pairs to empty cells</li>
     *   <li>3 – take 300 off the level timer</li>
     *   <li>4 – add 7 to the pause countdown</li>
     * </ul>
     *
     * @param cmd command code (0-4)
     */
    public static void handleCommand(byte cmd) {
        // Only command 1 restarts play: it removes one pair, clears idleTime and enters mode 0.
        // The other commands leave mode and running unchanged, apart from the mode-4 start inside
        // generateBoard.
        switch (cmd) {
            case 0:
                generateBoard();
                break;
            case 1:
                removeAnyPair();
                GameBoard.idleTime = 0;
                startPlaying();
                break;
            case 2:
                addPairs();
                break;
            case 3:
                // Clamped at 0, so repeated use cannot push idleTime negative. For example, 450
                // becomes 150, and 200 becomes 0.
                GameBoard.idleTime -= 300;
                if (GameBoard.idleTime < 0) {
                    GameBoard.idleTime = 0;
                }
                break;
            case 4:
                addPause();
                break;
            default:
                break;
        }
    }
    
    /**
     * Populates the board by distributing all members of each colour
     * to random cells, then starts the mode-4 animation.
     *
     * <p>Iterates through each colour, randomly placing its members into
     * empty cells until every colour is fully placed. Resets selection state
     * and pulse counter.</p>
     */
    public static void generateBoard() {
        GameBoard.firstX = -1;
        GameBoard.firstY = -1;
        GameBoard.secondX = -1;
        GameBoard.secondY = -1;
        // Works on a copy so that pairCounts keeps the per-colour totals while the placement
        // counts down.
        int[] counts = new int[colorCount];
        for (int i = 0; i < colorCount; ++i) {
            counts[i] = pairCounts[i];
        }
        for (int y = 0; y < 8; ++y) {
            for (int x = 0; x < 8; ++x) {
                board[y][x] = -1;
            }
        }
        // Retries random cells until an empty one comes up. This only ends if the sum of
        // pairCounts is at most 64; with exactly 64 the last cells can take many draws.
        for (byte color = 0; color < colorCount; ++color) {
            while (counts[color] != 0) {
                int sx = nextRandom(8);
                int sy = nextRandom(8);
                if (board[sy][sx] != -1) continue;
                board[sy][sx] = color;
                counts[color]--;
            }
        }
        counts = null;
        // startDelay is not reset here, so once it has passed 7 a reshuffle starts pulsing on the
        // next frame instead of waiting 8 frames.
        pulseCount = -1;
        startCompletion();
    }

    public static void startPlaying() {
        GameBoard.running = true;
        GameBoard.mode = 0;
    }

    public static void startCompletion() {
        GameBoard.running = true;
        GameBoard.mode = 4;
    }

    public static void addPause() {
        // byte arithmetic wraps silently. After 18 steps the value is 126, and the next step gives
        // 133, stored as -123.
        pauseTimer += 7;
    }

    public static void stopRunning() {
        GameBoard.running = false;
        GameBoard.mode = -1;
    }

    // -----------------------------------------------------------------------
    //  Per-frame update — called by the game loop
    // -----------------------------------------------------------------------
    /**
     * Updates the game state once per frame.
     *
     * <p>Steps the mode-4 animation, toggles the blink phase, counts frames in
     * mode 0, runs the end-of-level sequence once {@link #idleTime} reaches 600
     * (marks the current level in {@link #levelCompleted}) and every 500 frames
     * sends the remaining cell count to the canvas.</p>
     *
     * @param canvas current canvas reference for {@code sendRequest} calls
     */
    public static void update(NetworkListener canvas) {
        if (GameBoard.running && GameBoard.mode == 4) {
            // The first 8 frames only count startDelay up from 0 to 8. After that pulseCount goes
            // from -1 to 15, so the animation stops 16 frames later.
            if (startDelay > 7) {
                pulseCount++;
                if (pulseCount >= 15) {
                    GameBoard.stopRunning();
                    if (GameBoard.firstRun) {
                        GameBoard.timerRunning = true;
                        GameBoard.idleTime = 0;
                        GameBoard.firstRun = false;
                    }
                }
            } else {
                ++startDelay;
            }
        }
        if (blinkPhase == 0) {
            blinkPhase = 1;
        } else {
            blinkPhase = 0;
        }
        if (GameBoard.running && GameBoard.mode == 0) {
            if (GameBoard.moveCount != 4) {
                ++GameBoard.moveCount;
            }
        }
        // The levelDone guard makes the requests and the level flag fire once;
        // timerRunning is cleared on every frame while the limit holds.
        if (idleTime >= 600) {
            if (!levelDone) {
                GameBoard.levelDone = true;
                canvas.sendRequest(105, null);
                GameBoard.timedOut = true;
                // playerIndex must parse to 1..4, or the index falls outside levelCompleted.
                GameBoard.levelCompleted[Integer.parseInt(LevelData.playerIndex) - 1] = true;
                MatchCanvas.state = 3;
                canvas.sendRequest(104, null);
            }
            GameBoard.timerRunning = false;
        }
        // tickCounter is reset to 0 and then incremented in the same frame, so after the first
        // report the next one comes 500 frames later, when it reaches 501. Reports stop once the
        // level is done.
        if (!levelDone && tickCounter > 500) {
            Hashtable<String, String> tickMap = new Hashtable<>();
            tickMap.put("s", "" + remainingCells);
            canvas.sendRequest(50, tickMap);
            GameBoard.tickCounter = 0;
        }
        tickCounter++;
    }

    // -----------------------------------------------------------------------
    //  Level rotation
    // -----------------------------------------------------------------------
    /**
     * Steps from {@code current} through the values 1..4 (wrapping around) and
     * returns the first one that has an entry in the level table and is not
     * the current level.
     *
     * @param current starting value
     * @param forward {@code true} to step upwards, {@code false} to step downwards
     * @return the value found, or -1 if none was found within 4 steps
     */
    public static int nextOtherPlayer(int current, boolean forward) {
        // Wraps within 1..4. For example, current 4 stepping forward tries 1, 2, 3, 4 in that
        // order.
        int candidate = current;
        for (int attempt = 0; attempt < 4; ++attempt) {
            if (forward) {
                ++candidate;
            } else {
                --candidate;
            }
            if (candidate < 1) {
                candidate = 4;
            }
            if (candidate > 4) {
                candidate = 1;
            }
            String[] pool = (String[]) LevelData.playerTable.getPlayerRow(Integer.parseInt(LevelData.levelIndex), candidate);
            // The value skipped is this player's seat from LevelData, not necessarily the
            // current argument.
            if (pool == null || candidate == Integer.parseInt(LevelData.playerIndex)) continue;
            return candidate;
        }
        return -1;
    }

    // -----------------------------------------------------------------------
    //  Pending cell management
    // -----------------------------------------------------------------------
    /**
     * Removes the currently selected pending entry from the queue if its count
     * is 0, shifting the following entries down, and decrements
     * {@link #pendingCount}. Resets {@link #selectedSlot} to 0 in both cases.
     */
    public static void removePendingCell() {
        // The entry is dropped only once its count has reached 0. Every later entry shifts down
        // one slot, and the freed slot 4 ends up as -1 with count 0.
        if (pendingCells[selectedSlot][1] == 0) {
            for (int i = selectedSlot + 1; i <= 4; ++i) {
                pendingCells[i - 1][0] = pendingCells[i][0];
                pendingCells[i - 1][1] = pendingCells[i][1];
                pendingCells[i][0] = -1;
                pendingCells[i][1] = 0;
            }
            selectedSlot = 0;
            pendingCount--;
        } else {
            selectedSlot = 0;
        }
    }

    // -----------------------------------------------------------------------
    //  Cell selection — records the first/second tap
    // -----------------------------------------------------------------------
    /**
     * Handles a cell tap for pair selection. If nothing is selected yet,
     * selects the cell. If a cell is already selected, selects the second
     * cell and returns {@code true} for pair validation.
     *
     * @return {@code true} if a second cell was just selected (caller should
     *         validate the pair), {@code false} otherwise
     */
    public static boolean selectCell() {
        // A tap on an empty cell (-1) never starts a selection.
        if (firstX == -1 && firstY == -1) {
            if (board[cursorY][cursorX] != -1) {
                firstX = cursorX;
                firstY = cursorY;
            }
        } else if (firstX != -1 && firstY != -1) {
            // Tapping the first cell again cancels the selection. Tapping an empty cell as the
            // second cell is ignored, and the first selection stays.
            if (firstX == cursorX && firstY == cursorY) {
                firstX = -1;
                firstY = -1;
            } else if (board[cursorY][cursorX] != -1) {
                secondX = cursorX;
                secondY = cursorY;
                return true;
            }
        }
        return false;
    }

    // -----------------------------------------------------------------------
    //  Extra pairs — fills empty cells with random pairs
    // -----------------------------------------------------------------------
    /**
     * Places up to five random colour pairs on empty cells.
     *
     * <p>Scans for empty cells, randomly selects two distinct empty cells,
     * and places a matching pair of a random colour (not one of the last five)
     * at those positions.</p>
     */
    public static void addPairs() {
        int cellCount = 64;
        // This treats every cell not counted in remainingCells as empty, so remainingCells must
        // match the occupied cells on the board.
        int emptyCount = cellCount - remainingCells;
        if (emptyCount == 0) {
            return;
        }
        byte[][] emptyCells = new byte[cellCount][2];
        byte emptyIdx = -1;
        // Caps the cells to fill at 10, which is five pairs. For example, 7 empty cells give 7 >>
        // 1 = 3 pairs, and one cell stays empty.
        int cellsToFill = emptyCount >= 10 ? 10 : emptyCount;
        for (int j = 0; j < cellCount; ++j) {
            emptyCells[j][0] = -1;
            emptyCells[j][1] = -1;
        }
        for (byte gy = 0; gy < 8; ++gy) {
            for (byte gx = 0; gx < 8; ++gx) {
                if (board[gy][gx] != -1) continue;
                ++emptyIdx;
                emptyCells[emptyIdx][0] = gx;
                emptyCells[emptyIdx][1] = gy;
            }
        }
        for (int i = 0; i < cellsToFill >> 1; ++i) {
            int slotA = nextRandom(emptyIdx + 1);
            int slotB = nextRandom(emptyIdx + 1);
            // Redraws when both picks hit the same cell or a cell already filled this call. --i
            // repeats the iteration, so exactly cellsToFill >> 1 pairs are placed.
            if (slotA == slotB || emptyCells[slotA][0] == -1 || emptyCells[slotB][0] == -1) {
                --i;
                continue;
            }
            // Picks only from colours 0..colorCount-6, so the last five colours are never added
            // here. colorCount must be above 5.
            int color = nextRandom(colorCount - 5);
            board[emptyCells[slotA][1]][emptyCells[slotA][0]] = (byte) color;
            board[emptyCells[slotB][1]][emptyCells[slotB][0]] = (byte) color;
            remainingCells += 2;
            pairCounts[color] = pairCounts[color] + 2;
            emptyCells[slotA][0] = -1;
            emptyCells[slotA][1] = -1;
            emptyCells[slotB][0] = -1;
            emptyCells[slotB][1] = -1;
        }
        // Integer percentage of cleared cells. For example, totalCells 64 and remainingCells 40
        // give 24 * 100 / 64 = 37. totalCells must not be 0.
        percentDone = (byte) ((GameBoard.totalCells - GameBoard.remainingCells) * 100 / GameBoard.totalCells);
        emptyCells = null;
    }

    // -----------------------------------------------------------------------
    //  Pair removal — simple brute-force pairwise search
    // -----------------------------------------------------------------------
    /**
     * Finds and removes the first connectable pair on the board.
     *
     * <p>Collects all cells for each colour, tries every unique pair of
     * them and calls {@link #tryConnect()} until one succeeds.</p>
     */
    public static void removeAnyPair() {
        byte[][] cells;
        byte color;
        for (color = 0; color < colorCount; ++color) {
            byte count = -1;
            // Sized from pairCounts, so the board must not hold more cells of a colour than its
            // count, or the collection overruns the array.
            cells = new byte[pairCounts[color]][2];
            for (byte y = 0; y < 8; ++y) {
                for (byte x = 0; x < 8; ++x) {
                    if (board[y][x] != color) continue;
                    cells[++count][0] = x;
                    cells[count][1] = y;
                }
            }
            for (int i = 0; i <= count; ++i) {
                firstX = cells[i][0];
                firstY = cells[i][1];
                for (int j = i + 1; j <= count; j += 1) {
                    secondX = cells[j][0];
                    secondY = cells[j][1];
                    // A failed tryConnect resets the selection to -1, so the first cell is
                    // reloaded before trying the next partner. The first success ends the search,
                    // and at most one pair is removed.
                    if (tryConnect()) {
                        return;
                    }
                    firstX = cells[i][0];
                    firstY = cells[i][1];
                }
            }

            cells = null;
        }
    }

    /**
     * Attempts to connect the two currently selected cells using
     * {@link #connectCells(boolean)} with applyChanges=true.
     *
     * <p>On success, decreases the colour's count and {@link #remainingCells}
     * by 2 and, for one of the last five colours, records the tile in
     * {@link #pendingCells}.</p>
     *
     * @return {@code true} if connection succeeded
     */
    public static boolean tryConnect() {
        byte found = connectCells(true);
        if (found == -1) {
            firstX = -1;
            firstY = -1;
            secondX = -1;
            secondY = -1;
            return false;
        }
        pairCounts[found] = pairCounts[found] - 2;
        if (found >= colorCount - 5 && found < colorCount) {
            // Maps the last five colours to 0..4. For example, with colorCount 16, colour 13
            // becomes 2.
            byte slot = (byte) (found - (colorCount - 5));
            // The scan runs from slot 4 down. A slot already holding this tile gets its count
            // raised, and lastFreeSlot is cleared so no new entry is made. Otherwise lastFreeSlot
            // ends at the lowest-numbered slot seen with count 0.
            for (byte s = 4; s >= 0; --s) {
                if (pendingCells[s][0] == slot) {
                    ++pendingCells[s][1];
                    lastFreeSlot = -1;
                    break;
                }
                if (pendingCells[s][1] != 0) continue;
                lastFreeSlot = s;
            }
            if (lastFreeSlot != -1) {
                pendingCells[lastFreeSlot][0] = slot;
                pendingCells[lastFreeSlot][1] = 1;
            }
        }
        remainingCells -= 2;
        // Same percentage as in addPairs, updated after the 2 cells are removed.
        percentDone = (byte) ((GameBoard.totalCells - GameBoard.remainingCells) * 100 / GameBoard.totalCells);
        return true;
    }

    // -----------------------------------------------------------------------
    //  Move check
    // -----------------------------------------------------------------------
    /**
     * Checks whether any connectable pair is left, without changing the
     * board (applyChanges=false).
     *
     * @return {@code true} if a connection was found
     */
    public static boolean hasMoves() {
        int remaining;
        // Room for every cell of the board: after addPairs a colour may have more cells than
        // the largest count of the 16-colour layout.
        byte[][] cells = new byte[64][2];
        for (byte color = 0; color < colorCount; ++color) {
            byte idx = -1;
            remaining = pairCounts[color];
            if (remaining == 0) continue;
            for (byte y = 0; y < 8; ++y) {
                for (byte x = 0; x < 8; ++x) {
                    if (board[y][x] != color) continue;
                    cells[++idx][0] = x;
                    cells[idx][1] = y;
                    // Stops the row scan once all pairCounts[color] cells of this colour have been
                    // collected.
                    if (--remaining != 0) continue;
                    break;
                }
            }
            for (int i = 0; i <= idx; ++i) {
                firstX = cells[i][0];
                firstY = cells[i][1];
                for (int j = i + 1; j <= idx; j += 1) {
                    secondX = cells[j][0];
                    secondY = cells[j][1];
                    // Passes false, so found pairs stay on the board. clearSelection still resets
                    // the selection, so the first cell is reloaded below.
                    if (connectCells(false) != -1) {
                        return true;
                    }
                    firstX = cells[i][0];
                    firstY = cells[i][1];
                }
            }
        }

        cells = null;
        System.gc();
        return false;
    }

    // -----------------------------------------------------------------------
    //  Helpers
    // -----------------------------------------------------------------------
    /**
     * Generates a random integer in {@code [0, bound)}.
     *
     * @param bound upper limit (exclusive)
     * @return random integer in [0, bound), or -1 if RNG is unavailable
     */
    public static int nextRandom(int bound) {
        if (random != null) {
            // Masking clears the sign bit so the remainder is never negative. bound must be
            // positive.
            return (random.nextInt() & Integer.MAX_VALUE) % bound;
        }
        return -1;
    }

    // -----------------------------------------------------------------------
    //  Level data setup
    // -----------------------------------------------------------------------
    public static byte hintPhase = 0;
    // -----------------------------------------------------------------------
    //  RNG
    // -----------------------------------------------------------------------
    public static final Random random = new Random();

    /**
     * Sets up a new level: resets the selection, the colour counts (with the
     * fixed layout for 16 colours), the pending cells and the solution path,
     * then fills the 8x8 grid with the colours at random.
     *
     * <p>Initialises {@link #remainingCells} to {@link #totalCells}.</p>
     */
    public static void generateLevel() {
        int[] tempCounts = new int[colorCount];
        int emptyCount = 0;
        firstX = -1;
        firstY = -1;
        secondX = -1;
        secondY = -1;
        pairCounts = new int[colorCount];
        for (int i = 0; i < colorCount; ++i) {
            pairCounts[i] = 0;
        }
        // Slots 0 and 1 start with one random tile index each (0..4), and the rest are empty. If
        // both draws match, the entries merge into slot 0 with count 2.
        for (int i = 0; i < 5; ++i) {
            if (i == 0 || i == 1) {
                pendingCells[i][0] = (byte) nextRandom(5);
                pendingCells[i][1] = 1;
                continue;
            }
            pendingCells[i][0] = -1;
            pendingCells[i][1] = 0;
        }
        if (pendingCells[0][0] == pendingCells[1][0]) {
            pendingCells[0][1]++;
            pendingCells[1][0] = -1;
            pendingCells[1][1] = 0;
        }
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 2; ++j) {
                solutionPath[i][j] = -1;
            }
        }
        // The 16-colour counts add up to 64, which fills the whole 8x8 grid, and each count is
        // even, so every colour pairs off. emptyCount 0 means no cell is left empty.
        if (colorCount == 16) {
            pairCounts[0] = 6;
            pairCounts[1] = 4;
            pairCounts[2] = 4;
            pairCounts[3] = 4;
            pairCounts[4] = 6;
            pairCounts[5] = 4;
            pairCounts[6] = 6;
            pairCounts[7] = 4;
            pairCounts[8] = 4;
            pairCounts[9] = 4;
            pairCounts[10] = 4;
            pairCounts[11] = 2;
            pairCounts[12] = 2;
            pairCounts[13] = 4;
            pairCounts[14] = 2;
            pairCounts[15] = 4;
            totalCells = 64;
            emptyCount = 0;
        }
        for (int i = 0; i < colorCount; ++i) {
            tempCounts[i] = pairCounts[i];
        }
        for (int y = 0; y < 8; ++y) {
            for (int x = 0; x < 8; ++x) {
                board[y][x] = -1;
            }
        }
        for (int y = 0; y < 8; ++y) {
            int cellType;
            for (int x = 0; x < 8; ++x) {
                // Draws -1..colorCount-1, where -1 means an empty cell. --x retries the same cell
                // until an allowed value comes up. This only terminates when the colour counts
                // plus emptyCount cover all 64 cells.
                cellType = nextRandom(colorCount + 1) - 1;
                if (cellType == -1) {
                    if (emptyCount == 0) {
                        --x;
                        continue;
                    }
                    board[y][x] = (byte) cellType;
                    --emptyCount;
                    continue;
                }
                if (tempCounts[cellType] == 0) {
                    --x;
                    continue;
                }
                board[y][x] = (byte) cellType;
                tempCounts[cellType]--;
            }
        }
        GameBoard.remainingCells = GameBoard.totalCells;
        tempCounts = null;
    }

    // -----------------------------------------------------------------------
    //  Line-of-sight helpers: find the first occupied cell in a direction
    // -----------------------------------------------------------------------
    /**
     * Finds the nearest empty cell boundary along a row between two X positions.
     *
     * <p>Walks from {@code startX} toward {@code endX} and returns the position
     * just before the next occupied cell in that direction.</p>
     *
     * @param row  the row to scan
     * @param startX starting X coordinate
     * @param endX  ending X coordinate (target)
     * @return the nearest empty X position before reaching {@code endX}
     *         or before an occupied cell is encountered
     */
    public static byte findRowEnd(byte row, byte startX, byte endX) {
        // Returns the last empty position before the first occupied cell, not counting the start
        // cell. endX is returned only if it is itself empty. For example, from x=5 toward 0 with
        // x=2 occupied, the result is 3.
        byte cx = startX;
        byte tx = endX;
        if (cx == tx) {
            return cx;
        }
        int step = 1;
        if (cx > tx) {
            step = -1;
        }
        for (; cx != tx; cx += step) {
            if (board[row][cx + step] != -1) {
                return cx;
            }
        }
        return cx;
    }

    /**
     * Finds the nearest empty cell boundary along a column between two Y positions.
     *
     * <p>Walks from {@code startY} toward {@code endY} and returns the position
     * just before the next occupied cell in that direction.</p>
     *
     * @param col  the column to scan
     * @param startY starting Y coordinate
     * @param endY  ending Y coordinate (target)
     * @return the nearest empty Y position before reaching {@code endY}
     *         or before an occupied cell is encountered
     */
    public static byte findColumnEnd(byte col, byte startY, byte endY) {
        // Same walk as findRowEnd, down or up a column. endY must lie in 0..7.
        byte cy = startY;
        byte ty = endY;
        if (cy == ty) {
            return cy;
        }
        int step = 1;
        if (cy > ty) {
            step = -1;
        }
        for (; cy != ty; cy += step) {
            if (board[cy + step][col] != -1) {
                return cy;
            }
        }
        return cy;
    }

    // -----------------------------------------------------------------------
    //  Core connection solver
    // -----------------------------------------------------------------------
    /**
     * Determines if and how the two currently selected cells can be connected.
     *
     * <p>Checks these connection types between (x1,y1) and (x2,y2):</p>
     * <ol>
     *   <li>Direct adjacency (no corners) – returns immediately</li>
     *   <li>One-corner connection</li>
     *   <li>Two-corner connection around the board edge or via an open row/column</li>
     *   <li>-1 if no connection exists</li>
     * </ol>
     *
     * <p>Populates {@link #solutionPath} with the corner waypoints found and
     * writes the result cells to {@link #resultX1}, {@link #resultY1},
     * {@link #resultX2}, {@link #resultY2}.</p>
     *
     * @param applyChanges {@code true} to remove the matched cells from the board
     * @return the colour ID of the matched pair, or -1 if no valid connection
     */
    public static byte connectCells(boolean applyChanges) {
        // The two cells must hold the same value. A mismatch clears the selection and reports no
        // connection.
        if (board[secondY][secondX] != board[firstY][firstX]) {
            firstX = -1;
            firstY = -1;
            secondX = -1;
            secondY = -1;
            return -1;
        }
        // These are the open spans reaching out from each cell in all four directions. A cell
        // already on an edge returns its own coordinate, so it counts as reaching that edge.
        byte topY1 = findColumnEnd(firstX, firstY, (byte) 0);
        byte bottomY1 = findColumnEnd(firstX, firstY, (byte) 7);
        byte leftX1 = findRowEnd(firstY, firstX, (byte) 0);
        byte rightX1 = findRowEnd(firstY, firstX, (byte) 7);
        byte topY2 = findColumnEnd(secondX, secondY, (byte) 0);
        byte bottomY2 = findColumnEnd(secondX, secondY, (byte) 7);
        byte leftX2 = findRowEnd(secondY, secondX, (byte) 0);
        byte rightX2 = findRowEnd(secondY, secondX, (byte) 7);
        solutionPath[0][0] = firstX;
        solutionPath[0][1] = firstY;
        solutionPath[1][0] = secondX;
        solutionPath[1][1] = secondY;
        // Read before clearSelection, which may set both cells to -1.
        byte colorId = board[firstY][firstX];
        // This is a straight-line link: the walk from the first cell stops right next to the
        // second, so every cell between them is empty. They need not be adjacent.
        if (firstY == secondY && (leftX1 == secondX + 1 || rightX1 == secondX - 1)
                || firstX == secondX && (topY1 == secondY + 1 || bottomY1 == secondY - 1)) {
            clearSelection(applyChanges);
            return colorId;
        }
        // One corner at (firstX, secondY). secondY must lie in the first cell's open column span,
        // and firstX must lie in the second cell's open row span.
        if (leftX2 <= firstX && secondY >= topY1 && secondY <= bottomY1 && rightX2 >= firstX) {
            solutionPath[2][0] = firstX;
            solutionPath[2][1] = secondY;
            clearSelection(applyChanges);
            return colorId;
        }
        // One corner at (secondX, firstY), checked with the spans swapped.
        if (secondX <= rightX1 && bottomY2 >= firstY && secondX >= leftX1 && topY2 <= firstY) {
            solutionPath[2][0] = secondX;
            solutionPath[2][1] = firstY;
            clearSelection(applyChanges);
            return colorId;
        }
        // Both columns are open to row 0, so the path runs above the board. -1 and 8 in
        // solutionPath mark waypoints outside the grid.
        if (topY1 == 0 && topY2 == 0) {
            solutionPath[2][0] = firstX;
            solutionPath[2][1] = -1;
            solutionPath[3][0] = secondX;
            solutionPath[3][1] = -1;
            clearSelection(applyChanges);
            return colorId;
        }
        if (bottomY1 == 7 && bottomY2 == 7) {
            solutionPath[2][0] = firstX;
            solutionPath[2][1] = 8;
            solutionPath[3][0] = secondX;
            solutionPath[3][1] = 8;
            clearSelection(applyChanges);
            return colorId;
        }
        if (leftX1 == 0 && leftX2 == 0) {
            solutionPath[2][0] = -1;
            solutionPath[2][1] = firstY;
            solutionPath[3][0] = -1;
            solutionPath[3][1] = secondY;
            clearSelection(applyChanges);
            return colorId;
        }
        if (rightX1 == 7 && rightX2 == 7) {
            solutionPath[2][0] = 8;
            solutionPath[2][1] = firstY;
            solutionPath[3][0] = 8;
            solutionPath[3][1] = secondY;
            clearSelection(applyChanges);
            return colorId;
        }

        // Two corners joined by an inner row co. co must lie in both open column spans, and that
        // row must be empty from firstX all the way to secondX.
        if (firstX != secondX) {
            for (byte co = topY1; co <= bottomY1; ++co) {
                if (co < topY2) continue;
                if (co > bottomY2) break;
                if (findRowEnd(co, firstX, secondX) != secondX) continue;
                solutionPath[2][0] = firstX;
                solutionPath[2][1] = co;
                solutionPath[3][0] = secondX;
                solutionPath[3][1] = co;
                clearSelection(applyChanges);
                return colorId;
            }
        }
        // Same search over inner columns, joined by an open column between firstY and secondY.
        if (firstY != secondY) {
            for (byte ro = leftX1; ro <= rightX1; ++ro) {
                if (ro < leftX2) continue;
                if (ro > rightX2) break;
                if (findColumnEnd(ro, firstY, secondY) != secondY) continue;
                solutionPath[2][0] = ro;
                solutionPath[2][1] = firstY;
                solutionPath[3][0] = ro;
                solutionPath[3][1] = secondY;
                clearSelection(applyChanges);
                return colorId;
            }
        }
        return -1;
    }

    // -----------------------------------------------------------------------
    //  Clear selection — removes matched cells from the board
    // -----------------------------------------------------------------------
    /**
     * Optionally removes the matched cells from the board, writes the pair
     * to {@link #resultX1}... and resets the selection coordinates to -1.
     *
     * <p>Clears board cells only when {@code applyChanges} is {@code true}, so
     * move checks can call this without changing the board.</p>
     *
     * @param applyChanges {@code true} to clear cells in {@link #board},
     *                {@code false} for non-destructive inspection
     */
    public static void clearSelection(boolean applyChanges) {
        if (applyChanges) {
            // Result cells are written and the selection is reset even when nothing is removed, so
            // callers must reload firstX..secondY before each attempt.
            board[firstY][firstX] = -1;
            board[secondY][secondX] = -1;
        }
        resultX1 = firstX;
        resultY1 = firstY;
        resultX2 = secondX;
        resultY2 = secondY;
        firstX = -1;
        firstY = -1;
        secondX = -1;
        secondY = -1;
    }
}
