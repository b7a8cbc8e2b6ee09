/*
 * Drives the running MIDlet through its commands and screens while other players, opened as plain
 * sockets through Table, sit at the same server table. Table.open starts the server and the MIDlet
 * once, and every test then works on that shared session. Tests run in name order, so each one
 * must leave the client back on Table.canvas in the lobby. The last test in that order,
 * whenLeaving..., exits the table and disconnects the client. The helpers back and text read and
 * restore whichever screen Main.display currently shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Table.await;
import static unnamed.Table.press;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.Main;

/** The commands and screens of main.Main (issue 5); the last test leaves the table. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

    @BeforeClass
    public static void open() throws Exception {
        Table.open();
    }

    /**
     * Joins the text of the StringItems only, so the TextField that the chat form holds at index 0
     * never adds to the result.
     */
    private static String text(Form form) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    /**
     * Sends Main.backCommand to whatever screen is current, then blocks until the canvas is shown
     * again, so the next step starts from the table.
     */
    private static void back() throws Exception {
        Main.instance.commandAction(Main.backCommand, Main.display.getCurrent());
        await(() -> Main.display.getCurrent() == Table.canvas);
    }

    @Test
    public void aStartThatMustWaitShowsAMessageUntilItIsRead() throws Exception {
        try (Table.Player b = new Table.Player("乙")) {
            Table.startRound(b);
            // startRound has left the round under way, so this second start is refused with an
            // Alert instead of starting anything.
            Table.command(MatchCanvas.startCommand);
            assertEquals("message", Main.screen);
            await(() -> Main.display.getCurrent() instanceof Alert);
            Alert message = (Alert) Main.display.getCurrent();
            assertEquals("等待游戏结束，现在不能开始！_1", message.getString());
            Main.instance.commandAction(Alert.DISMISS_COMMAND, message);
            await(() -> Main.display.getCurrent() == Table.canvas);
            // Player b reports done and the client is forced to time out, so the round ends before
            // b leaves and the next test does not start mid-round.
            Table.finishRound(b);
        }
    }

    @Test
    public void chatLinesReachTheTableAndWaitUntilRead() throws Exception {
        try (Table.Player b = new Table.Player("乙")) {
            b.send("chat?m=你好");
            // A chat line that arrives while the canvas is shown is queued as one pending event
            // rather than shown at once.
            await(() -> LevelData.pendingEvents.size() == 1);
            Table.command(MatchCanvas.chatCommand);
            // Opening the chat form takes every queued line at once, leaving the queue empty.
            assertEquals(0, LevelData.pendingEvents.size());
            await(() -> Main.display.getCurrent() instanceof Form);
            Form chat = (Form) Main.display.getCurrent();
            assertTrue(text(chat).contains("乙: 你好"));
            b.send("chat?m=再来");
            // While the form is open, a new line is appended to it directly; the check after back
            // confirms it was never queued.
            await(() -> text(chat).contains("乙: 再来"));
            ((javax.microedition.lcdui.TextField) chat.get(0)).setString("好的");
            Main.instance.commandAction(Main.sendCommand, chat);
            // The prefix skips b's own earlier chat lines, which the server echoes as chat?n=乙,
            // and finds the line the client sent under the name A.
            assertEquals("chat?n=A&m=好的", b.expect("chat?n=A"));
            back();
            assertEquals(0, LevelData.pendingEvents.size());
        }
    }

    @Test
    public void poundOpensTheGameMenuAndStarTheHelp() throws Exception {
        Table.canvas.keyPressed(Canvas.KEY_POUND);
        assertEquals("gamemenu", Main.screen);
        assertEquals(4, Main.menu.size());
        assertEquals("玩家情况", Main.menu.getString(2));
        Main.menu.setSelectedIndex(2, true);
        Main.instance.commandAction(List.SELECT_COMMAND, Main.menu);
        assertEquals("menu", Main.screen);
        back();
        Table.canvas.keyPressed(Canvas.KEY_STAR);
        assertEquals("help", Main.screen);
        back();
    }

    @Test
    public void thePlayerListShowsTheTable() throws Exception {
        try (Table.Player b = new Table.Player("乙")) {
            // The server sends b's user line to the client asynchronously, so the list is opened
            // only after the client has stored it.
            await(() -> LevelData.itemInfo.get(b.id) != null);
            Table.command(MatchCanvas.infoCommand);
            await(() -> Main.display.getCurrent() instanceof Form);
            String players = text((Form) Main.display.getCurrent());
            assertTrue(players, players.contains("1. A") && players.contains(b.seat + ". 乙"));
            back();
        }
    }

    @Test
    public void watchersGetNoStartAndTheirKeysDoNothing() throws Exception {
        // b, c and d take seats 2 to 4, so e is the fifth player and joins as a watcher, which the
        // g=6 check shows.
        try (Table.Player b = new Table.Player("乙"); Table.Player c = new Table.Player("丙");
             Table.Player d = new Table.Player("丁"); Table.Player e = new Table.Player("戊")) {
            assertEquals("6", ParamParser.getParam(e.join, "g"));
            // Feeding e's join line to this client makes it act as a watcher; the menu then has 3
            // items instead of 4, and cursor keys are ignored.
            LevelData.receive(e.join);
            Table.canvas.updateCommands();
            Table.canvas.keyPressed(Canvas.KEY_POUND);
            assertEquals(3, Main.menu.size());
            back();
            GameBoard.cursorX = 0;
            press(Canvas.RIGHT);
            assertEquals(0, GameBoard.cursorX);
        } finally {
            // Restores the client to seat 1 as a player even when an assertion above fails, so the
            // next test is not run as a watcher.
            LevelData.receive("join?t=1&p=1&g=0");
            Table.canvas.updateCommands();
        }
    }

    @Test
    public void whenLeavingDuringPlayThePlayerIsAskedAndTheOthersSeeThePlayerGo() throws Exception {
        try (Table.Player b = new Table.Player("乙")) {
            Table.startRound(b);
            Table.command(MatchCanvas.exitCommand);
            assertEquals("dialog", Main.screen);
            Main.instance.commandAction(Alert.DISMISS_COMMAND, Main.display.getCurrent());
            // Dismissing the exit dialog keeps the round going, so state is still 1.
            assertEquals(1, MatchCanvas.state);
            Table.command(MatchCanvas.exitCommand);
            Main.instance.commandAction(Main.yesCommand, Main.display.getCurrent());
            // Confirming the exit frees seat 1, and the server announces this to b with a seat
            // line that carries no user id.
            assertEquals("seat?t=1&p=1", b.expect("seat?t=1&p=1"));
            await(() -> !LevelData.connected);
        }
    }
}
