/*
 * Drives the screen side of a four-player networked tile-matching round on a 128 by 128 area.
 * paint picks a screen from gameState, and the run loop steps GameBoard and repaints about every
 * 50 ms while gameState is 1. Key presses move the board cursor, spend held items or pick an
 * opponent. handleMessage takes incoming server packets into the shared ranks, scores, tilesLeft
 * and playerReady arrays, while outgoing actions queue through sendRequest onto one timer thread
 * and run in handleEvent under lock. redrawNeeded decides whether the next paint rebuilds
 * background and grid (false) or only the overlay (true), and attach must set mainApp before the
 * first paint.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import main.Main;

/**
 * Runs as the Runnable behind startThread and as the NetworkListener that receives server packets
 * in handleMessage; onIdle, onNotify, onPause and onDestroy have empty bodies.
 */
public class GameCanvas extends BaseCanvas implements Runnable, NetworkListener {

   /**
    * Set true by beginGame and false by endRound; while true, canStartGame refuses and isOutOfPlay
    * reports true, so leaving skips the confirmation dialog.
    */
   public static boolean gameEnded = false;

   /**
    * False makes the next paint draw the background frames and whole grid; paint then sets it
    * true, so every path that wants a full repaint clears it again.
    */
   public static boolean redrawNeeded = false;

   /**
    * Set true by handleMessage each time tilesLeft, ranks, scores or winCounts change.
    */
   public static boolean dataChanged = false;

   /**
    * Indexed by player slot 0 to 3 (server player number minus 1) and filled from the "w" column
    * of message 2006, where 1 marks the round winner.
    */
   public static final int[] ranks = {0, 0, 0, 0};

   /**
    * Filled from the "s" column of message 2006; the result screen prefixes "+" only when the
    * value is positive.
    */
   public static final int[] scores = {0, 0, 0, 0};

   /**
    * Raised by one for each first place in message 2006 and overwritten from w1 to w4 by message
    * 2010.
    */
   public static final int[] winCounts = {0, 0, 0, 0};

   /**
    * Set per player by message 2021 and cleared both on round results (2006) and in startMatch;
    * paint, drawPlayers and the lobby list draw a marker beside each true slot.
    */
   public static final boolean[] playerReady = {false, false, false, false};

   /**
    * Assigned only in attach; paint, keyPressed and commandAction dereference it, so attach has to
    * run before this canvas is shown.
    */
   public static Main mainApp;

   /**
    * Both commands are static and recreated by each constructor call; rebuildMenu removes and
    * re-adds them so the menu holds each once.
    */
   public static Command backCommand;

   public static Command selectCommand;

   /**
    * Set only by requestStop and not cleared in this class, so once set, any thread started later
    * by startThread leaves run at its first check.
    */
   private static boolean stopped = false;

   /**
    * handleEvent holds this while it acts on a queued request, so other code synchronizing on it
    * cannot interleave with those actions.
    */
   public static final Object lock = new Object();

   // The one timer thread that runs the queued requests in turn.
   private static final Timer timer = new Timer();

   /**
    * Values used here: -1 after requestInit, -2 after startGame, 0 from resetToIdle or setState, 1
    * from startMatch and 3 from round results; paint chooses its screen from it and startMatch
    * also refuses while it is 2.
    */
   public static int gameState = -1;

   /**
    * Set by startThread and cleared by stopLoop; run loops only while it is true, and isStopped
    * treats false as stopped, which makes paint draw nothing.
    */
   public static boolean running = false;

   /**
    * 0 moves the board cursor, 1 walks the item bar, 2 picks the opponent for an item; key 1
    * toggles between 0 and 1, and only FIRE in mode 1 enters 2.
    */
   private static byte inputMode = 0;

   /**
    * One-based player number of the chosen target, as drawTargetMenu compares i with selectedCard
    * - 1; it is sent as "p" in request 106.
    */
   private static byte selectedCard = 0;

   // Frames since the pause countdown last dropped.
   private static byte frameCount = 0;

   /**
    * Per-player count from the "n" field of message 2002, drawn beside each opponent; each starts
    * at 64, the cell count of the 8 by 8 board the cursor walks.
    */
   public static final int[] tilesLeft = {64, 64, 64, 64};

   /**
    * Indexed by item kind, the value in pendingCells[slot][0] and cellState; handleKey applies
    * kinds 0, 1 and 3 to the own board at once and sends any other kind to a chosen opponent.
    */
   public static final String[] itemNames = {"重排", "消牌", "加牌(对)", "加时", "暂停(对)"};

   /**
    * Set each frame by the mode 0 animation; drawBoard then repaints the grid under both marker
    * boxes at oldX/oldY and newX/newY and clears it.
    */
   public static boolean cursorMoved = false;

   /**
    * Set by drawCursor while a first cell is picked, so the next drawBoard redraws the background
    * frames and player column as well.
    */
   public static boolean fullRedraw = true;

   /**
    * Pixel positions where drawMarkers last drew its two markers, kept so drawBoard can repaint
    * the grid beneath them.
    */
   public static int oldX;
   public static int oldY;
   public static int newX;
   public static int newY;

   /**
    * RGB colour of the path for each moveCount step 0 to 4; at step 4 drawSegment switches to the
    * board fill colour instead, which wipes the line.
    */
   public static final int[][] colorTable =
         new int[][]{
            {210, 210, 0},
            {255, 255, 255},
            {255, 255, 255},
            {210, 210, 0},
            {0, 128, 128}
         };

   /**
    * Pixel corner where drawCursor last drew its box, starting at 0, 0; the next call redraws the
    * grid there before drawing the new box.
    */
   public static int cursorX;
   public static int cursorY;

   public void onIdle(int value) {}

   /**
    * Acts only outside play (-1, -2, 3 or 0), so a state report arriving mid-round is dropped; a
    * non-numeric data throws NumberFormatException from parseInt, and handleMessage passes "0"
    * when the field is empty.
    */
   public void setState(String data) {
      if (gameState == -1
            || gameState == -2
            || gameState == 3
            || gameState == 0) {
         gameState = Integer.parseInt(data);
         redrawNeeded = false;
         repaint();
      }
   }

   /**
    * Moves the waiting and result screens to the lobby state 0 and leaves a running round (1)
    * untouched.
    */
   public void resetToIdle() {
      if (gameState == -1
            || gameState == -2
            || gameState == 3) {
         gameState = 0;
      }
   }

   /**
    * Draw order: background and grid only when redrawNeeded is false, then the board overlay on
    * every call, then the screen for the current gameState over it, then the event indicator and
    * mainApp's frame on top.
    */
   public void paint(Graphics g) {
      // Nothing is drawn while the app is not ready, the level is inactive or the loop is not
      // running.
      if (!mainApp.isReady() || this.isStopped()) return;

      ImageCache.drawEmpty(g);

      // During the deal animation (mode 4) or a pause, the board area gets a plain fill so the
      // tiles stay hidden.
      if (!redrawNeeded) {
         drawBackground(g);
         // While the deal (mode 4) or a pause is running, the board shows plain fill
         // instead of tiles.
         if ((GameBoard.running && GameBoard.mode == 4) || GameBoard.pauseTimer > 0) {
            g.setClip(0, 0, 128, 128);
            g.setColor(69, 206, 252);
            g.fillRect(4, 4, 104, 104);
         } else {
            drawGrid(g, 4, 4, 104, 104);
         }
      }
      // After one full draw the flag stays true, so later frames redraw only the overlay until
      // some handler clears it.
      if (!redrawNeeded) redrawNeeded = true;

      // drawBoard runs on every screen; the waiting, lobby and result screens below then cover it.
      drawBoard(g);

      // Waiting for init data shows a centered wait message.
      if (gameState == -1) {
         BaseCanvas.drawCenteredText(
               g,
               "..请稍候..",
               Main.screenWidth / 2,
               Main.screenHeight / 2);
      } else if (gameState == 3) {
         if (!GameBoard.timedOut) {
            BaseCanvas.drawBackground(g, Main.screenWidth, Main.screenHeight);
            // LevelData.playerIndex is 1-based. Ranks run 1 to 4 and index Main.rankNames directly.
            int myIdx = Integer.parseInt(LevelData.playerIndex) - 1;
            g.setColor(255, 0, 0);
            // First place gets its own heading text; other places use the second wording with the
            // same rank name.
            if (ranks[myIdx] == 1) {
               g.drawString(
                  "恭喜！赢得第"
                        + Main.rankNames[ranks[myIdx]]
                        + "名",
                  64,
                  18,
                  Graphics.TOP | Graphics.HCENTER);
            } else {
               g.drawString(
                  "你获得第"
                        + Main.rankNames[ranks[myIdx]]
                        + "名",
                  64,
                  18,
                  Graphics.TOP | Graphics.HCENTER);
            }
            // Zero and negative scores print without a sign; a score of 12 prints as +12.
            g.drawString(
               "得分:"
                     + (scores[myIdx] > 0 ? "+" : "")
                     + scores[myIdx],
               64,
               30,
               Graphics.TOP | Graphics.HCENTER);
            // Lists the other players in rank order, 18 px apart from y 45; a player whose rank
            // lies outside 1 to 4 is never listed, and two players with the same rank both appear.
            int yPos = 45;
            g.setColor(0, 0, 255);
            for (int rank = 1; rank <= 4; rank++) {
               for (int p = 0; p < 4; p++) {
                  if (ranks[p] == rank
                        && p != myIdx
                        && LevelData.playerTable != null) {
                     // The player table row for the current level gives in row[0] the key into
                     // itemInfo, whose fields used here are [1] for the name and [11] for the
                     // portrait frame index.
                     String[] row =
                           (String[])
                              LevelData.playerTable.getPlayerRow(
                                 Integer.parseInt(
                                    LevelData.levelIndex),
                                 p + 1);
                     if (row != null) {
                        String[] c =
                              (String[])
                                 LevelData.itemInfo.get(
                                    row[0]);
                        // Without profile data the first portrait frame is used.
                        if (c != null) {
                           ImageCache.drawFrame(
                              g,
                              11,
                              Integer.parseInt(c[11])
                                    + 1,
                              6,
                              yPos,
                              Graphics.TOP
                                 | Graphics.LEFT);
                        } else {
                           ImageCache.drawFrame(
                              g,
                              11,
                              1,
                              6,
                              yPos,
                              Graphics.TOP
                                 | Graphics.LEFT);
                        }
                        if (playerReady[p]) {
                           ImageCache.drawFrame(
                              g,
                              708,
                              -1,
                              11,
                              yPos + 10,
                              Graphics.TOP
                                 | Graphics.LEFT);
                        }
                        String nm = "\u65e0\u540d";
                        if (c != null) {
                           nm = c[1];
                           // Names over four characters are cut to four plus "..", so a
                           // six-character name keeps its first four.
                           if (nm.length() > 4)
                              nm =
                                 nm.substring(0, 4)
                                       + "..";
                        }
                        g.drawString(
                           "<"
                                 + rank
                                 + ">"
                                 + nm
                                 + (scores[p] > 0
                                       ? " +"
                                       : " ")
                                 + scores[p],
                           24,
                           yPos,
                           Graphics.TOP
                              | Graphics.LEFT);
                        yPos += 18;
                     }
                  }
               }
            }
         } else {
            // When GameBoard.timedOut is set, the result screen shows a single line at y 55
            // instead of the ranking.
            BaseCanvas.drawBackground(g, Main.screenWidth, Main.screenHeight);
            g.drawString(
               "\u8d85\u65f6\uff01\u4f60\u5931\u8d25\u4e86\uff01",
               64,
               40 + 15,
               Graphics.TOP | Graphics.HCENTER);
         }
      } else if (gameState == -2) {
         BaseCanvas.drawCenteredText(
               g,
               "..等待对方开始..",
               Main.screenWidth / 2,
               Main.screenHeight / 2);
      } else if (gameState == 0) {
         // Lobby list: each present player takes two text lines, 27 px in all (12 + 15), starting
         // at y 10.
         BaseCanvas.drawBackground(g, Main.screenWidth, Main.screenHeight);
         int yPos = 10;
         for (int p = 0; p < 4; p++) {
            String[] cd =
                  LevelData.playerTable != null
                        ? (String[])
                           LevelData.playerTable.getPlayerRow(
                              Integer.parseInt(
                                 LevelData.levelIndex),
                              p + 1)
                        : null;
            // A slot without a row is skipped without moving yPos, so the remaining entries close
            // up.
            if (cd == null) continue;
            String[] c = (String[]) LevelData.itemInfo.get(cd[0]);
            g.setColor(0, 0, 0);
            // A profile whose field [7] equals "5" draws its text in grey.
            if (c != null && c[7].equals("5")) g.setColor(128, 128, 128);
            if (c != null) {
               ImageCache.drawFrame(
                  g,
                  11,
                  Integer.parseInt(c[11]) + 1,
                  6,
                  yPos,
                  Graphics.TOP | Graphics.LEFT);
            } else {
               ImageCache.drawFrame(
                  g,
                  11,
                  1,
                  6,
                  yPos,
                  Graphics.TOP | Graphics.LEFT);
            }
            if (playerReady[p]) {
               ImageCache.drawFrame(
                  g,
                  708,
                  -1,
                  11,
                  yPos + 10,
                  Graphics.TOP | Graphics.LEFT);
            }
            g.drawString(
               c == null ? "未知" : c[1],
               24,
               yPos,
               Graphics.TOP | Graphics.LEFT);
            yPos += 12;
            g.drawString(
               (c == null ? "0" : c[2]) + "分",
               24,
               yPos,
               Graphics.TOP | Graphics.LEFT);
            // Field [2] is drawn with a points suffix and field [5] as a percentage; missing
            // profiles show 0.
            g.drawString(
               "胜率:"
                     + (c == null
                           ? "0"
                           : c[5] + "%"),
               65,
               yPos,
               Graphics.TOP | Graphics.LEFT);
            yPos += 12 + 3;
         }
      }

      // Earlier drawing narrows the clip, so it is widened to the full screen before the indicator
      // and frame.
      g.setClip(0, 0, Main.screenWidth, Main.screenHeight);
      // Pending events show an indicator in the bottom corner on every screen except play.
      if (LevelData.pendingEvents.size() > 0 && gameState != 1) {
         ImageCache.drawFrame(
            g,
            210,
            -1,
            Main.screenWidth - 21,
            Main.screenHeight - 3,
            Graphics.BOTTOM | Graphics.LEFT);
      }
      // Drawn last so mainApp's frame sits on top of everything.
      mainApp.drawFrame(128, 128, g);
   }

   /**
    * Pound opens the menu and star or soft key -6 opens help, even when LevelData.gameState is 6;
    * other keys go to handleKey only when it is not 6, and that case returns before the
    * synchronous repaint.
    */
   protected void keyPressed(int keyCode) {
      if (keyCode == KEY_POUND) {
         mainApp.showMenu();
      } else {
         if (keyCode == KEY_STAR || keyCode == -6) {
            mainApp.showHelp();
         } else if (LevelData.gameState == 6) {
            return;
         } else {
            handleKey(keyCode);
         }
      }
      repaint();
      serviceRepaints();
   }

   public GameCanvas() {
      // Stored in static fields, so constructing another canvas replaces the commands used by
      // rebuildMenu and commandAction.
      backCommand = new Command("返回", Command.BACK, 2);
      selectCommand = new Command("选定", Command.SCREEN, 1);
   }

   /**
    * Maps a menu row index to its action: 0 start, 1 user list, 2 chat, 3 leave; in
    * LevelData.gameState 6 there is no start row, so rows 0 to 2 map to actions 1 to 3.
    */
   public static final byte[] menuActions = new byte[4];

   public void rebuildMenu() {
      // Deleting index 0 count times empties the list whatever its length.
      int count = Main.menu.size();
      for (int i = 0; i < count; i++) {
         Main.menu.delete(0);
      }
      if (LevelData.gameState == 6) {
         Main.menu.insert(0, "用户列表", null);
         Main.menu.insert(1, "聊天", null);
         Main.menu.insert(2, "离开游戏", null);
         menuActions[0] = 1;
         menuActions[1] = 2;
         menuActions[2] = 3;
      } else {
         Main.menu.insert(0, "开始", null);
         Main.menu.insert(1, "用户列表", null);
         Main.menu.insert(2, "聊天", null);
         Main.menu.insert(3, "离开游戏", null);
         menuActions[0] = 0;
         menuActions[1] = 1;
         menuActions[2] = 2;
         menuActions[3] = 3;
      }
      // Each command is removed before being added so repeated rebuilds never show it twice.
      Main.menu.removeCommand(selectCommand);
      Main.menu.addCommand(selectCommand);
      Main.menu.removeCommand(backCommand);
      Main.menu.addCommand(backCommand);
   }

   public void onNotify(String message, boolean flag) {}

   public void commandAction(Command cmd, Displayable displayable) {
      if (cmd == List.SELECT_COMMAND
            || cmd == selectCommand) {
         // Selections act only while Main.screen is "gamemenu".
         if (Main.screen.equals("gamemenu")) {
            int sel = Main.menu.getSelectedIndex();
            // Leave is ignored while waiting (-1 or -2). Out of play or in LevelData.gameState 6
            // it leaves at once by queueing request 103 and stopping the loop; during a round it
            // opens a confirmation tagged "leavegame" instead.
            if (menuActions[sel] == 3
                  && !isWaiting()) {
               if (isOutOfPlay() || LevelData.gameState == 6) {
                  Main.instance.showAlert(
                     "..\u6b63\u5728\u9000\u51fa\u6e38\u620f..");
                  sendRequest(103, null);
                  stopLoop();
               } else {
                  mainApp.showConfirm(
                     "确认",
                     "游戏尚未结束将会被双倍扣分是否强行退出游戏",
                     "是",
                     "否",
                     "leavegame",
                     false,
                     10);
               }
            }
            // Start goes through only when canStartGame holds, otherwise a message explains the
            // wait; the dialog is closed either way.
            if (menuActions[sel] == 0) {
               if (canStartGame()) {
                  startGame();
               } else {
                  mainApp.showMessage(
                     "",
                     "等待游戏结束，现在不能开始！_1");
               }
               mainApp.closeDialog();
            }
            // Main.menuMode is set before opening the list or chat so Main knows which one is
            // showing.
            if (menuActions[sel] == 1) {
               Main.menuMode = 0;
               mainApp.openRanking();
            }
            if (menuActions[sel] == 2) {
               Main.menuMode = 1;
               mainApp.openChat();
               mainApp.refreshChat();
            }
         }
      }
      // Back clears redrawNeeded so the board is redrawn in full once the dialog closes.
      if (cmd == backCommand) {
         requestRedraw();
         mainApp.closeDialog();
      }
   }

   /**
    * Must run before the canvas is shown; clearing redrawNeeded makes the first paint draw
    * everything.
    */
   public void attach(Main app) {
      mainApp = app;
      redrawNeeded = false;
   }

   public void resetBoard() {
      // colorCount is set before GameBoard.reset runs. With 16, values 11 to 15 (16 - 5 and up)
      // are drawn from frame set 610 and 0 to 10 from frame set 621, in drawGrid, drawHand and the
      // tile paths.
      GameBoard.colorCount = 16;
      GameBoard.reset();
   }

   public void startThread() {
      // The guard keeps a second loop thread from starting while one is running.
      if (!running) {
         running = true;
         new Thread(this).start();
      }
   }

   public void stopLoop() {
      running = false;
   }

   public void requestInit() {
      // -1 shows the wait message until the server's state report (2010) moves it on through
      // setState.
      gameState = -1;
      LevelData.sendData(
         "gameinidata",
         null,
         null);
   }

   /**
    * The shared timer runs the task on its thread after 1 ms, so the caller returns at once.
    * handleEvent serialises these tasks under lock.
    */
   public void sendRequest(int code, Hashtable data) {
      timer.schedule(
         new RequestTask(
            this,
            RequestTask.eventId,
            code + "",
            data),
         1L);
   }

   /**
    * True when the level is inactive or the loop is not running; paint and handleMessage do
    * nothing then.
    */
   public boolean isStopped() {
      return !LevelData.active || !running;
   }

   /**
    * Acts on codes queued by sendRequest. Codes 50 and 106 are dropped unless gameState is 1.
    */
   public void handleEvent(
         int source,
         String type,
         Hashtable data) {
      if (source == RequestTask.eventId) {
         // The queued code travels as a string, so parseInt turns it back into the number given to
         // sendRequest.
         int code = Integer.parseInt(type);
         synchronized (GameCanvas.lock) {
            // Code 50 needs "s" in data, and 106 needs "p" and "i"; a missing key makes parseInt
            // throw.
            if (code == 50) {
               if (gameState == 1) {
                  sendScore(
                     Integer.parseInt(
                        (String) data.get("s")));
               }
            } else if (code == 101) {
               LevelData.startLevel();
            } else if (code == 102) {
               LevelData.endLevel();
               LevelData.sendData(
                  "gameenddata",
                  null,
                  null);
            } else if (code == 103) {
               LevelData.exitGame(true);
            } else if (code == 104) {
               LevelData.sendData(
                  "gameenddata",
                  null,
                  null);
            } else if (code == 105) {
               // 105 reports the own player number as packet 2023, the packet handleMessage reads
               // as a completion notice.
               LevelData.sendPacket(
                  "2023?p="
                     + LevelData.playerIndex
                     + "\n",
                  9999);
            } else if (code == 106) {
               if (gameState == 1) {
                  sendMove(
                     Integer.parseInt(
                        (String) data.get("p")),
                     Integer.parseInt(
                        (String) data.get("i")));
               }
            }
         }
      }
   }

   /**
    * Each pass lasts at least 50 ms. In play it steps GameBoard, repaints and advances the timer;
    * otherwise it forces a full repaint and sleeps 200 ms. Any exception is swallowed and the loop
    * goes on until the connection drops, requestStop or stopLoop.
    */
   public void run() {
      while (LevelData.connected && !stopped && running) {
         try {
            long startTime = System.currentTimeMillis();
            // LevelData.gameState 6 suspends play stepping even while gameState is 1.
            if (gameState == 1
                  && LevelData.gameState != 6) {
               GameBoard.update(this);
               repaint();
               serviceRepaints();
               if (GameBoard.timerRunning) {
                  // idleTime counts passes while the round timer runs; FIRE resets it after a
                  // successful connection, and drawTimer turns it into remaining seconds.
                  GameBoard.idleTime++;
                  // The pause countdown drops once every 20 frames, about a second. On reaching 0,
                  // a full repaint is forced so paint shows the tiles again.
                  if (GameBoard.pauseTimer > 0
                        && ++frameCount >= 20) {
                     frameCount = 0;
                     GameBoard.pauseTimer--;
                     if (GameBoard.pauseTimer <= 0) {
                        redrawNeeded = false;
                     }
                  }
               }
            } else {
               // Off the board every pass clears redrawNeeded, so the whole current screen is
               // repainted.
               redrawNeeded = false;
               repaint();
               serviceRepaints();
               System.gc();
               try {
                  Thread.sleep(200L);
               } catch (Exception e) {}
            }
            System.gc();
            long elapsed =
               System.currentTimeMillis()
                     - startTime;
            // Sleeps only the rest of the 50 ms: a pass taking 20 ms sleeps 30 ms, and one over 50
            // ms does not sleep.
            if (50L - elapsed > 0L) {
               Thread.sleep(50L - elapsed);
            }
         } catch (Exception e) {}
      }
   }

   /**
    * Builds packet 2022 with item i and target p and sends nothing while the level is inactive;
    * the echoed 2022 in handleMessage starts the item animation on the target.
    */
   public void sendMove(int position, int item) {
      if (!LevelData.active) return;
      LevelData.sendPacket(
         "2022?i="
            + item
            + "&p="
            + position
            + "\n",
         9999);
   }

   /**
    * Sends packet 2002 with n and the own player number; the 2002 that handleMessage receives
    * stores n in tilesLeft[p - 1], so the value shown for a player is this n.
    */
   public void sendScore(int score) {
      if (!LevelData.active) return;
      LevelData.sendPacket(
         "2002?n="
            + score
            + "&p="
            + LevelData.playerIndex
            + "\n",
         9999);
   }

   public void handleMessage(int code, String params) {
      // Packets are dropped while isStopped holds.
      if (isStopped()) return;
      if (code == 2002) {
         String n = ParamParser.getParam(params, "n");
         String p = ParamParser.getParam(params, "p");
         if (n != null && p != null) {
            // p is one-based, so n=40 with p=3 sets tilesLeft[2] to 40.
            tilesLeft[Integer.parseInt(p) - 1] = Integer.parseInt(n);
            dataChanged = true;
         }
         redrawNeeded = false;
         repaint();
         serviceRepaints();
      } else if (code == 2006) {
         for (int r = 0; r < 4; r++) {
            playerReady[r] = false;
            GameBoard.levelCompleted[r] = false;
         }
         GameBoard.timedOut = false;
         Vector result =
            ParamParser.parseList(
               params,
               new String[]{"w", "s"});
         for (int r = 0; r < result.size(); r++) {
            String[] row = (String[]) result.elementAt(r);
            if (row != null) {
               ranks[r] = Integer.parseInt(row[0]);
               scores[r] = Integer.parseInt(row[1]);
               // Only a first place adds to that player's win count.
               if (ranks[r] == 1) {
                  winCounts[r]++;
               }
            }
         }
         dataChanged = true;
         gameState = 3;
         sendRequest(104, null);
         repaint();
         serviceRepaints();
      } else if (code == 2021) {
         String p = ParamParser.getParam(params, "p");
         if (p != null && !p.equals("")) {
            int pl = Integer.parseInt(p);
            // p is one-based, so p=2 marks playerReady[1].
            playerReady[pl - 1] = true;
            if (pl == Integer.parseInt(LevelData.playerIndex)) {}
         }
         requestRedraw();
      } else if (code == 2022) {
         String i = ParamParser.getParam(params, "i");
         String p = ParamParser.getParam(params, "p");
         // Byte.parseByte throws on a missing or non-numeric i; when p names this player, mode 1
         // runs the item animation, which ends in drawStateEffects calling handleCommand with this
         // cellState.
         GameBoard.cellState = Byte.parseByte(i);
         if (p != null && p.equals(LevelData.playerIndex)) {
            GameBoard.running = true;
            GameBoard.mode = 1;
         }
      } else if (code == 2010) {
         String st = ParamParser.getParam(params, "s");
         // An empty or missing state falls back to "0", the lobby; w1 to w4 must all be present or
         // parseInt throws.
         if (st == null || st.equals("")) st = "0";
         setState(st);
         winCounts[0] =
            Integer.parseInt(
               ParamParser.getParam(params, "w1"));
         winCounts[1] =
            Integer.parseInt(
               ParamParser.getParam(params, "w2"));
         winCounts[2] =
            Integer.parseInt(
               ParamParser.getParam(params, "w3"));
         winCounts[3] =
            Integer.parseInt(
               ParamParser.getParam(params, "w4"));
         dataChanged = true;
      } else if (code == 2023) {
         String p = ParamParser.getParam(params, "p");
         String o = ParamParser.getParam(params, "o");
         if (p != null) {
            // p marks that player's level as completed, which drawPlayers shows when the player is
            // not marked ready.
            GameBoard.levelCompleted[Integer.parseInt(p) - 1] = true;
         }
         // o equal to "1" ends the level here: levelDone is set, request 102 queued and the round
         // timer stopped.
         if (o != null && o.equals("1")) {
            GameBoard.levelDone = true;
            sendRequest(102, null);
            GameBoard.timerRunning = false;
         }
         redrawNeeded = false;
         repaint();
         serviceRepaints();
      }
   }

   /**
    * Only clears the flag; the full redraw happens on the next paint.
    */
   public void requestRedraw() {
      redrawNeeded = false;
   }

   public void beginGame() {
      // Blocks canStartGame until endRound clears the flag.
      gameEnded = true;
      resetBoard();
      requestInit();
   }

   public void endRound(int result) {
      redrawNeeded = false;
      gameEnded = false;
      repaint();
   }

   public boolean isWaiting() {
      // Leave is ignored from the menu while this holds.
      return gameState == -1 || gameState == -2;
   }

   public boolean canStartGame() {
      // Starting is possible only from the lobby or result screen, when no round is pending and
      // the last round did not time out.
      return (gameState == 0 || gameState == 3)
            && !gameEnded
            && !GameBoard.timedOut;
   }

   public boolean isOutOfPlay() {
      // When true, leaving needs no confirmation.
      return gameState == 0
            || gameState == 3
            || gameState == -2
            || gameEnded;
   }

   public void startGame() {
      // The request runs later on the timer thread, but -2 is set at once so the waiting text
      // shows on the next paint.
      sendRequest(101, null);
      gameState = -2;
      redrawNeeded = false;
      repaint();
   }

   public void onPause() {}

   public void onDestroy() {}

   public void reset() {
      resetBoard();
      requestInit();
      redrawNeeded = false;
      repaint();
      serviceRepaints();
   }

   public void startMatch() {
      GameBoard.timedOut = false;
      // Ignored while waiting for init data (-1), playing (1) or in state 2. Otherwise per-player
      // flags are cleared, the board reset and gameState set to 1, which makes run start stepping
      // GameBoard.
      if (gameState != -1 && gameState != 1 && gameState != 2) {
         resetBoard();
         for (int r = 0; r < 4; r++) {
            playerReady[r] = false;
            GameBoard.levelCompleted[r] = false;
         }
         gameState = 1;
         redrawNeeded = false;
         GameBoard.startCompletion();
         repaint();
         serviceRepaints();
      }
   }

   public void requestStop() {
      // Only stops the loop; running stays true, so startThread will not start another thread.
      stopped = true;
   }

   protected void hideNotify() {}

   protected void showNotify() {
      // After the canvas becomes visible again everything is redrawn in full.
      requestRedraw();
      repaint();
      serviceRepaints();
   }

   /**
    * Splits num into digits least significant first, then draws the most significant first, 7 px
    * each, centred in fieldWidth. For 24 in width 20 at x 108, digit 2 lands at 108 + 3 = 111 and
    * digit 4 at 118. A negative num leaves n at -1, so nothing is drawn.
    */
   private void drawNumber(
         Graphics g,
         int num,
         int x,
         int y,
         int fieldWidth,
         boolean centered) {
      byte[] digits = new byte[3];
      int n = -1;
      // Zero skips the loop, so it is stored as a single 0 digit.
      if (num != 0) {
         while (num > 0) {
            n++;
            if (num >= 10) {
               digits[n] =
                     (byte)
                        (num
                              - num / 10 * 10);
            } else {
               digits[n] = (byte) num;
            }
            num = (byte) (num / 10);
         }
      } else {
         n = 0;
         digits[0] = 0;
      }
      // digits are stored least significant first and drawn centred within the given width
      for (int i = n; i >= 0; i--) {
         int tx =
               (fieldWidth - (n + 1) * 7) / 2
                     + x
                     + (n - i) * 7;
         // A digit d uses frame d + 1 of set 612.
         ImageCache.drawFrame(
            g,
            612,
            digits[i] + 1,
            tx,
            y,
            0);
      }
      // Restores the full clip that callers may have narrowed.
      g.setClip(0, 0, 128, 128);
   }

   private void drawTimer(Graphics g) {
      // The clip limits drawing to the 20 by 20 timer corner at 108, 108.
      g.setClip(108, 108, 20, 20);
      ImageCache.drawFrame(
         g,
         616,
         -1,
         0,
         108,
         0);
      // Counts down from 30 as GameBoard.idleTime climbs to 600; elapsed 120 shows 30 - 6 = 24. run
      // advances elapsed once per pass, and each pass lasts at least 50 ms, so 600 ticks take at
      // least 30 seconds.
      int timerVal = 30 - GameBoard.idleTime * 30 / 600;
      // Once idleTime passes 600 the value goes negative and drawNumber draws nothing; idleTime
      // 620 gives 30 - 31 = -1.
      if (timerVal >= 30) timerVal = 30;
      drawNumber(
         g,
         timerVal,
         108,
         108 + 3,
         20,
         false);
      g.setClip(0, 0, 128, 128);
   }

   public void handleKey(int keyCode) {
      // Input is ignored while an item effect or the pause countdown is running.
      if (GameBoard.running || GameBoard.pauseTimer > 0) return;
      // Key 1 toggles between board and item bar and still falls through to the game action check;
      // in target mode it has no effect.
      if (keyCode == KEY_NUM1) {
         if (inputMode == 0) inputMode = 1;
         else if (inputMode == 1) inputMode = 0;
         redrawNeeded = false;
      }
      int ga = getGameAction(keyCode);
      switch (ga) {
         case UP:
            // Directions wrap around the 8 by 8 grid: UP from row 0 goes to row 7 and RIGHT from
            // column 7 to column 0.
            if (inputMode == 0) {
               GameBoard.cursorY--;
               if (GameBoard.cursorY < 0)
                  GameBoard.cursorY = 8 - 1;
            } else if (inputMode == 2) {
               // In target mode UP and DOWN cycle opponents through nextOtherPlayer, the boolean
               // giving the direction.
               selectedCard =
                     (byte)
                        GameBoard.nextOtherPlayer(
                           selectedCard,
                           false);
            }
            break;
         case LEFT:
            if (inputMode == 0) {
               GameBoard.cursorX--;
               if (GameBoard.cursorX < 0)
                  GameBoard.cursorX = 8 - 1;
            } else if (inputMode == 1) {
               // Item slots 0 to 4 wrap the same way.
               if (GameBoard.selectedSlot == 0)
                  GameBoard.selectedSlot =
                        5 - 1;
               else GameBoard.selectedSlot--;
            }
            break;
         case RIGHT:
            if (inputMode == 0) {
               GameBoard.cursorX++;
               if (GameBoard.cursorX >= 8)
                  GameBoard.cursorX = 0;
            } else if (inputMode == 1) {
               if (GameBoard.selectedSlot == 5 - 1)
                  GameBoard.selectedSlot = 0;
               else GameBoard.selectedSlot++;
            }
            break;
         case DOWN:
            if (inputMode == 0) {
               GameBoard.cursorY++;
               if (GameBoard.cursorY >= 8)
                  GameBoard.cursorY = 0;
            } else if (inputMode == 2) {
               selectedCard =
                     (byte)
                        GameBoard.nextOtherPlayer(
                           selectedCard,
                           true);
            }
            break;
         case FIRE:
            if (inputMode == 0) {
               // A second pick that connects resets idleTime, so the timer shows 30 again, and
               // starts the removal animation.
               if (GameBoard.selectCell()
                     && GameBoard.tryConnect()) {
                  GameBoard.idleTime = 0;
                  GameBoard.startPlaying();
               }
               redrawNeeded = false;
            } else if (inputMode == 1) {
               // An empty slot (kind -1) just returns to board mode.
               if (GameBoard.pendingCells[GameBoard.selectedSlot][0]
                     == -1) {
                  inputMode = 0;
                  redrawNeeded = false;
               } else if (
                  GameBoard.pendingCells[GameBoard.selectedSlot][0] == 0
                        || GameBoard.pendingCells[GameBoard.selectedSlot][0]
                              == 1
                        || GameBoard.pendingCells[GameBoard.selectedSlot][0]
                              == 3) {
                  // Kinds 0, 1 and 3 act on the own board: one use is taken from the slot's count
                  // and the mode 1 animation starts, which applies the item when it ends.
                  GameBoard.cellState =
                        GameBoard.pendingCells[GameBoard.selectedSlot][0];
                  GameBoard.pendingCells[GameBoard.selectedSlot][1]--;
                  GameBoard.running = true;
                  GameBoard.mode = 1;
                  GameBoard.removePendingCell();
                  inputMode = 0;
               } else {
                  // items aimed at an opponent need a target first
                  selectedCard =
                        (byte)
                           GameBoard.nextOtherPlayer(
                              5 - 1,
                              true);
                  inputMode = 2;
               }
            } else if (inputMode == 2) {
               GameBoard.cellState =
                     GameBoard.pendingCells[GameBoard.selectedSlot][0];
               GameBoard.pendingCells[GameBoard.selectedSlot][1]--;
               GameBoard.running = true;
               // Phase 2 only animates here. The effect is sent as request 106 with target p and
               // item i, and handleEvent forwards it only while gameState is 1.
               GameBoard.mode = 2;
               GameBoard.removePendingCell();
               inputMode = 0;
               Hashtable data = new Hashtable();
               data.put("p", selectedCard + "");
               data.put(
                  "i",
                  GameBoard.cellState + "");
               sendRequest(106, data);
               redrawNeeded = false;
            }
            break;
      }
   }

   // redraws one anti-diagonal of the board: 0-7 start on the top edge, 8 and up on the right edge
   private void drawHand(Graphics g, byte dir) {
      if (dir < 8) {
         byte row = dir;
         byte col = 0;
         while (true) {
            if (row < 0) break;
            if (GameBoard.board[col][row] == -1) {
               row--;
               col++;
               continue;
            }
            if (GameBoard
                  .board[col][row]
                  >= GameBoard.colorCount - 5) {
               ImageCache.drawFrame(
                  g,
                  610,
                  GameBoard.board[col][row]
                        - (GameBoard.colorCount - 5)
                        + 1,
                  4 + row * 13,
                  4 + col * 13,
                  0);
            } else {
               ImageCache.drawFrame(
                  g,
                  621,
                  GameBoard.board[col][row]
                        + 1,
                  4 + row * 13,
                  4 + col * 13,
                  0);
            }
            row--;
            col++;
         }
      } else {
         byte col =
               (byte)
                  (dir
                        - (8 - 1));
         byte row = 7;
         while (true) {
            if (col > 7) break;
            if (GameBoard.board[col][row] == -1) {
               row--;
               col++;
               continue;
            }
            if (GameBoard
                  .board[col][row]
                  >= GameBoard.colorCount - 5) {
               ImageCache.drawFrame(
                  g,
                  610,
                  GameBoard.board[col][row]
                        - (GameBoard.colorCount - 5)
                        + 1,
                  4 + row * 13,
                  4 + col * 13,
                  0);
            } else {
               ImageCache.drawFrame(
                  g,
                  621,
                  GameBoard.board[col][row]
                        + 1,
                  4 + row * 13,
                  4 + col * 13,
                  0);
            }
            row--;
            col++;
         }
      }
      g.setClip(0, 0, 128, 128);
   }

   private void drawPlayerCards(Graphics g) {
      // Each slot with a count above 0 shows its item icon at x 34 + 15 per slot, y 112, with the
      // count digit 10 px right and 5 px down; slot 2 sits at x 64.
      for (int s = 0; s < 5; s++) {
         if (GameBoard.pendingCells[s][1] > 0) {
            ImageCache.drawFrame(
               g,
               610,
               GameBoard.pendingCells[s][0] + 1,
               34 + s * 15,
               112,
               0);
            ImageCache.drawFrame(
               g,
               619,
               GameBoard.pendingCells[s][1] + 1,
               34 + s * 15 + 10,
               112 + 5,
               0);
         }
      }
   }

   public void drawBoard(Graphics g) {
      // Repaints the grid under the two 20 by 20 marker boxes left by drawMarkers before redrawing
      // the background frames.
      if (cursorMoved) {
         g.setClip(oldX, oldY, 20, 20);
         drawGrid(g, oldX, oldY, 20, 20);
         g.setClip(newX, newY, 20, 20);
         drawGrid(g, newX, newY, 20, 20);
         drawBackground(g);
         cursorMoved = false;
      }
      if (fullRedraw) {
         drawBackground(g);
         fullRedraw = false;
      }
      // The cursor and pause count are skipped during the deal; a pause draws its count in a
      // cleared square at 34, 34 instead of the cursor.
      if (!GameBoard.running || GameBoard.mode != 4) {
         if (GameBoard.pauseTimer > 0) {
            g.setColor(69, 206, 252);
            g.fillRect(34, 34, 30, 30);
            drawNumber(
               g,
               GameBoard.pauseTimer,
               50,
               50,
               20,
               false);
         } else if (inputMode == 0) {
            drawCursor(g);
         }
      }
      drawPlayerCards(g);
      // Item and connection animations advance only while GameBoard.running is true.
      if (GameBoard.running) drawStateEffects(g);
      if (inputMode == 1) {
         drawSelectionPanel(g);
      }
      drawTimer(g);
      // Called last so the target list covers the board whenever it is open.
      drawTargetMenu(g);
   }

   /**
    * The own player sits at the bottom left with GameBoard.remainingCells; opponents stack down
    * the right column 31 px apart from y 9 with their tilesLeft. The ready marker takes precedence
    * over the completion marker.
    */
   private void drawPlayers(Graphics g) {
      int rowPos = 0;
      for (int i = 0; i < 4; i++) {
         String[] cd =
               (String[])
                  LevelData.playerTable.getPlayerRow(
                     Integer.parseInt(
                        LevelData.levelIndex),
                     i + 1);
         if (cd != null) {
            String[] c = (String[]) LevelData.itemInfo.get(cd[0]);
            if (c != null) {
               if (i
                     == Integer.parseInt(
                           LevelData.playerIndex)
                           - 1) {
                  ImageCache.drawFrame(
                     g,
                     11,
                     Integer.parseInt(c[11])
                           + 1,
                     3,
                     110,
                     Graphics.TOP | Graphics.LEFT);
                  drawNumber(
                     g,
                     GameBoard.remainingCells,
                     16 + 3,
                     110 + 4,
                     15,
                     true);
                  if (playerReady[i]) {
                     ImageCache.drawFrame(
                        g,
                        708,
                        -1,
                        3 + 2,
                        110 + 5,
                        Graphics.TOP | Graphics.LEFT);
                  } else if (GameBoard.levelCompleted[i]) {
                     ImageCache.drawFrame(
                        g,
                        618,
                        -1,
                        3 + 1,
                        110 + 4,
                        Graphics.TOP | Graphics.LEFT);
                  }
               } else {
                  ImageCache.drawFrame(
                     g,
                     11,
                     Integer.parseInt(c[11])
                           + 1,
                     90 + 20,
                     9 + rowPos * 31,
                     Graphics.TOP | Graphics.LEFT);
                  drawNumber(
                     g,
                     tilesLeft[i],
                     90 + 21,
                     9 + 17 + rowPos * 31,
                     15,
                     true);
                  if (playerReady[i]) {
                     ImageCache.drawFrame(
                        g,
                        708,
                        -1,
                        90 + 25,
                        9 + rowPos * 31 + 5,
                        Graphics.TOP | Graphics.LEFT);
                  } else if (GameBoard.levelCompleted[i]) {
                     ImageCache.drawFrame(
                        g,
                        618,
                        -1,
                        90 + 24,
                        9 + rowPos * 31 + 4,
                        Graphics.TOP | Graphics.LEFT);
                  }
                  rowPos++;
               }
            }
         }
      }
   }

   private void drawTargetMenu(Graphics g) {
      // Lists each opponent with profile data 25 px apart from y 28, with a red two-pixel box
      // around the chosen one.
      if (inputMode == 2) {
         BaseCanvas.drawBackground(g, Main.screenWidth, Main.screenHeight);
         g.drawString(
            "\u7ed9\u8c01\u4f7f\u7528",
            10 + 4,
            40 + 15,
            Graphics.TOP | Graphics.LEFT);
         int rowPos = 0;
         for (int i = 0; i < 4; i++) {
            String[] cd =
                  (String[])
                     LevelData.playerTable.getPlayerRow(
                        Integer.parseInt(
                           LevelData.levelIndex),
                        i + 1);
            if (cd == null) continue;
            String[] c = (String[]) LevelData.itemInfo.get(cd[0]);
            if (c == null
                  || i
                        == Integer.parseInt(
                              LevelData.playerIndex)
                              - 1)
               continue;
            drawNumber(
               g,
               tilesLeft[i],
               76 + 4,
               28 + rowPos * 25,
               15,
               true);
            ImageCache.drawFrame(
               g,
               11,
               Integer.parseInt(c[11]) + 1,
               52 + 4,
               (28 - 2) + rowPos * 25,
               Graphics.TOP | Graphics.LEFT);
            // selectedCard is one-based, hence the minus 1.
            if (i == selectedCard - 1) {
               g.setColor(255, 0, 0);
               drawFrame(
                  50 + 4,
                  28 - 4 + rowPos * 25,
                  20,
                  20,
                  1,
                  g);
            }
            rowPos++;
         }
      }
   }

   /**
    * Draws the four fixed border pieces and then the player column, so calling it also refreshes
    * the counts beside each player.
    */
   private void drawBackground(Graphics g) {
      ImageCache.drawFrame(
         g,
         614,
         -1,
         4,
         0,
         0);
      ImageCache.drawFrame(
         g,
         615,
         -1,
         0,
         0,
         0);
      ImageCache.drawFrame(
         g,
         616,
         -1,
         0,
         108,
         0);
      ImageCache.drawFrame(
         g,
         617,
         -1,
         108,
         0,
         0);
      drawPlayers(g);
   }

   /**
    * Fills the area with board colour and redraws the tiles it touches. For x 30, w 20: startCol
    * (30 - 4) / 13 = 2, endX 46, 46 % 13 = 7, so endCol (46 + 13) / 13 = 4 and columns 2 and 3 are
    * drawn. Ends are capped at 8.
    */
   private void drawGrid(
         Graphics g,
         int x,
         int y,
         int w,
         int h) {
      g.setColor(69, 206, 252);
      // The fill start is clamped to 4 so it never paints over the border.
      g.fillRect(x < 4 ? 4 : x, y < 4 ? 4 : y, w, h);
      int startCol = (x - 4) / 13;
      int startRow = (y - 4) / 13;
      int endX = x + w - 4;
      int endCol =
            endX % 13 == 0
                  ? endX / 13
                  : (endX + 13) / 13;
      if (endCol > 8) endCol = 8;
      int endY = y + h - 4;
      int endRow =
            endY % 13 == 0
                  ? endY / 13
                  : (endY + 13) / 13;
      if (endRow > 8) endRow = 8;
      for (int r = startRow; r < endRow; r++) {
         for (int c = startCol; c < endCol; c++) {
            // This grid reads board as [row][col]; empty cells (-1) keep the plain fill.
            if (GameBoard.board[r][c] == -1) continue;
            int px = 4 + c * 13;
            int py = 4 + r * 13;
            if (GameBoard
                  .board[r][c]
                  >= GameBoard.colorCount - 5) {
               ImageCache.drawFrame(
                  g,
                  610,
                  GameBoard.board[r][c]
                        - (GameBoard.colorCount - 5)
                        + 1,
                  px,
                  py,
                  0);
            } else {
               ImageCache.drawFrame(
                  g,
                  621,
                  GameBoard.board[r][c]
                        + 1,
                  px,
                  py,
                  0);
            }
         }
      }
      g.setClip(0, 0, 128, 128);
   }

   private void drawStateEffects(Graphics g) {
      switch (GameBoard.mode) {
         // Mode 0 animates a removed pair through moveCount steps; step 4 erases the path and ends
         // it. Then a finished board (percentDone 100 or more) ends the level by setting -1,
         // queueing 102 and stopping the timer, while a board with no moves is regenerated.
         case 0:
            {
               cursorMoved = true;
               drawMarkers(g);
               drawPath(g);
               if (GameBoard.moveCount == 4) {
                  GameBoard.moveCount = 0;
                  GameBoard.stopRunning();
                  GameBoard.bonusCounter = 0;
                  if (GameBoard.percentDone >= 100) {
                     GameBoard.levelDone = true;
                     gameState = -1;
                     sendRequest(
                        102,
                        null);
                     GameBoard.timerRunning = false;
                  } else if (!GameBoard.hasMoves()) {
                     GameBoard.generateBoard();
                  }
                  // Clears all four path points back to -1 so drawPath starts empty.
                  byte col = 0;
                  while (true) {
                     if (col >= 4) break;
                     byte pos = 0;
                     while (true) {
                        if (pos >= 2) break;
                        GameBoard.solutionPath[col][pos] =
                              -1;
                        pos++;
                     }
                     col++;
                  }
               }
            }
            break;
         case 1:
            // Mode 1 shows the item box for six frames (hintPhase 0 to 5), then applies the item
            // through handleCommand and forces a full repaint.
            if (GameBoard.hintPhase <= 5) {
               drawItemTooltip(g, 1);
               GameBoard.hintPhase++;
            } else {
               GameBoard.moveCount = 0;
               GameBoard.stopRunning();
               GameBoard.hintPhase = 0;
               GameBoard.handleCommand(GameBoard.cellState);
               redrawNeeded = false;
               repaint();
               serviceRepaints();
            }
            break;
         case 2:
            // Mode 2 plays the same six frames but applies nothing here, as the effect was sent to
            // the opponent.
            if (GameBoard.hintPhase <= 5) {
               drawItemTooltip(g, 2);
               GameBoard.hintPhase++;
            } else {
               GameBoard.moveCount = 0;
               GameBoard.stopRunning();
               GameBoard.hintPhase = 0;
            }
            break;
         case 4:
            drawHand(g, GameBoard.pulseCount);
            break;
      }
   }

   private void drawSelectionPanel(Graphics g) {
      redrawNeeded = false;
      // A red box marks the selected slot at x 32 + 15 per slot, followed by a name box; an empty
      // slot (-1) shows no name.
      if (GameBoard.selectedSlot != -1) {
         g.setColor(255, 0, 0);
         g.drawRoundRect(
            28 + 4 + GameBoard.selectedSlot * 15,
            110,
            15,
            15,
            3,
            3);
         g.setColor(0, 0, 0);
         g.fillRect(15 + 14, 85 + 2, 54, 19);
         g.setColor(255, 255, 255);
         // Draws a box over the bar with the item name of the highlighted slot.
         g.fillRect(15 + 15, 85 + 3, 52, 17);
         g.setColor(0, 0, 0);
         byte kind =
               GameBoard.pendingCells[GameBoard.selectedSlot][0];
         if (kind != -1)
            g.drawString(
               itemNames[kind],
               48 + 8,
               85 + 6,
               Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * The item icon moves each hintPhase: anim 1 starts at 115, 6 and steps 10 left and 4 down,
    * reaching 65, 26 at phase 5; anim 2 steps 12 and 10, reaching 55, 56.
    */
   private void drawItemTooltip(
         Graphics g,
         int anim) {
      redrawNeeded = false;
      g.setClip(0, 0, 128, 128);
      g.setColor(0, 0, 0);
      g.fillRect(15 + 4, 85 + 5, 76, 17);
      g.setColor(255, 255, 255);
      g.fillRect(15 + 5, 85 + 6, 74, 15);
      g.setColor(0, 0, 0);
      if (GameBoard.cellState != -1) {
         g.drawString(
            "道具["
               + itemNames[GameBoard.cellState]
               + "]",
            40 + 16,
            85 + 6,
            Graphics.TOP | Graphics.HCENTER);
      }
      if (anim == 1) {
         ImageCache.drawFrame(
            g,
            610,
            GameBoard.cellState + 1,
            115 - 10 * GameBoard.hintPhase,
            6 + 4 * GameBoard.hintPhase,
            0);
      } else if (anim == 2) {
         ImageCache.drawFrame(
            g,
            610,
            GameBoard.cellState + 1,
            115 - 12 * GameBoard.hintPhase,
            6 + 10 * GameBoard.hintPhase,
            0);
      }
   }

   private void drawMarkers(Graphics g) {
      int idx = GameBoard.moveCount;
      int col = GameBoard.resultX1;
      int row = GameBoard.resultY1;
      // Each end point is drawn only inside the 8 by 8 grid, using frame moveCount + 1 of set 605,
      // and its pixel position is kept for erasing.
      if (col >= 0 && col <= 7 && row >= 0 && row <= 7) {
         ImageCache.drawFrame(
            g,
            605,
            idx + 1,
            col * 13,
            row * 13,
            0);
         oldX = col * 13;
         oldY = row * 13;
      }
      col = GameBoard.resultX2;
      row = GameBoard.resultY2;
      if (col >= 0 && col <= 7 && row >= 0 && row <= 7) {
         ImageCache.drawFrame(
            g,
            605,
            idx + 1,
            col * 13,
            row * 13,
            0);
         newX = col * 13;
         newY = row * 13;
      }
   }

   // path[0] and path[1] are the end points, path[2] and path[3] optional corners (-1 when unused)
   private void drawPath(Graphics g) {
      byte x1 = GameBoard.solutionPath[0][0];
      byte y1 = GameBoard.solutionPath[0][1];
      byte x2 = GameBoard.solutionPath[1][0];
      byte y2 = GameBoard.solutionPath[1][1];
      if (GameBoard.solutionPath[2][0] == -1 && GameBoard.solutionPath[2][1] == -1) {
         drawSegment(g, x1, y1, x2, y2);
      } else if (
         GameBoard.solutionPath[3][0] == -1 && GameBoard.solutionPath[3][1] == -1) {
         byte cornerX = GameBoard.solutionPath[2][0];
         byte cornerY = GameBoard.solutionPath[2][1];
         drawSegment(g, x1, y1, cornerX, cornerY);
         drawSegment(g, cornerX, cornerY, x2, y2);
      } else {
         x1 = GameBoard.solutionPath[2][0];
         y1 = GameBoard.solutionPath[2][1];
         x2 = GameBoard.solutionPath[3][0];
         y2 = GameBoard.solutionPath[3][1];
         drawSegment(
            g,
            GameBoard.solutionPath[0][0],
            GameBoard.solutionPath[0][1],
            x1,
            y1);
         drawSegment(g, x1, y1, x2, y2);
         drawSegment(
            g,
            x2,
            y2,
            GameBoard.solutionPath[1][0],
            GameBoard.solutionPath[1][1]);
      }
   }

   /**
    * Draws a 2 px line between cell centres (4 + 13 × cell + 5); a coordinate of -1 lies outside
    * the grid and gets 6 more, so x -1 maps to pixel 2. Only horizontal or vertical pairs draw; at
    * step 4 the clip is narrowed and the board colour wipes the line.
    */
   private void drawSegment(
         Graphics g,
         int x1,
         int y1,
         int x2,
         int y2) {
      g.setColor(
         colorTable[GameBoard.moveCount][0],
         colorTable[GameBoard.moveCount][1],
         colorTable[GameBoard.moveCount][2]);
      int px1 = 4 + x1 * 13 + 5 + (x1 == -1 ? 6 : 0);
      int px2 = 4 + x2 * 13 + 5 + (x2 == -1 ? 6 : 0);
      int py1 = 4 + y1 * 13 + 5 + (y1 == -1 ? 6 : 0);
      int py2 = 4 + y2 * 13 + 5 + (y2 == -1 ? 6 : 0);
      if (y1 == y2) {
         if (x1 > x2) {
            if (GameBoard.moveCount == 4) {
               g.setColor(69, 206, 252);
               g.setClip(
                  px2,
                  py2,
                  px1 - px2 + 2,
                  2);
               g.fillRect(
                  px2,
                  py2,
                  px1 - px2 + 2,
                  2);
            } else {
               g.fillRect(
                  px2,
                  py2,
                  px1 - px2 + 2,
                  2);
            }
         } else {
            if (GameBoard.moveCount == 4) {
               g.setColor(69, 206, 252);
               g.setClip(
                  px1,
                  py1,
                  px2 - px1 + 2,
                  2);
               g.fillRect(
                  px1,
                  py1,
                  px2 - px1 + 2,
                  2);
            } else {
               g.fillRect(
                  px1,
                  py1,
                  px2 - px1 + 2,
                  2);
            }
         }
      } else if (x1 == x2) {
         if (y1 > y2) {
            if (GameBoard.moveCount == 4) {
               g.setColor(69, 206, 252);
               g.setClip(
                  px2,
                  py2,
                  2,
                  py1 - py2);
               g.fillRect(
                  px2,
                  py2,
                  2,
                  py1 - py2);
            } else {
               g.fillRect(
                  px2,
                  py2,
                  2,
                  py1 - py2);
            }
         } else {
            if (GameBoard.moveCount == 4) {
               g.setColor(69, 206, 252);
               g.setClip(
                  px1,
                  py1,
                  2,
                  py2 - py1);
               g.fillRect(
                  px1,
                  py1,
                  2,
                  py2 - py1);
            } else {
               g.fillRect(
                  px1,
                  py1,
                  2,
                  py2 - py1);
            }
         }
      }
   }

   /**
    * Two nested rectangles make a two-pixel border; style 0 draws it dotted and the stroke is set
    * back to solid after.
    */
   private void drawFrame(
         int x,
         int y,
         int w,
         int h,
         int style,
         Graphics g) {
      if (style == 0) g.setStrokeStyle(Graphics.DOTTED);
      g.drawRect(x, y, w - 1, h - 1);
      g.drawRect(x + 1, y + 1, w - 3, h - 3);
      g.setStrokeStyle(Graphics.SOLID);
   }

   /**
    * A picked first cell gets its area redrawn and a blinking frame, and fullRedraw is set. Then
    * the grid is redrawn under the previous cursor box at cursorX, cursorY before the yellow box
    * goes on the current cell, whose position is stored for the next call.
    */
   private void drawCursor(Graphics g) {
      if (GameBoard.firstX != -1
            && GameBoard.firstY != -1) {
         fullRedraw = true;
         g.setClip(
            GameBoard.firstX * 13 + 2,
            GameBoard.firstY * 13 + 1,
            17,
            17);
         drawGrid(
            g,
            GameBoard.firstX * 13 + 2,
            GameBoard.firstY * 13 + 1,
            17,
            17);
         ImageCache.drawFrame(
            g,
            603,
            GameBoard.blinkPhase + 1,
            GameBoard.firstX * 13 + 2,
            GameBoard.firstY * 13 + 1,
            0);
      }
      int tx = GameBoard.cursorX * 13;
      int ty = GameBoard.cursorY * 13;
      g.setClip(cursorX, cursorY, 13, 13);
      drawGrid(g, cursorX, cursorY, 13, 13);
      g.setColor(255, 255, 0);
      drawFrame(tx + 4, ty + 4, 13, 13, 1, g);
      cursorX = tx + 4;
      cursorY = ty + 4;
   }
}
