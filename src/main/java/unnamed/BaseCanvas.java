package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A game screen: a Canvas that takes its own commands, with the text panels both screens draw.
 */
public abstract class BaseCanvas extends Canvas implements CommandListener {

    /** Draws text in a framed white box centred on (x, y). */
    public static void drawCenteredText(Graphics g, String text, int x, int y) {
        Font font = g.getFont();
        int w = font.stringWidth(text) + 8;
        int h = font.getHeight() + 4;
        g.setColor(0, 0, 0);
        g.fillRect(x - w / 2 - 1, y - h / 2 - 1, w + 2, h + 2);
        g.setColor(255, 255, 255);
        g.fillRect(x - w / 2, y - h / 2, w, h);
        g.setColor(0, 0, 0);
        g.drawString(text, x, y - h / 2 + 2, Graphics.TOP | Graphics.HCENTER);
    }

    /** The panel that result and lobby text sit on: the w x h area in white, framed in black. */
    public static void drawBackground(Graphics g, int w, int h) {
        g.setClip(0, 0, w, h);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, w, h);
        g.setColor(0, 0, 0);
        g.drawRect(0, 0, w - 1, h - 1);
    }
}
