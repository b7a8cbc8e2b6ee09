package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Main;

public class ImageCache {

    /** Image resource name → Image instance cache */
    public static final Hashtable imageCache = new Hashtable();

    /** Animated frame data table: key → {numFrames, frameWidth, frameHeight} */
    public static final Hashtable frameTable = new Hashtable();

    public static byte clipMode = 0;

    /** Animated sprite frame counts and sizes keyed by resource ID */
    public static void initFrames() {
        // Each entry is {frame count, frame width, frame height}. Frames sit side by side in one
        // horizontal strip.
        frameTable.put("12", new int[]{21, 16, 25});
        frameTable.put("10", new int[]{5, 35, 35});
        frameTable.put("11", new int[]{5, 25, 25});
        frameTable.put("229", new int[]{33, 15, 15});
        frameTable.put("192", new int[]{2, 11, 12});
        frameTable.put("619", new int[]{10, 7, 12});
        frameTable.put("602", new int[]{23, 13, 13});
        frameTable.put("603", new int[]{2, 19, 19});
        frameTable.put("605", new int[]{4, 22, 22});
        frameTable.put("610", new int[]{5, 13, 13});
        frameTable.put("612", new int[]{10, 7, 11});
    }

    // -----------------------------------------------------------------------
    //  Image lifecycle
    // -----------------------------------------------------------------------
    /**
     * Removes a cached image by key and triggers garbage collection.
     *
     * @param key the resource ID to remove
     */
    public static final void removeImage(String key) {
        imageCache.remove(key);
        // Dropping the cache entry releases the only reference held here, and gc asks for the
        // image memory to be reclaimed.
        System.gc();
    }

    /**
     * Loads an image via classpath or ParamParser and caches it.
     *
     * <p>Tries loading from {@code "/" + key + ".png"} first, then falls back
     * to decoding bytes from {@link ParamParser#loadBytes(String)}.</p>
     *
     * @param key resource ID
     * @return {@code true} if the image was loaded and cached successfully
     */
    public static final boolean loadImage(String key) {
        // A cache hit returns at once, so repeated loads never decode again.
        if (imageCache.get(key) != null) {
            return true;
        }
        try {
            // A missing resource makes createImage throw. The exception is swallowed so that the
            // ParamParser bytes are tried next.
            Image tempImage = Image.createImage("/" + key + ".png");
            if (tempImage != null) {
                imageCache.put(key, tempImage);
                return true;
            }
        } catch (Exception ignored) {
        }
        byte[] data = ParamParser.loadBytes(key);
        if (data != null) {
            try {
                Image tempImage = Image.createImage(data, 0, data.length);
                if (tempImage != null) {
                    imageCache.put(key, tempImage);
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Draws a cached image frame or full image to the graphics context.
     *
     * <p>If {@code frame == -1}, draws the full image. If {@code frame > 0},
     * looks up the frame metadata and clips to the requested frame before drawing.</p>
     *
     * @param g     graphics context
     * @param key   resource ID
     * @param frame 1-based frame index, or -1 for full image
     * @param x     target X position
     * @param y     target Y position
     * @param anchor alignment anchor
     */
    public static final void drawFrame(Graphics g, int key, int frame, int x, int y, int anchor) {
        Image tempImage = (Image) imageCache.get(key + "");
        if (tempImage != null) {
            if (frame == -1) {
                g.drawImage(tempImage, x, y, anchor);
            } else {
                int[] frameData;
                // Frame 0 or below, other than -1, draws nothing. An index beyond the frame count
                // sets the clip but skips the draw.
                if (frame > 0 && (frameData = (int[]) frameTable.get(key + "")) != null && frameData[0] != -1) {
                    int clipX = g.getClipX(), clipY = g.getClipY();
                    int clipW = g.getClipWidth(), clipH = g.getClipHeight();
                    // With bottom-left anchoring, the clip rectangle is moved up by one frame height.
                    if ((anchor & Graphics.BOTTOM) != 0 && (anchor & Graphics.LEFT) != 0) {
                        g.setClip(x, y - frameData[2], frameData[1], frameData[2]);
                    } else {
                        g.setClip(x, y, frameData[1], frameData[2]);
                    }
                    if (frameData[0] >= frame) {
                        // Shifts the strip left so that only the wanted frame falls inside the
                        // clip. For example, width 16 and frame 3 draw the strip at x - 32.
                        g.drawImage(tempImage, x - frameData[1] * (frame - 1), y, anchor);
                    }
                    // Restores the caller's clip so later drawing is not cut to this frame.
                    g.setClip(clipX, clipY, clipW, clipH);
                }
                frameData = null;
            }
            tempImage = null;
        }
    }

    /**
     * Returns the cached image (frame=-1) or an immutable copy of a single
     * frame cut out of it.
     *
     * @param key   resource key
     * @param frame 1-based frame index, or -1 for full image
     * @return the image, or null if not found
     */
    public static final Image createFrameImage(String key, int frame) {
        if (frame == -1) {
            Image tempImage = (Image) imageCache.get(key);
            if (tempImage != null) {
                return tempImage;
            }
        } else {
            int[] frameData = (int[]) frameTable.get(key);
            if (frameData != null) {
                // A fresh blank image sized to one frame.
                Image frameImage = Image.createImage(frameData[1], frameData[2]);
                Graphics frameG = frameImage.getGraphics();
                Image tempImage = (Image) imageCache.get(key);
                if (tempImage != null) {
                    // The offset width * (1 - frame) places the wanted frame at 0, the same shift as
                    // in drawFrame.
                    frameG.drawImage(tempImage, frameData[1] * (1 - frame), 0, Graphics.TOP | Graphics.LEFT);
                    // Returns an immutable copy of the cut-out frame.
                    return Image.createImage(frameImage);
                }
            }
        }
        return null;
    }

    /**
     * Shows a canvas on the display, unless it is already displayed.
     *
     * @param m       the Main instance
     * @param canvas  the canvas to switch to
     */
    public static final void showCanvas(Main m, Canvas canvas) {
        Displayable displayable = Main.display.getCurrent();
        // Skips setCurrent when the canvas is already shown. A null canvas leaves the display
        // unchanged.
        if (canvas != null && canvas != displayable) {
            Main.display.setCurrent(canvas);
        }
    }

    /**
     * Does nothing.
     *
     * @param g the graphics context
     */
    public static final void drawEmpty(Graphics g) {
    }
}
