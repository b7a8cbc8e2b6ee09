package main;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.ImageCache;
import unnamed.LevelData;
import unnamed.MatchCanvas;

/**
 * The MIDlet. It loads the art, joins the table of the server that the app property
 * Game-Server names ({@code host:port}) under the name in Player-Name, and shows the match
 * screen. It also holds the dialogs and lists that the match screen opens.
 */
public class Main extends MIDlet implements CommandListener {

    public static Main instance;

    public static Display display;

    public static int screenWidth;

    public static int screenHeight;

    /** Rank names, indexed by rank 1..4 */
    public static final String[] rankNames = {"", "一", "二", "三", "四"};

    /** The list the match screen opened last: 0 the players, 1 the chat */
    public static int menuMode = 0;

    /** The game menu that # opens */
    public static List menu;

    /** What is shown: "game", "gamemenu", "menu" (players or chat), "help", "dialog", "message" */
    public static String screen = "game";

    /** Sheets the match screen draws */
    private static final String[] sheets = {"11", "602", "603", "605", "610", "612", "619", "614", "615", "616",
            "617", "618", "708", "210"};

    private static MatchCanvas canvas;

    private static boolean ready = false;

    public static final Command backCommand = new Command("返回", Command.BACK, 2);

    public static final Command sendCommand = new Command("发送", Command.OK, 1);

    public static Command yesCommand;

    private static String confirmAction;

    /** The match screen's commands, by their row in menu */
    private static final Vector menuCommands = new Vector();

    private static Form chatForm;

    private static TextField chatLine;

    protected void startApp() {
        if (canvas != null) {
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        // Something stands on the display before the canvas: its showNotify repaints the
        // current screen, which must not be none.
        display.setCurrent(new Form("..请稍候.."));
        ImageCache.initFrames();
        for (int i = 0; i < sheets.length; i++) {
            ImageCache.loadImage(sheets[i]);
        }
        ready = true;
        canvas = new MatchCanvas();
        canvas.setApp(this);
        try {
            LevelData.connect(getAppProperty("Game-Server"), getAppProperty("Player-Name"), canvas);
        } catch (Exception e) {
            display.setCurrent(new Alert("", "无法连接服务器 " + getAppProperty("Game-Server"), null, null));
            return;
        }
        canvas.beginRound();
        canvas.updateCommands();
        canvas.setCommandListener(canvas);
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        canvas.startThread();
        ImageCache.showCanvas(this, canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (LevelData.connected) {
            LevelData.exitGame(false);
        }
    }

    /** @return true once the art is loaded */
    public boolean isReady() {
        return ready;
    }

    /** Frames the w x h game area: the rest of the screen is filled black. */
    public void drawFrame(int w, int h, Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(w, 0, screenWidth - w, screenHeight);
        g.fillRect(0, h, w, screenHeight - h);
    }

    /** The game menu: the match screen's commands as a list. */
    public void showMenu() {
        menu = new List("菜单", List.IMPLICIT);
        menuCommands.removeAllElements();
        if (LevelData.gameState != 6) {
            menuCommands.addElement(MatchCanvas.startCommand);
        }
        menuCommands.addElement(MatchCanvas.exitCommand);
        menuCommands.addElement(MatchCanvas.infoCommand);
        menuCommands.addElement(MatchCanvas.chatCommand);
        for (int i = 0; i < menuCommands.size(); i++) {
            menu.append(((Command) menuCommands.elementAt(i)).getLabel(), null);
        }
        show(menu, "gamemenu");
    }

    /** How to play. */
    public void showHelp() {
        Form help = new Form("帮助");
        help.append("方向键移动光标，确定键选中两张相同的牌，两牌之间的连线不超过两个弯就能消掉。"
                + "30秒内没有消牌就失败。消掉道具牌可得道具：按1键切换到道具栏，左右键选择，确定键使用；"
                + "标有(对)的道具用上下键选对手。#键菜单，*键帮助。");
        show(help, "help");
    }

    /** A notice shown over the game for a short while. */
    public void showAlert(String text) {
        display.setCurrent(new Alert("", text, null, null), canvas);
    }

    /** A message that stays until the player dismisses it; closeDialog leaves it up. */
    public void showMessage(String title, String text) {
        Alert alert = new Alert(title, text, null, null);
        alert.setTimeout(Alert.FOREVER);
        show(alert, "message");
    }

    /**
     * Asks a yes or no question; yes runs action ("leavegame": leave the game), no returns to
     * the game. flag and n are the caller's dialog options, which this plain dialog does not use.
     */
    public void showConfirm(String title, String text, String yes, String no, String action, boolean flag, int n) {
        Alert confirm = new Alert(title, text, null, null);
        confirm.setTimeout(Alert.FOREVER);
        yesCommand = new Command(yes, Command.OK, 1);
        confirm.addCommand(yesCommand);
        confirm.addCommand(new Command(no, Command.CANCEL, 2));
        confirmAction = action;
        show(confirm, "dialog");
    }

    /** Returns to the game, unless a message is waiting to be read. */
    public void closeDialog() {
        if (!screen.equals("message")) {
            showGame();
        }
    }

    /** The table's players with what the lobby knows of them. */
    public void openRanking() {
        Form players = new Form("玩家情况");
        for (int seat = 1; seat <= 4; seat++) {
            String[] row = LevelData.playerTable.getPlayerRow(Integer.parseInt(LevelData.levelIndex), seat);
            String[] user = row == null ? null : (String[]) LevelData.itemInfo.get(row[0]);
            if (user != null) {
                players.append(seat + ". " + user[1] + "  " + user[2] + "分  胜率:" + user[5] + "%  胜:"
                        + MatchCanvas.wins[seat - 1] + "\n");
            }
        }
        show(players, "menu");
    }

    /** The chat of the table, with a line to send. */
    public void openChat() {
        chatForm = new Form("聊天");
        chatLine = new TextField("", "", 40, TextField.ANY);
        chatForm.append(chatLine);
        chatForm.addCommand(sendCommand);
        show(chatForm, "menu");
    }

    /** Shows every chat line under the text field; they are read now. */
    public void refreshChat() {
        while (chatForm.size() > 1) {
            chatForm.delete(1);
        }
        for (int i = 0; i < LevelData.messages.size(); i++) {
            chatForm.append(LevelData.messages.elementAt(i) + "\n");
        }
        LevelData.pendingEvents.removeAllElements();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == yesCommand && confirmAction.equals("leavegame")) {
            showAlert("..正在退出游戏..");
            canvas.sendRequest(103, null);
            canvas.stopThread();
        } else if (command == sendCommand) {
            LevelData.sendPacket("chat?m=" + chatLine.getString().replace('&', ' ').replace('\n', ' ') + "\n", 9999);
            chatLine.setString("");
        } else if (displayable == menu && command == List.SELECT_COMMAND) {
            showGame();
            canvas.commandAction((Command) menuCommands.elementAt(menu.getSelectedIndex()), canvas);
        } else {
            showGame();
        }
    }

    private void show(Displayable displayable, String name) {
        if (!(displayable instanceof Alert)) {
            displayable.addCommand(backCommand);
        }
        displayable.setCommandListener(this);
        screen = name;
        display.setCurrent(displayable);
    }

    private void showGame() {
        screen = "game";
        ImageCache.showCanvas(this, canvas);
    }
}
