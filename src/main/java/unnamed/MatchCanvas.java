/*
 * Runs the screen of a four-player tile-connecting match. It draws an 8 by 8 board, each player's
 * counts, the item slots and a countdown. It turns keys into moves and item use, and it exchanges
 * numbered text packets with the server. The static state value picks what paint shows: -1 waits
 * for data, -2 waits for the start, 0 lists the players, 1 is play and 3 shows the results.
 * Incoming packets go through handleMessage, which fills the shared static arrays. Outgoing work
 * goes through sendRequest, and handleEvent acts on those event numbers under lock while the
 * thread from startThread steps GameBoard in frames of at least 50 ms.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import main.Main;

public class MatchCanvas extends BaseCanvas implements java.lang.Runnable, NetworkListener {

    /**
     * Set by beginRound and cleared by endRound. While true, canStartGame refuses and isOutOfPlay
     * reports true.
     */
    public static boolean wait = false;

    /**
     * When false, the next paint redraws the icons, the players and the whole board, then sets it
     * back to true. Any code that changes what lies under the overlays clears it to ask for that
     * full redraw.
     */
    public static boolean needRedraw = false;

    /**
     * Set to true by handleMessage after tile-count, result and state packets.
     */
    public static boolean forceRedraw = false;

    /**
     * Rank of each player from the last result packet, indexed by player number minus one. Rank 1
     * is first place, and the initial 0 matches no rank, so such a player is left out of the
     * result list.
     */
    public static final int[] rankings = new int[]{0, 0, 0, 0};

    /**
     * Score change of each player from the last result packet, same indexing as rankings.
     */
    public static final int[] scores = new int[]{0, 0, 0, 0};

    /**
     * First places per player. Each result packet with rank 1 adds one, and a 2010 packet
     * overwrites all four.
     */
    public static final int[] wins = new int[]{0, 0, 0, 0};

    /**
     * Set per player by a 2021 packet and cleared by a result packet or startMatch. A set entry
     * draws image 708 under that player's avatar.
     */
    public static final boolean[] playerReady = new boolean[]{false, false, false, false};

    /**
     * Assigned by setApp. paint calls main.isReady() first thing, so setApp must run before the
     * canvas is shown.
     */
    public static Main main;

    /**
     * Created by the constructor. Because these are static, each new instance replaces the objects
     * that updateCommands removes and adds.
     */
    public static Command exitCommand;
    public static Command startCommand;
    public static Command infoCommand;
    public static Command chatCommand;
    public static Command backCommand;
    public static Command selectCommand;

    /**
     * Once stop() sets this, run leaves its loop, and nothing in this class sets it back.
     */
    private static boolean stop = false;

    /**
     * Held by handleEvent while it acts on an event number.
     */
    public static final Object lock = new Object();

    // The one timer thread that runs the queued requests in turn.
    private static final Timer timer = new Timer();

    /**
     * Screen state: -1 waiting for data, -2 waiting for the start, 0 player list, 1 playing, 3
     * results. setState and reset never move the game out of 1 or 2.
     */
    public static int state = -1;

    /**
     * True while the game thread should keep looping. startThread checks it so a second call does
     * not start a second thread. Clearing it ends run and makes isStopped true, so paint stops
     * drawing.
     */
    public static boolean matching = false;

    public static int roundStarted = 0;

    /**
     * 0 moves the board cursor, 1 picks an item slot and 2 picks the player an item is aimed at.
     */
    private static byte selectionMode = 0;
    private static byte targetPlayer = 0;

    public static String msg = "";

    public static byte showMagic = -1;

    public static byte magicType = -1;

    /**
     * Tiles left per player, indexed by player number minus one. Each entry starts at 64 and is
     * replaced by the n value of an incoming 2002 packet.
     */
    public static final int[] tilesLeft = new int[]{64, 64, 64, 64};

    /**
     * Frames counted toward the next one-step drop of GameBoard.pauseTimer in run.
     */
    public static byte tickCount = 0;

    /**
     * Indexed by item id, the value held in GameBoard.pendingCells[slot][0] and in
     * GameBoard.cellState.
     */
    public static final String[] itemNames = new String[]{"重排", "消牌", "加牌(对)", "加时", "暂停(对)"};

    /**
     * Set while the connect animation draws its cursor frames. The next drawScene repaints the
     * board under both 22 by 22 frames and then clears it.
     */
    public static boolean needRenderEffect = false;

    /**
     * Set by drawSelector while a first cell is picked, so the next drawScene redraws the icons
     * and players once.
     */
    public static boolean needRenderMatrix = true;

    /**
     * Top-left corners of the two 22 by 22 cursor frames from drawCursor, kept so drawScene can
     * paint the board back over them.
     */
    public static int oldX;
    public static int oldY;
    public static int oldTargetX;
    public static int oldTargetY;

    /**
     * RGB for the path segments, picked by the row GameBoard.moveCount. The path colour therefore
     * changes as the animation advances, and moveCount must stay within 0 to 4.
     */
    public static final int[][] renderColor =
            new int[][]{
                    {210, 210, 0},
                    {255, 255, 255},
                    {255, 255, 255},
                    {210, 210, 0},
                    {0, 128, 128},
            };

    /**
     * Avatar corner per display slot. Slot 0 is this player at the bottom left, and slots 1 to 3
     * are the other players down the right side.
     */
    public static final int[][] playerPos =
            new int[][]{
                    {2, 149},
                    {133, 14},
                    {133, 56},
                    {133, 98}
            };

    /**
     * Where drawNumber puts the tile count of each display slot, matching playerPos row for row.
     */
    public static final int[][] phasePos =
            new int[][]{
                    {29, 156},
                    {140, 41},
                    {140, 83},
                    {140, 125}
            };

    public static final byte[] count = new byte[10];

    /**
     * Corners of the four frame images from drawIcons. Entry 1 is also redrawn by drawTimer.
     */
    public static final int[][] itemIconPos =
            new int[][]{
                    {9, 0},
                    {0, 136},
                    {0, 0},
                    {129, 0}
            };

    // previous selector position, cleared before the selector is drawn again
    public static int lastX = 9;
    /**
     * Starts at the top-left cell, whose corner is pixel (9, 16), where the board begins.
     */
    public static int lastY = 16;


    public void onTick(int interval) {
    }


    /**
     * The state arrives as a decimal string, and a string that is not a number makes parseInt
     * throw. The change is applied only from states -1, -2, 3 and 0, and clearing needRedraw makes
     * the repaint redraw everything.
     */
    public void setState(String stateStr) {

        if (state == -1 || state == -2 || state == 3 || state == 0) {

            state = java.lang.Integer.parseInt(stateStr);

            needRedraw = false;

            repaint();

        }

    }


    /**
     * Moves a waiting or finished screen back to the player list. States 1 and 2 are left as they
     * are.
     */
    public void reset() {

        if (state == -1 || state == -2 || state == 3)
            state = 0;

    }


    /**
     * Draws nothing while main is not ready or isStopped is true, so the screen keeps its last
     * contents. Otherwise the board comes first, then the drawScene overlays, then the full-screen
     * panel for states -1, 3, -2 or 0 on top.
     */
    public void paint(Graphics g) {

        if (main.isReady() && !isStopped()) {
            // Only a full redraw repaints the icons, the players and every tile, which is the slow
            // part. Later frames skip it until needRedraw is cleared again.
            if (!needRedraw) {
                drawIcons(g);

                // During the mode 4 deal animation and the pause countdown the board area is
                // filled plain, hiding the tiles.
                if ((GameBoard.running && GameBoard.mode == 4) || GameBoard.pauseTimer > 0) {
                    // 69, 206, 252 is the board's background blue. Every clear and erase in this
                    // file paints with it.
                    g.setClip(0, 0, 162, 180);

                    g.setColor(69, 206, 252);

                    g.fillRect(9, 16, 120, 120);
                } else
                    drawGrid(g, 9, 16, 120, 120);

            }

            if (!needRedraw)
                needRedraw = true;

            // The overlays are drawn in every state. The panels below then cover them on the
            // waiting, result and list screens.
            drawScene(g);
            if (state == -1) {
                BaseCanvas.drawCenteredText(g, "..请稍候..", Main.screenWidth / 2, Main.screenHeight / 2);

            } else if (state == 3) {

                // GameBoard.timedOut replaces the ranking list with a single loss message.
                if (!GameBoard.timedOut) {

                    BaseCanvas.drawBackground(g, Main.screenWidth, Main.screenHeight);

                    // LevelData.playerIndex holds this player's 1-based number as a string, so
                    // subtracting one gives the array index.
                    int myPlayerIndex = java.lang.Integer.parseInt(LevelData.playerIndex) - 1;

                    g.setColor(255, 0, 0);

                    // Main.rankNames is indexed by the rank itself, so rank 1 uses entry 1.
                    if (rankings[myPlayerIndex] == 1) {

                        g.drawString("恭喜！赢得第" + Main.rankNames[rankings[myPlayerIndex]] + "名",
                                81, 23,
                                Graphics.TOP | Graphics.HCENTER);

                    } else {

                        g.drawString("你获得第" + Main.rankNames[rankings[myPlayerIndex]] + "名",
                                81, 23,
                                Graphics.TOP | Graphics.HCENTER);

                    }

                    // Only positive scores get a plus sign. Zero prints as "0" and negative scores
                    // carry their own minus.
                    g.drawString("得分:" + (scores[myPlayerIndex] > 0 ? "+" : "") + scores[myPlayerIndex],
                            81, 43,
                            Graphics.TOP | Graphics.HCENTER);

                    // Other players are listed in rank order with rows 27 px apart. The outer loop
                    // runs ranks 1 to 4 and the inner loop finds who holds each one, so players
                    // sharing a rank appear in player order.
                    int y = 70;

                    g.setColor(0, 0, 255);

                    for (int i = 1; i <= 4; i++) {

                        for (int j = 0; j < 4; j++) {

                            if (rankings[j] == i) {

                                // This player is already shown in the heading lines, so only the
                                // others get a row.
                                if (j != myPlayerIndex) {

                                    if (LevelData.playerTable != null) {

                                        // Rows are looked up by level index and 1-based player
                                        // number. A null row means that seat is empty and takes no
                                        // space.
                                        String[] playerData = (String[]) LevelData.playerTable.getPlayerRow(java.lang.Integer.parseInt(LevelData.levelIndex), j +
                                                1);

                                        if (playerData != null) {

                                            // The first field of the player row is the key into
                                            // LevelData.itemInfo. From the result, field 1 is
                                            // drawn as the name and field 11 plus one picks the
                                            // avatar frame.
                                            String[] itemInfo = (String[]) LevelData.itemInfo.get(playerData[0]);

                                            // Without an entry, frame 1 of image 11 is used as the
                                            // avatar.
                                            if (itemInfo != null)
                                                ImageCache.drawFrame(g, 11, java.lang.Integer.parseInt(itemInfo[11]) + 1, 3, y,
                                                        Graphics.TOP | Graphics.LEFT);
                                            else
                                                ImageCache.drawFrame(g, 11, 1, 3, y, Graphics.TOP | Graphics.LEFT);

                                            if (playerReady[j]) {

                                                ImageCache.drawFrame(g, 708, -1, 13, y + 15, Graphics.TOP | Graphics.LEFT);

                                            }

                                            String name = "无名";

                                            if (itemInfo != null) {

                                                name = itemInfo[1];

                                                // Names are cut to 4 characters plus "..". A
                                                // 6-character name keeps its first 4 characters.
                                                if (name.length() > 4)

                                                    name = name.substring(0, 4) + "..";

                                            }

                                            g.drawString("<" + i + ">" + name + (scores[j] > 0 ? " +" : " ") + scores[j],
                                                    30, y, Graphics.TOP | Graphics.LEFT);

                                            y += 27;

                                        }

                                    }

                                }

                            }

                        }

                    }

                } else {

                    // The timeout message is drawn in whatever colour was last set.
                    BaseCanvas.drawBackground(g, Main.screenWidth, Main.screenHeight);

                    g.drawString("超时！你失败了！", 81, 55, Graphics.TOP | Graphics.HCENTER);

                }

            } else if (state == -2) {

                BaseCanvas.drawCenteredText(g, "..等待对方开始..", Main.screenWidth / 2, Main.screenHeight / 2);

            } else if (state == 0) {

                // Player list before a round. Each present player takes 45 px: 20 px for the name
                // line and 25 px for the points line.
                BaseCanvas.drawBackground(g, Main.screenWidth, Main.screenHeight);

                int y = 23;

                for (int i = 0; i < 4; i++) {

                    if (LevelData.playerTable != null) {

                        String[] playerData = (String[]) LevelData.playerTable.getPlayerRow(java.lang.Integer.parseInt(LevelData.levelIndex), i +
                                1);

                        if (playerData != null) {

                            String[] itemInfo = (String[]) LevelData.itemInfo.get(playerData[0]);

                            g.setColor(0, 0, 0);

                            // A player whose field 7 equals "5" is drawn in grey instead of black.
                            if (itemInfo != null && itemInfo[7].equals("5")) g.setColor(128, 128, 128);

                            if (itemInfo != null)
                                ImageCache.drawFrame(g, 11, java.lang.Integer.parseInt(itemInfo[11]) + 1, 3, y,
                                        Graphics.TOP | Graphics.LEFT);
                            else
                                ImageCache.drawFrame(g, 11, 1, 3, y, Graphics.TOP | Graphics.LEFT);

                            if (playerReady[i]) {

                                ImageCache.drawFrame(g, 708, -1, 13, y + 15, Graphics.TOP | Graphics.LEFT);

                            }

                            g.drawString(itemInfo == null ? "未知" : itemInfo[1], 30, y,
                                    Graphics.TOP | Graphics.LEFT);

                            y += 20;

                            g.drawString((itemInfo == null ? "0" : itemInfo[2]) + "分", 30, y,
                                    Graphics.TOP | Graphics.LEFT);

                            // The percent sign is added only when itemInfo exists. A missing entry
                            // shows just "0".
                            g.drawString("胜率:" + (itemInfo == null ? "0" : itemInfo[5] + "%"),
                                    98, y,
                                    Graphics.TOP | Graphics.LEFT);

                            y += 25;

                        }

                    }

                }

            }

            // Earlier drawing narrowed the clip, so the full screen is restored before the corner
            // mark and the frame.
            g.setClip(0, 0, Main.screenWidth, Main.screenHeight);

            // Image 210 marks that events are queued. It is left off during play.
            if (LevelData.pendingEvents.size() > 0) {

                if (state != 1) {

                    ImageCache.drawFrame(g, 210, -1, Main.screenWidth - 21,
                            Main.screenHeight - 3,
                            Graphics.BOTTOM | Graphics.LEFT);

                }

            }

            // The play area is 162 by 180, the same size the clip resets use throughout this
            // class.
            main.drawFrame(162, 180, g);

            return;

        }

    }


    /**
     * Pound opens the menu and star opens help in any game state. Other keys go to handleKey, and
     * are dropped while LevelData.gameState is 6.
     */
    protected void keyPressed(int keyCode) {

        if (keyCode == KEY_POUND) {

            main.showMenu();

        } else if (keyCode == KEY_STAR) {

            main.showHelp();

        } else {

            // This early return also skips the repaint below, so a dropped key draws nothing.
            if (LevelData.gameState == 6) {

                return;

            }

            handleKey(keyCode);

        }

        // serviceRepaints makes the key's result visible before this method returns.
        repaint();

        serviceRepaints();

    }


    /**
     * Only builds the commands. Attaching them is left to updateCommands.
     */
    public MatchCanvas() {

        backCommand = new Command("返回", Command.BACK, 2);

        selectCommand = new Command("选定", Command.SCREEN, 1);

        exitCommand = new Command("退出", Command.SCREEN, 3);

        startCommand = new Command("开始", Command.SCREEN, 1);

        infoCommand = new Command("玩家情况", Command.SCREEN, 7);

        chatCommand = new Command("聊天", Command.SCREEN, 8);

    }


    /**
     * All four are removed first, so repeated calls do not stack duplicates. Game state 6 gets no
     * start command.
     */
    public void updateCommands() {

        removeCommand(exitCommand);

        removeCommand(startCommand);

        removeCommand(infoCommand);

        removeCommand(chatCommand);

        if (LevelData.gameState == 6) {

            addCommand(exitCommand);

            addCommand(infoCommand);

            addCommand(chatCommand);

        } else {

            addCommand(startCommand);

            addCommand(exitCommand);

            addCommand(infoCommand);

            addCommand(chatCommand);

        }

    }


    public void onAlert(String message, boolean isAudio) {
    }


    /**
     * The checks are independent ifs, and each compares the command by identity with one of the
     * static Command objects.
     */
    public void commandAction(Command command, Displayable displayable) {

        // Exit does nothing while the screen is waiting in state -1 or -2.
        if (command == exitCommand && !isWaiting()) {

            // Leaving when out of play or in game state 6 queues event 103, which calls
            // LevelData.exitGame(true), and stops the game thread. Otherwise a confirm dialog
            // keyed "leavegame" asks first.
            if (isOutOfPlay() || LevelData.gameState == 6) {

                Main.instance.showAlert("..正在退出游戏..");

                sendRequest(103, null);

                this.stopThread();

            } else {

                main.showConfirm("确认",
                        "游戏尚未结束将会被双倍扣分是否强行退出游戏",
                        "是",
                        "否", "leavegame", false, 10);

            }

        }

        // Start goes through canStartGame and shows a message when refused. The dialog is closed
        // in both cases.
        if (command == startCommand) {

            if (canStartGame()) {

                startGame();

            } else {

                main.showMessage("", "等待游戏结束，现在不能开始！_1");

            }

            main.closeDialog();

        }

        // Main.menuMode is set before the ranking or chat screen opens: 0 for player info and 1
        // for chat.
        if (command == infoCommand) {

            Main.menuMode = 0;

            main.openRanking();

        }

        if (command == chatCommand) {

            Main.menuMode = 1;

            main.openChat();

            main.refreshChat();

        }

    }


    /**
     * Also clears needRedraw, so the first paint after linking does a full redraw.
     */
    public void setApp(Main app) {

        main = app;

        needRedraw = false;

    }


    /**
     * GameBoard.colorCount is set to 16 before GameBoard.reset runs. The tile drawing code splits
     * board values at colorCount minus 5.
     */
    public void startRound() {

        GameBoard.colorCount = 16;

        roundStarted = 1;

        GameBoard.reset();

    }


    /**
     * The new thread runs run(), which loops only while matching stays true.
     */
    public void startThread() {

        if (!matching) {

            matching = true;

            new Thread(this).start();

        }

    }

    public void stopThread() {

        matching = false;

    }

    /**
     * State -1 shows the wait text until a 2010 packet brings the next state through setState.
     */
    public void requestInit() {

        state = -1;

        LevelData.sendData("gameinidata", null, null);

    }


    /**
     * Event numbers as handleEvent uses them: 50 sends the score in data "s", 101 starts the
     * level, 102 ends it and asks for end data, 103 exits, 104 asks for end data, 105 reports this
     * player's level done, and 106 sends an item with data "p" and "i".
     */
    public void sendRequest(int event, Hashtable data) {

        // Each call schedules a RequestTask on the shared timer 1 ms later, so the caller does
        // not wait for it.
        timer.schedule(new RequestTask(this,
                RequestTask.eventId, "" + event, data), 1L);

    }

    // true while nothing may be drawn: not connected to a match or the game loop is stopped
    public boolean isStopped() {

        return !LevelData.active || !matching;

    }

    /**
     * Acts only on events whose type equals RequestTask.eventId, the type sendRequest passes. The
     * name is parsed as the event number, and unknown numbers do nothing.
     */
    public void handleEvent(int eventType,
                            String eventName,
                            Hashtable params) {

        if (eventType == RequestTask.eventId) {

            int event = java.lang.Integer.parseInt(eventName);

            // Holding lock keeps one event from running at the same time as another that also
            // holds it.
            synchronized (lock) {

                // Score and item events (50 and 106) are sent only while state is 1 and are
                // dropped otherwise.
                if (event == 50) {

                    if (state == 1) {

                        sendScore(java.lang.Integer.parseInt((String) params.get("s")));

                    }

                } else if (event == 101) {

                    LevelData.startLevel();

                } else if (event == 102) {

                    LevelData.endLevel();

                    LevelData.sendData("gameenddata", null, null);

                } else if (event == 103) {

                    LevelData.exitGame(true);

                } else if (event == 104) {

                    LevelData.sendData("gameenddata", null, null);

                } else if (event == 105) {

                    // The 2023 packet carries only this player's number. Incoming 2023 packets
                    // mark a player's level as completed.
                    LevelData.sendPacket("2023?p=" + LevelData.playerIndex + "\n", 9999);

                } else if (event == 106) {

                    if (state == 1) {

                        sendPlacement(java.lang.Integer.parseInt((String) params.get("p")),
                                java.lang.Integer.parseInt((String) params.get("i")));

                    }

                }

            }

        }

    }


    /**
     * The loop ends when the connection drops, stop() is called or matching is cleared. Every
     * exception in a frame is swallowed, so one failing frame does not end the loop.
     */
    public void run() {

        long startTime;

        while (LevelData.connected && !stop && matching) {

            try {

                startTime = System.currentTimeMillis();

                // Play frames step GameBoard and repaint. In game state 6 and in every other
                // state, the loop only repaints every 200 ms or more.
                if (state == 1 && LevelData.gameState != 6) {

                    GameBoard.update(this);

                    repaint();

                    serviceRepaints();

                    // idleTime grows only while the round timer runs. A successful connect in
                    // handleKey sets it back to 0.
                    if (GameBoard.timerRunning) {

                        // idleTime counts frames for the countdown in drawTimer.
                        GameBoard.idleTime++;

                        if (GameBoard.pauseTimer > 0) {

                            tickCount++;

                            // The pause (pauseTimer) steps down once every 20 frames, about a
                            // second. Reaching 0 asks for a full redraw, so the board replaces
                            // the countdown.
                            if (tickCount >= 20) {

                                tickCount = 0;

                                GameBoard.pauseTimer--;

                                if (GameBoard.pauseTimer <= 0) needRedraw = false;

                            }

                        }

                    }

                } else {

                    // Each idle frame asks for a full redraw, so the panel for the current state
                    // is repainted whole.
                    needRedraw = false;

                    repaint();

                    serviceRepaints();

                    System.gc();

                    try {

                        Thread.sleep(200L);

                    } catch (Exception exception1) {
                    }

                }

                System.gc();

                long duration = System.currentTimeMillis() - startTime;

                // This pads each frame to 50 ms. A frame taking 30 ms sleeps 20 ms, and one taking
                // 60 ms does not sleep at all.
                if (50L - duration > 0L) Thread.sleep(50L - duration);

            } catch (Exception x) {
            }

        }

    }


    /**
     * Sends "2022?i=<item>&p=<target>". The same opcode coming back is handled in handleMessage.
     * Nothing is sent while LevelData.active is false.
     */
    public void sendPlacement(int player, int tile) {

        if (!LevelData.active) return;

        LevelData.sendPacket("2022?i=" + tile + "&p=" + player + "\n", 9999);

    }

    /**
     * Sends "2002?n=<x>&p=<own number>". Incoming 2002 packets store n as tilesLeft of player p.
     */
    public void sendScore(int x) {

        if (!LevelData.active) return;

        LevelData.sendPacket("2002?n=" + x + "&p=" + LevelData.playerIndex + "\n",
                9999);

    }


    /**
     * Packets are ignored while isStopped is true. Every player number p is 1-based and must be 1
     * to 4, because it indexes the four-entry arrays after subtracting one.
     */
    public void handleMessage(int opCode, String packet) {

        if (isStopped()) {

            return;

        }

        switch (opCode) {

            // Tile count of one player. A packet without n or p changes nothing but still forces a
            // full redraw.
            case 2002: {

                String score = ParamParser.getParam(packet, "n");

                String playerStr = ParamParser.getParam(packet, "p");

                if (score != null && playerStr != null) {

                    tilesLeft[java.lang.Integer.parseInt(playerStr) - 1] = java.lang.Integer.parseInt(score);

                    forceRedraw = true;

                }

                needRedraw = false;

                repaint();

                serviceRepaints();

                break;
            }

            // Round result. The ready and completed marks and timedOut are cleared before the new
            // ranks are read.
            case 2006: {

                System.err.println(packet);

                for (int i = 0; i < 4; i++) {

                    playerReady[i] = false;

                    GameBoard.levelCompleted[i] = false;

                }

                GameBoard.timedOut = false;

                // Entry i of the list belongs to player i + 1, and each entry gives w as the rank
                // and s as the score. The list may hold at most four entries.
                Vector items = ParamParser.parseList(packet, new String[]{"w", "s"});

                for (int i = 0; i < items.size(); i++) {

                    String[] item = (String[]) items.elementAt(i);

                    if (item != null) {

                        rankings[i] = java.lang.Integer.parseInt(item[0]);

                        scores[i] = java.lang.Integer.parseInt(item[1]);

                        // A rank of 1 counts as a win. Repeating the same result packet would
                        // count it twice.
                        if (rankings[i] == 1) {

                            wins[i]++;

                        }

                    }

                }

                forceRedraw = true;

                // Showing the results happens alongside event 104, which asks the server for the
                // end data.
                state = 3;

                sendRequest(104, null);

                repaint();

                serviceRepaints();

                break;
            }

            // State plus the win counts. A missing or empty s becomes "0", and setState applies it
            // only from states -1, -2, 3 and 0.
            case 2010: {

                String status = ParamParser.getParam(packet, "s");

                if (status == null || status.equals("")) status = "0";

                setState(status);

                // w1 to w4 must all be present and numeric, since parseInt throws on null or text.
                wins[0] = java.lang.Integer.parseInt(ParamParser.getParam(packet, "w1"));

                wins[1] = java.lang.Integer.parseInt(ParamParser.getParam(packet, "w2"));

                wins[2] = java.lang.Integer.parseInt(ParamParser.getParam(packet, "w3"));

                wins[3] = java.lang.Integer.parseInt(ParamParser.getParam(packet, "w4"));

                forceRedraw = true;

                break;
            }

            // Ready mark for player p. An empty or missing p only triggers the redraw.
            case 2021: {

                String playerStr = ParamParser.getParam(packet, "p");

                if (playerStr != null && !playerStr.equals("")) {

                    int player = java.lang.Integer.parseInt(playerStr);

                    playerReady[player - 1] = true;

                    if (player == java.lang.Integer.parseInt(LevelData.playerIndex)) {
                    }

                }

                requestRedraw();

                break;
            }

            // An item aimed at player p. The item id is stored in GameBoard.cellState whoever the
            // target is, and a missing i makes parseByte throw.
            case 2022: {

                String tileStr = ParamParser.getParam(packet, "i");

                String playerIndexStr = ParamParser.getParam(packet, "p");

                GameBoard.cellState = java.lang.Byte.parseByte(tileStr);

                // When this player is the target, animation mode 1 starts. When it ends,
                // drawAnimation applies the item to this board through GameBoard.handleCommand.
                if (playerIndexStr != null && playerIndexStr.equals(LevelData.playerIndex)) {

                    GameBoard.running = true;

                    GameBoard.mode = 1;

                }

                break;
            }

            // Marks player p as having completed the level. An o of "1" means the round is over.
            case 2023: {

                String playerStr = ParamParser.getParam(packet, "p");

                String overStr = ParamParser.getParam(packet, "o");

                if (playerStr != null) {

                    GameBoard.levelCompleted[java.lang.Integer.parseInt(playerStr) - 1] = true;

                }

                // The round ends: the level is marked done, event 102 ends the level and asks for
                // end data, and the countdown stops.
                if (overStr != null && overStr.equals("1")) {

                    GameBoard.levelDone = true;

                    sendRequest(102, null);

                    GameBoard.timerRunning = false;

                }

                needRedraw = false;

                repaint();

                serviceRepaints();

                break;
            }

            default:

                break;

        }

    }


    /**
     * Only clears the flag. The caller or the next frame still has to repaint.
     */
    public void requestRedraw() {

        needRedraw = false;

    }


    /**
     * wait stays true until endRound, blocking the start command. requestInit then puts the screen
     * into state -1.
     */
    public void beginRound() {

        wait = true;

        startRound();

        requestInit();

    }


    /**
     * Clears wait and asks for a full repaint. The winner index is not used here.
     */
    public void endRound(int winnerIndex) {

        needRedraw = false;

        wait = false;

        super.repaint();

    }


    /**
     * True in the two waiting states, where the exit command is ignored.
     */
    public boolean isWaiting() {

        return state == -1 || state == -2;

    }


    /**
     * Starting is allowed from the player list or the result screen, but not during a wait or
     * after a timeout.
     */
    public boolean canStartGame() {

        return (state == 0 || state == 3) && !wait && !GameBoard.timedOut;

    }


    /**
     * When true, exit leaves at once without the double-penalty confirmation.
     */
    public boolean isOutOfPlay() {

        return state == 0 || state == 3 || state == -2 || wait;

    }


    /**
     * Event 101 runs LevelData.startLevel on the timer thread after this returns. Meanwhile state
     * -2 shows the wait text.
     */
    public void startGame() {

        sendRequest(101, null);

        state = -2;

        needRedraw = false;

        repaint();

    }


    public void onPause() {
    }

    public void onResume() {
    }


    /**
     * Same reset as beginRound without setting wait, followed by an immediate full repaint.
     */
    public void restart() {

        startRound();

        requestInit();

        needRedraw = false;

        repaint();

        serviceRepaints();

    }


    /**
     * Clears the ready and completed marks, then enters state 1 so run starts stepping the board.
     * GameBoard.startCompletion runs before the repaint.
     */
    public void startMatch() {

        // timedOut is cleared even when the start is refused. States -1, 1 and 2 ignore the call.
        GameBoard.timedOut = false;

        if (state == -1 || state == 1 || state == 2) return;

        startRound();

        for (int i = 0; i < 4; i++) {

            playerReady[i] = false;

            GameBoard.levelCompleted[i] = false;

        }

        state = 1;

        needRedraw = false;

        GameBoard.startCompletion();

        repaint();

        serviceRepaints();

    }


    /**
     * Ends run's loop for good, since nothing here clears the flag again.
     */
    public void stop() {

        stop = true;

    }


    protected void hideNotify() {
    }

    /**
     * Becoming visible again always redraws the whole screen, because whatever covered it is not
     * tracked.
     */
    protected void showNotify() {

        requestRedraw();
        repaint();
        serviceRepaints();

    }


    /**
     * Draws value with digit frames from image 612, where frame d + 1 shows digit d. The digit
     * array holds three entries, so value must be 0 to 999. A negative value draws nothing,
     * because the loop never runs and digitCount stays -1.
     */
    private void drawNumber(Graphics g, int value, int pageX, int pageY, int fieldWidth, boolean clear) {

        byte[] digits = new byte[3];

        byte digitCount = -1;

        // Example: 305 gives digits 5, 0, 3 and digitCount 2. The draw loop then starts from the
        // last stored digit, so 3 is drawn first on the left.
        if (value != 0) {

            // split into decimal digits, least significant first
            for (int num = value; num > 0; num = (byte) (num / 10)) {

                digitCount++;

                if (num >= 10) {

                    digits[digitCount] = (byte) (num - num / 10 * 10);

                } else digits[digitCount] = (byte) num;

            }

        } else {

            digitCount = 0;

            digits[0] = 0;

        }

        for (int i = digitCount; i >= 0; i--) {

            // Centres the digits in a field fieldWidth pixels wide, 7 px per digit. Example: value
            // 42 with fieldWidth 20 gives digitCount 1 and an offset of (20 - 14) / 2 = 3. The tens
            // digit lands at pageX + 3 and the units digit at pageX + 10.
            int x = (fieldWidth - (digitCount + 1) * 7) / 2 + pageX + (digitCount - i) * 7;

            ImageCache.drawFrame(g, 612, digits[i] + 1, x, pageY, 0);

        }

        g.setClip(0, 0, 162, 180);

    }


    private void drawTimer(Graphics g) {

        // The clip keeps the countdown inside the 20 by 20 box at (143, 156).
        g.setClip(143, 156, 20, 20);

        ImageCache.drawFrame(g, 616, -1, itemIconPos[1][0], itemIconPos[1][1], 0);

        // This is the countdown shown by the timer icon. idleTime 0 gives 30, 300 gives 15 and
        // 600 gives 0. Past 600 the value turns negative and drawNumber draws nothing. run() paces
        // frames at no less than 50 ms, so 600 ticks take at least 30 seconds.
        int secondsLeft = 30 - GameBoard.idleTime * 30 / 600;

        if (secondsLeft >= 30) secondsLeft = 30;

        drawNumber(g, secondsLeft, 143, 156, 20, false);

        g.setClip(0, 0, 162, 180);

    }


    /**
     * Key '1' toggles between the board cursor and the item menu, and does nothing in target mode.
     * The same key is then also passed through getGameAction.
     */
    public void handleKey(int keyCode) {

        // Keys are ignored while an animation runs or the pause countdown is shown.
        if (GameBoard.running || GameBoard.pauseTimer > 0)
            return;

        if (keyCode == '1') {

            if (selectionMode == 0) selectionMode = 1;

            else if (selectionMode == 1) selectionMode = 0;

            needRedraw = false;

        }

        switch (getGameAction(keyCode)) {

            case UP:

                // The cursor wraps on each axis of the 8 by 8 board, so UP from row 0 goes to row
                // 7.
                if (selectionMode == 0) {

                    GameBoard.cursorY--;

                    if (GameBoard.cursorY < 0)

                        GameBoard.cursorY = 7;

                } else if (selectionMode == 2) {

                    targetPlayer = (byte) GameBoard.nextOtherPlayer(targetPlayer, false);

                }

                break;

            case LEFT:

                if (selectionMode == 0) {

                    GameBoard.cursorX--;

                    if (GameBoard.cursorX < 0)

                        GameBoard.cursorX = 7;

                } else if (selectionMode == 1) {

                    // The five item slots wrap, so LEFT from slot 0 goes to slot 4 and RIGHT from
                    // slot 4 goes to slot 0.
                    if (GameBoard.selectedSlot == 0)

                        GameBoard.selectedSlot = 4;

                    else

                        GameBoard.selectedSlot--;

                }

                break;

            case RIGHT:

                if (selectionMode == 0) {

                    GameBoard.cursorX++;

                    if (GameBoard.cursorX >= 8)

                        GameBoard.cursorX = 0;

                } else if (selectionMode == 1) {

                    if (GameBoard.selectedSlot == 4)

                        GameBoard.selectedSlot = 0;

                    else GameBoard.selectedSlot++;

                }

                break;

            case DOWN:

                if (selectionMode == 0) {

                    GameBoard.cursorY++;

                    if (GameBoard.cursorY >= 8)

                        GameBoard.cursorY = 0;

                } else if (selectionMode == 2) {

                    targetPlayer = (byte) GameBoard.nextOtherPlayer(targetPlayer, true);

                }

                break;

            case FIRE:

                // The first FIRE picks a cell. When a second pick connects, the countdown restarts
                // from full and GameBoard.startPlaying runs.
                if (selectionMode == 0) {

                    if (GameBoard.selectCell()) {

                        if (GameBoard.tryConnect()) {

                            GameBoard.idleTime = 0;

                            GameBoard.startPlaying();

                        }

                    }

                    needRedraw = false;

                } else if (selectionMode == 1) {

                    // An empty slot, id -1, just closes the menu.
                    if (GameBoard.pendingCells[GameBoard.selectedSlot][0] == -1) {

                        selectionMode = 0;

                        needRedraw = false;

                        return;

                    }

                    // Items 0, 1 and 3 act on this player's own board at once. The others, marked
                    // (对) in itemNames, need a target first.
                    if (GameBoard.pendingCells[GameBoard.selectedSlot][0] == 0
                            ||
                            GameBoard.pendingCells[GameBoard.selectedSlot][0] == 1
                            ||
                            GameBoard.pendingCells[GameBoard.selectedSlot][0] == 3) {

                        GameBoard.cellState = GameBoard.pendingCells[GameBoard.selectedSlot][0];

                        GameBoard.pendingCells[GameBoard.selectedSlot][1]--;

                        GameBoard.running = true;

                        GameBoard.mode = 1;

                        GameBoard.removePendingCell();

                        selectionMode = 0;

                    } else {

                        // item aimed at another player: choose the target first
                        targetPlayer = (byte) GameBoard.nextOtherPlayer(4, true);

                        selectionMode = 2;

                        return;

                    }

                } else if (selectionMode == 2) {

                    // A targeted item is used up locally and plays animation mode 2. It does not
                    // call handleCommand here; it is sent to the server through event 106.
                    GameBoard.cellState = GameBoard.pendingCells[GameBoard.selectedSlot][0];

                    GameBoard.pendingCells[GameBoard.selectedSlot][1]--;

                    GameBoard.running = true;

                    GameBoard.mode = 2;

                    GameBoard.removePendingCell();

                    selectionMode = 0;

                    // The item id is read from GameBoard.cellState, which was set just above, so
                    // the id sent is the one taken from the slot.
                    Hashtable data = new Hashtable();

                    // p is the 1-based target player number; drawTargets highlights the player at
                    // index targetPlayer - 1.
                    data.put("p", "" + targetPlayer);

                    data.put("i", "" + GameBoard.cellState);

                    sendRequest(106, data);

                    needRedraw = false;

                }

                break;

            default:

                break;

        }

    }


    // draws one anti-diagonal of the board
    private void drawTiles(Graphics g, byte diagonal) {

        // Cells with row + col equal to diagonal are visited from the top row down. Diagonals 0 to
        // 7 start at row 0, column diagonal. Diagonals 8 to 14 start at column 7, row diagonal -
        // 7, so diagonal 9 covers (2,7), (3,6) through (7,2). Empty cells hold -1 and are skipped.
        if (diagonal < 8) {

            byte col = diagonal;

            byte row = 0;

            while (col >= 0) {

                if (GameBoard.board[row][col] == -1) {

                    col--;

                    row++;

                    continue;

                }

                // Values from colorCount - 5 upward are drawn with the item icons of image 610,
                // and lower values with the tile faces of image 602.
                if (GameBoard.board[row][col] >= GameBoard.colorCount - 5) {

                    ImageCache.drawFrame(g, 610, GameBoard.board[row][col] - (GameBoard.colorCount - 5) + 1, col * 15 + 9,
                            16 + row * 15, 0);

                } else {

                    ImageCache.drawFrame(g, 602, GameBoard.board[row][col] + 1, col * 15 + 9,
                            row * 15 + 16, 0);

                }

                col--;

                row++;

            }

        } else {

            byte row = (byte) (diagonal - 8 + 1);

            byte col = 7;

            while (row <= 7) {

                if (GameBoard.board[row][col] == -1) {

                    col--;

                    row++;

                    continue;

                }

                if (GameBoard.board[row][col] >= GameBoard.colorCount - 5) {

                    ImageCache.drawFrame(g, 610, GameBoard.board[row][col] - (GameBoard.colorCount - 5) + 1, col * 15 + 9,
                            16 + row * 15, 0);

                } else {

                    ImageCache.drawFrame(g, 602, GameBoard.board[row][col] + 1, col * 15 + 9,
                            16 + row * 15, 0);

                }

                col--;

                row++;

            }

        }

        g.setClip(0, 0, 162, 180);

    }


    /**
     * Five item slots 19 px apart from x 44. Each shows the item icon from image 610 and its count
     * as frame count + 1 of image 619. A slot with count 0 or less is skipped.
     */
    private void drawCounts(Graphics g) {

        for (int i = 0; i < 5; i++) {

            if (GameBoard.pendingCells[i][1] > 0) {

                ImageCache.drawFrame(g, 610, GameBoard.pendingCells[i][0] + 1, 44 + i * 19,
                        154, 0);

                ImageCache.drawFrame(g, 619, GameBoard.pendingCells[i][1] + 1, 44 + i * 19 + 13,
                        159, 0);

            }

        }

    }


    /**
     * The order matters. Old cursor frames are erased first, then the selector or pause number,
     * slot counts, animation, item menu and timer are drawn. drawTargets goes last because it
     * covers the screen in target mode.
     */
    public void drawScene(Graphics g) {

        if (needRenderEffect) {

            // The 22 by 22 areas are the frames drawCursor placed 4 px outside a 15 px cell.
            g.setClip(oldX, oldY, 22, 22);

            drawGrid(g, oldX, oldY, 22, 22);

            g.setClip(oldTargetX, oldTargetY, 22, 22);

            drawGrid(g, oldTargetX, oldTargetY, 22, 22);

            drawIcons(g);

            needRenderEffect = false;

        }

        if (needRenderMatrix) {

            drawIcons(g);

            needRenderMatrix = false;

        }

        // The selector is hidden during the mode 4 animation. During the pause countdown the
        // countdown number replaces it.
        if (!GameBoard.running || GameBoard.mode != 4) {

            if (GameBoard.pauseTimer > 0) {

                g.setColor(69, 206, 252);

                g.fillRect(56, 56, 30, 30);

                drawNumber(g, GameBoard.pauseTimer, 56, 56, 20, false);

            } else {

                if (selectionMode == 0) {

                    drawSelector(g);

                }

            }

        }

        // Slot counts are drawn every frame, so a changed count shows without a full redraw.
        drawCounts(g);

        if (GameBoard.running) {

            drawAnimation(g);

        }

        if (selectionMode == 1) {

            drawItemMenu(g);

        }

        drawTimer(g);

        // drawTargets returns at once unless target mode is active.
        drawTargets(g);
    }


    /**
     * Expects LevelData.playerTable to be loaded, as it is read without a null check. Only players
     * with an itemInfo entry take a display slot, so an empty seat does not shift the slots that
     * follow.
     */
    private void drawPlayers(Graphics g) {

        int id = 1;

        // Example: if this player is number 2, player 1 takes slot 1, player 3 slot 2 and player 4
        // slot 3.
        for (int i = 0; i < 4; i++) {

            String[] playerData = (String[]) LevelData.playerTable.getPlayerRow(java.lang.Integer.parseInt(LevelData.levelIndex),
                    i + 1);

            if (playerData != null) {

                String[] itemInfo = (String[]) LevelData.itemInfo.get(playerData[0]);

                if (itemInfo != null) {

                    // This player always takes slot 0 and shows remainingCells. The others take
                    // slots 1..3 in player order and show their tiles left.
                    if (i == java.lang.Integer.parseInt(LevelData.playerIndex) - 1) {

                        ImageCache.drawFrame(g, 11, java.lang.Integer.parseInt(itemInfo[11]) + 1,
                                playerPos[0][0],
                                playerPos[0][1],
                                Graphics.TOP | Graphics.LEFT
                        );

                        drawNumber(g, GameBoard.remainingCells,
                                phasePos[0][0],
                                phasePos[0][1],
                                15, true);

                        // The ready mark takes precedence over the level-completed mark.
                        if (playerReady[i]) {

                            ImageCache.drawFrame(g, 708, -1, playerPos[0][0] + 10,
                                    playerPos[0][1] + 15,
                                    Graphics.TOP | Graphics.LEFT);

                        } else if (GameBoard.levelCompleted[i]) {

                            ImageCache.drawFrame(g, 618, -1, playerPos[0][0] + 10,
                                    playerPos[0][1] + 15,
                                    Graphics.TOP | Graphics.LEFT);

                        }

                    } else {

                        ImageCache.drawFrame(g, 11, java.lang.Integer.parseInt(itemInfo[11]) + 1,
                                playerPos[id][0],
                                playerPos[id][1],
                                Graphics.TOP | Graphics.LEFT
                        );

                        drawNumber(g, tilesLeft[i],
                                phasePos[id][0],
                                phasePos[id][1],
                                15, true);

                        if (playerReady[i]) {

                            ImageCache.drawFrame(g, 708, -1, playerPos[id][0] + 10,
                                    playerPos[id][1] + 15,
                                    Graphics.TOP | Graphics.LEFT);

                        } else if (GameBoard.levelCompleted[i]) {

                            ImageCache.drawFrame(g, 618, -1, playerPos[id][0] + 10,
                                    playerPos[id][1] + 15,
                                    Graphics.TOP | Graphics.LEFT);

                        }

                        id++;

                    }

                }

            }

        }

    }


    /**
     * Target picker: covers the screen and lists the other players with an entry, each with avatar
     * and tile count. Rows are 35 px apart, so with renderedCount - 2 the first row sits at y 10,
     * the second at 45 and the third at 80.
     */
    private void drawTargets(Graphics g) {

        if (selectionMode != 2) return;

        BaseCanvas.drawBackground(g, Main.screenWidth, Main.screenHeight);
        g.drawString("给谁使用", 30, 80, Graphics.TOP | Graphics.LEFT);

        int renderedCount = 0;

        for (int i = 0; i < 4; i++) {
            String[] playerData = (String[]) LevelData.playerTable.getPlayerRow(
                    java.lang.Integer.parseInt(LevelData.levelIndex),
                    i + 1);
            if (playerData != null) {
                String[] itemInfo = (String[]) LevelData.itemInfo.get(playerData[0]);
                if (itemInfo != null && i != java.lang.Integer.parseInt(LevelData.playerIndex) - 1) {
                    drawNumber(g, tilesLeft[i], 105, 80 + (renderedCount - 2) * 35, 15, true);

                    ImageCache.drawFrame(g, 11, java.lang.Integer.parseInt(itemInfo[11]) + 1,
                            70, 80 + (renderedCount - 2) * 35,
                            Graphics.TOP | Graphics.LEFT);

                    // highlight the currently chosen target
                    if (i == targetPlayer - 1) {
                        g.setColor(255, 0, 0);
                        // drawFrame draws the solid two-pixel outline around the avatar of the
                        // chosen target.
                        drawFrame(68, 80 + (renderedCount - 2) * 35 - 4, 29, 29, 1, g);
                    }

                    renderedCount++;
                }
            }
        }
    }


    /**
     * Draws images 614 to 617 at their corners and then the players, which is what
     * needRenderMatrix and needRenderEffect ask for.
     */
    private void drawIcons(Graphics g) {

        ImageCache.drawFrame(g, 614, -1, itemIconPos[0][0], itemIconPos[0][1],
                Graphics.TOP | Graphics.LEFT);

        ImageCache.drawFrame(g, 615, -1, itemIconPos[2][0], itemIconPos[2][1],
                Graphics.TOP | Graphics.LEFT);

        ImageCache.drawFrame(g, 616, -1, itemIconPos[1][0], itemIconPos[1][1],
                Graphics.TOP | Graphics.LEFT);

        ImageCache.drawFrame(g, 617, -1, itemIconPos[3][0], itemIconPos[3][1],
                Graphics.TOP | Graphics.LEFT);

        drawPlayers(g);

    }


    /**
     * Fills the rectangle with board blue, then redraws every tile whose 15 px cell overlaps it.
     * The fill's corner is moved right and down to the board origin at (9, 16) when it starts left
     * of or above it.
     */
    private void drawGrid(Graphics g, int startX, int startY, int width, int height) {

        g.setColor(69, 206, 252);

        g.fillRect(startX < 9 ? 9 : startX, startY < 16 ? 16 : startY, width, height);

        // Java division truncates toward zero, so a start up to 14 px left of or above the board
        // still gives index 0. A cursor frame at x 5 gives (5 - 9) / 15 = 0.
        int gridStartColIndex = (startX - 9) / 15;

        int gridStartRowIndex = (startY - 16) / 15;

        // The end index rounds up unless the edge falls on a cell boundary. Example: the selector
        // box at x 54 with width 15 gives 60 / 15 = 4, so only column 3 is drawn. The first-cell
        // box at x 52 with width 19 gives 62, which is not a boundary, so columns 2 to 4 are
        // drawn.
        int gridEndColIndex = (startX + width - 9) % 15 == 0 ? (startX + width
                -
                9) / 15 : ((startX + width - 9) + 15) / 15;

        // Capping both ends at 8 keeps the loops inside the board array.
        gridEndColIndex = gridEndColIndex > 8 ? 8 : gridEndColIndex;

        int gridEndRowIndex = (startY + height - 16) % 15 == 0 ? (startY +
                height - 16) / 15 : ((startY + height - 16) + 15) / 15;

        gridEndRowIndex = gridEndRowIndex > 8 ? 8 : gridEndRowIndex;

        for (int row = gridStartRowIndex; row < gridEndRowIndex; row++) {

            for (int col = gridStartColIndex;
                 col < gridEndColIndex; col++) {

                if (GameBoard.board[row][col] != -1) {

                    int drawX = col * 15 + 9;

                    int drawY = row * 15 + 16;

                    // With colorCount 16, values 11 to 15 are items. Value 13 gives frame 13 - 11
                    // + 1 = 3 of image 610, the same frame drawCounts uses for item id 2.
                    if (GameBoard.board[row][col] >= GameBoard.colorCount - 5) {

                        ImageCache.drawFrame(g, 610, GameBoard.board[row][col] - (GameBoard.colorCount - 5) + 1,
                                drawX,
                                drawY,
                                0);

                    } else ImageCache.drawFrame(g, 602, GameBoard.board[row][col] + 1,
                            drawX, drawY,
                            0);

                }

            }

        }

        g.setClip(0, 0, 162, 180);

    }


    /**
     * Mode 0 animates a connection, 1 an item used on this board, 2 an item sent to another
     * player, and 4 redraws one diagonal per frame. Other modes draw nothing.
     */
    private void drawAnimation(Graphics g) {

        switch (GameBoard.mode) {

            case 0:

                needRenderEffect = true;

                drawCursor(g);

                drawPath(g);

                // The connect animation ends when GameBoard.moveCount reaches 4. It then clears
                // the bonus counter and resets every solutionPath point to -1 so the next path
                // starts empty.
                if (GameBoard.moveCount == 4) {

                    GameBoard.moveCount = 0;

                    GameBoard.stopRunning();

                    GameBoard.bonusCounter = 0;

                    // At 100 percent the level is over: state -1 shows the wait text and event 102
                    // reports the end. Otherwise a board with no moves left is generated again.
                    if (GameBoard.percentDone >= 100) {

                        GameBoard.levelDone = true;

                        state = -1;

                        sendRequest(102, null);

                        GameBoard.timerRunning = false;

                    } else if (!GameBoard.hasMoves()) GameBoard.generateBoard();

                    for (int i = 0; i < 4; i++) {

                        for (int j = 0; j < 2; j++)

                            GameBoard.solutionPath[i][j] = -1;

                    }

                }

                break;

            case 1:

                // hintPhase is set back to 0 when an animation finishes, so each item animation
                // draws phases 0 to 5 and ends on the seventh frame.
                if (GameBoard.hintPhase <= 5) {

                    drawItemAnim(g, 1);

                    GameBoard.hintPhase++;

                } else {

                    GameBoard.moveCount = 0;

                    GameBoard.stopRunning();

                    GameBoard.hintPhase = 0;

                    // Only here does a self-targeted item take effect, after its animation and
                    // before the full redraw.
                    GameBoard.handleCommand(GameBoard.cellState);

                    needRedraw = false;

                    repaint();

                    serviceRepaints();

                }

                break;

            // Same six frames as mode 1, but nothing is applied here, since the item's effect
            // belongs to the target player.
            case 2:

                if (GameBoard.hintPhase <= 5) {

                    drawItemAnim(g, 2);

                    GameBoard.hintPhase++;

                } else {

                    GameBoard.moveCount = 0;

                    GameBoard.stopRunning();

                    GameBoard.hintPhase = 0;

                }

                break;

            // Each frame draws the diagonal numbered GameBoard.pulseCount over the plain fill that
            // paint uses in this mode.
            case 4:

                drawTiles(g, GameBoard.pulseCount);

                break;

            default:

                break;

        }

    }


    /**
     * Clearing needRedraw makes every paint while the menu is open start with a full redraw. The
     * outline is placed with the same 19 px spacing as drawCounts.
     */
    private void drawItemMenu(Graphics graphics) {

        needRedraw = false;

        if (GameBoard.selectedSlot == -1) return;

        graphics.setColor(255, 0, 0);

        graphics.drawRoundRect(44 + GameBoard.selectedSlot * 19,
                154,
                21,
                21, 3, 3);

        graphics.setColor(0, 0, 0);

        graphics.fillRect(44, 127, 50, 22);

        graphics.setColor(255, 255, 255);

        //渲染轮廓

        graphics.fillRect(45, 128, 48, 20);

        graphics.setColor(0, 0, 0);

        //渲染文字

        byte id = GameBoard
                .pendingCells[GameBoard.selectedSlot][0];

        // An empty slot still gets the outline and the blank box, but no label.
        if (id != -1)

            graphics.drawString(itemNames[id],
                    69, 129,
                    Graphics.HCENTER | Graphics.TOP);

    }


    /**
     * The icon moves one step per hintPhase from (115, 6). Type 1 moves 10 px left and 4 px down
     * per step, ending at (65, 26) at phase 5. Type 2 moves 12 px left and 10 px down, ending at
     * (55, 56).
     */
    private void drawItemAnim(Graphics g, int type) {

        needRedraw = false;

        g.setClip(0, 0, 162, 180);

        g.setColor(0, 0, 0);

        g.fillRect(44, 127, 80, 20);

        g.setColor(255, 255, 255);

        //渲染轮廓

        g.fillRect(44, 128, 78, 18);

        g.setColor(0, 0, 0);

        //渲染文字

        if (GameBoard.cellState != -1)

            g.drawString("道具[" + itemNames[GameBoard.cellState] +
                            "]",
                    83, 128,
                    Graphics.HCENTER | Graphics.TOP);

        if (type == 1)

            ImageCache.drawFrame(g, 610, GameBoard.cellState + 1, 115 -
                            GameBoard.hintPhase * 10,
                    6 + GameBoard.hintPhase * 4, 0);

        else if (type == 2)

            ImageCache.drawFrame(g, 610, GameBoard.cellState + 1, 115 -
                            GameBoard.hintPhase * 12,
                    6 + GameBoard.hintPhase * 10, 0);

    }


    /**
     * Frame moveCount + 1 of image 605 is drawn 4 px outside each matched cell. Only cells inside
     * the board are drawn and recorded for later erasing.
     */
    private void drawCursor(Graphics g) {

        int anim = GameBoard.moveCount;

        int x_cursor = GameBoard.resultX1;

        int y_cursor = GameBoard.resultY1;

        if (x_cursor >= 0 && x_cursor <= 7 && y_cursor >= 0 && y_cursor <= 7) {

            ImageCache.drawFrame(g, 605, anim + 1, x_cursor * 15 + 9 - 4,
                    y_cursor * 15 + 16 - 4,
                    0);
            oldX = x_cursor * 15 + 9 - 4;
            oldY = y_cursor * 15 + 16 - 4;
        }

        x_cursor = GameBoard.resultX2;

        y_cursor = GameBoard.resultY2;

        if (x_cursor >= 0 && x_cursor <= 7 && y_cursor >= 0 && y_cursor <= 7) {

            ImageCache.drawFrame(g, 605, anim + 1, x_cursor * 15 + 9 -
                    4, y_cursor * 15 + 16 - 4,
                    0);

            oldTargetX = x_cursor * 15 + 9 - 4;
            oldTargetY = y_cursor * 15 + 16 - 4;
        }

    }


    /**
     * solutionPath row 0 is the start, row 1 the end, and rows 2 and 3 the turning points. -1 in
     * both fields marks an unused turn, so 0, 1 or 2 turns give 1, 2 or 3 segments.
     */
    private void drawPath(Graphics g) {

        byte startX = GameBoard.solutionPath[0][0];

        byte startY = GameBoard.solutionPath[0][1];

        byte endX = GameBoard.solutionPath[1][0];

        byte endY = GameBoard.solutionPath[1][1];

        if (GameBoard.solutionPath[2][0] == -1 && GameBoard.solutionPath[2][1] == -1) {

            drawSegment(g, startX, startY, endX, endY);

        } else if (GameBoard.solutionPath[3][0] == -1 && GameBoard.solutionPath[3][1] == -1) {

            byte inflectionX = GameBoard.solutionPath[2][0];

            byte inflectionY = GameBoard.solutionPath[2][1];

            drawSegment(g, startX, startY, inflectionX, inflectionY);

            drawSegment(g, inflectionX, inflectionY, endX, endY);

        } else {

            byte inflectionX = GameBoard.solutionPath[2][0];

            byte inflectionY = GameBoard.solutionPath[2][1];

            byte secondInflectionX = GameBoard.solutionPath[3][0];

            byte secondInflectionY = GameBoard.solutionPath[3][1];

            drawSegment(g, startX, startY, inflectionX, inflectionY);

            drawSegment(g, inflectionX, inflectionY, secondInflectionX, secondInflectionY);

            drawSegment(g, secondInflectionX, secondInflectionY, endX, endY);

        }

    }


    /**
     * Lines run through cell centres, col * 15 + 16 across and row * 15 + 23 down, 2 px thick.
     * When moveCount is 4, the same line is drawn in board blue inside a matching clip, which
     * erases it.
     */
    private void drawSegment(Graphics g, int startX, int startY, int endX, int endY) {

        g.setColor(renderColor[GameBoard.moveCount][0],
                renderColor[GameBoard.moveCount][1],
                renderColor[GameBoard.moveCount][2]);

        int x1 = startX * 15 + 9 + 7, y1 = startY * 15 + 16 + 7, x2 = endX * 15 + 9 + 7, y2 =
                endY * 15 + 16 + 7;

        int offset = 5;

        // A point at -1 lies outside the left or top edge. Adding 5 px puts it at -15 + 16 + 5 = 6
        // across, or 13 down, just inside the screen.
        if (startX == -1) x1 += offset;

        if (endX == -1) x2 += offset;

        if (startY == -1) y1 += offset;

        if (endY == -1) y2 += offset;

        // Only horizontal or vertical segments are drawn. A pair differing on both axes draws
        // nothing.
        if (startY == endY) {

            if (startX > endX) {

                // The extra 2 px on horizontal segments makes them meet the 2 px vertical lines at
                // the corners.
                if (GameBoard.moveCount == 4) {

                    g.setColor(69, 206, 252);

                    g.setClip(x2, y2, x1 - x2 + 2, 2);

                    g.fillRect(x2, y2, x1 - x2 + 2, 2);

                } else {

                    g.fillRect(x2, y2, x1 - x2 + 2, 2);

                }

            } else {

                if (GameBoard.moveCount == 4) {

                    g.setColor(69, 206, 252);

                    g.setClip(x1, y1, x2 - x1 + 2, 2);

                    g.fillRect(x1, y1, x2 - x1 + 2, 2);

                } else {

                    g.fillRect(x1, y1, x2 - x1 + 2, 2);

                }

            }

        } else if (startX == endX) {

            if (startY > endY) {

                if (GameBoard.moveCount == 4) {

                    g.setColor(69, 206, 252);

                    g.setClip(x2, y2, 2, y1 - y2);

                    g.fillRect(x2, y2, 2, y1 - y2);

                } else {

                    g.fillRect(x2, y2, 2, y1 - y2);

                }

            } else {

                if (GameBoard.moveCount == 4) {

                    g.setColor(69, 206, 252);

                    g.setClip(x1, y1, 2, y2 - y1);

                    g.fillRect(x1, y1, 2, y2 - y1);

                } else {

                    g.fillRect(x1, y1, 2, y2 - y1);

                }

            }

        }

    }


    /**
     * borderWidth 0 draws dotted lines and any other value draws solid ones. The two nested
     * rectangles give a 2 px border, and the stroke is reset to solid afterwards.
     */
    private void drawFrame(int x, int y, int width, int height, int borderWidth, Graphics g) {

        if (borderWidth == 0) {

            g.setStrokeStyle(Graphics.DOTTED);

        }

        g.drawRect(x, y, width - 1, height - 1); // Draw outer border

        g.drawRect(x + 1, y + 1, width - 3, height - 3); // Draw inner border

        g.setStrokeStyle(Graphics.SOLID);

    }


    private void drawSelector(Graphics g) {

        // The first picked cell blinks with frame blinkPhase + 1 of image 603 in a 19 by 19 box 2
        // px outside the cell. The board under the box is repainted first so earlier blink frames
        // do not show through.
        if (GameBoard.firstX != -1 && GameBoard.firstY != -1) {

            needRenderMatrix = true;

            g.setClip(GameBoard.firstX * 15 + 9 - 2, GameBoard.firstY * 15 + 16 -
                    2, 19, 19);

            drawGrid(g, GameBoard.firstX * 15 + 9 - 2, GameBoard.firstY * 15
                            + 16 - 2,
                    19, 19);
            ImageCache.drawFrame(g, 603, GameBoard.blinkPhase + 1, GameBoard.firstX * 15 + 9 -
                            2,
                    GameBoard.firstY * 15 + 16 - 2,
                    0);

        }

        // Cell coordinates become pixels by times 15 plus the board origin (9, 16). Cursor (3, 0)
        // therefore gives a frame at (54, 16).
        int newX = GameBoard.cursorX * 15;

        int newY = GameBoard.cursorY * 15;

        // clear the selector at its previous position
        g.setClip(lastX, lastY, 15, 15);

        // Only the 15 by 15 cell under the old selector is redrawn, not the whole board, which
        // keeps frames cheap.
        drawGrid(g, lastX, lastY, 15, 15);

        g.setColor(255, 255, 0);

        drawFrame(newX + 9, newY + 16, 15, 15, 1, g);

        lastX = newX + 9;

        lastY = newY + 16;

    }


}
