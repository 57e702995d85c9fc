/*
 * Shows an image on the main canvas, centred horizontally, that can act as a link. The image comes
 * either from a path in config slot 3 (parseConfig, reloaded by onReconfigure) or from raw bytes
 * in slot 0 with an extra parameter table in slot 1 (applyConfig). Pressing key 8 or tapping
 * inside the image dispatches the component's request config with those extra parameters merged
 * in.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageField extends BaseComponent {
    public Image image;

    private String imagePath;


    private Hashtable extraParams;

    public ImageField(int top, Font labelFont, int labelColor, Font contentFont, int contentColor) {
        super(top, labelFont, labelColor, contentFont, contentColor);
    }

    public final void parseConfig(TypedVector v) {
        imagePath = v.getString(3);
        if (imagePath == null) {
            return;
        }
        if (!AppSettings.isEmpty(imagePath)) {
            image = AppSettings.loadImage(imagePath);
            // Centres the image: a canvas width of 240 and an image width of 100 give left 70.
            left = (((MainCanvas.getInstance().getWidth() - image.getWidth()) / 2));
            width = image.getWidth();
        }
    }

    public final void applyConfig(TypedVector v) {

        byte imageData[] = v.getBytes(0);
        image = Image.createImage(imageData, 0, imageData.length);
        extraParams = v.getHashtable(1);
        left = (((MainCanvas.getInstance().getWidth() - image.getWidth()) / 2));
        width = image.getWidth();
    }

    public final void layout() {
        // The height comes from the image, so an image must be loaded before layout runs.
        height = image.getHeight();
    }

    public final void paintContent(Graphics g) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so left and top are the image's top-left
        // corner.
        g.drawImage(image, left, top, 20);
    }

    public final boolean onKeyReleased(int keyCode) {
        return false;
    }

    public final void onReset() {
        image = null;
    }

    public final void onReconfigure(TypedVector vector) {
        if (!AppSettings.isEmpty(imagePath)) {

            image = AppSettings.loadImage(imagePath);
        } else if (vector != null) {

            setup(vector);
        }
    }

    /**
     * Draws a dotted highlight one pixel outside the image's top and bottom, then restores the
     * full-screen clip before flushing.
     */
    public final void paintFocus() {
        MainCanvas canvas = MainCanvas.getInstance();
        Graphics g = canvas.graphics;
        g.setColor(theme.getHighlightColor());
        g.setStrokeStyle(Graphics.DOTTED);
        g.setClip(left, top - 2, image.getWidth() + 2, height + 4);
        g.drawRect(left, top - 1, image.getWidth(), height + 1);
        g.setStrokeStyle(Graphics.SOLID);
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.flushGraphics();
    }

    public final void paintUnfocus() {
        MainCanvas canvas = MainCanvas.getInstance();
        Graphics g = canvas.graphics;
        // Repaints the focus frame area with the background and image, clamped to the visible
        // band. With top 10, height 50 and clipTop 20, y starts at 8 and h at 55, then y becomes
        // 20 and h becomes 43; a negative height becomes 0.
        int y = top - 2;
        int h = height + 4 + 1;

        if (y < clipTop) {
            h += y - clipTop;
            y = clipTop;
        } else if (y + h > clipTop + clipHeight) {
            h = clipTop + clipHeight - y;
        }
        if (h < 0) {
            h = 0;
        }
        clipTo(left - 2, y, image.getWidth() + 4, h);
        theme.paintTiledBackground(g);
        paintContent(g);
        canvas.flushGraphics();
    }

    public final void onDestroy() {
        image = null;
    }


    public final boolean onKeyPressed(int keyCode) {
        // Key 8 sends the request in the first vector of config: the extra parameters fill slot 2
        // when it is empty, or are copied into the table already there.
        if (keyCode == 8 && config != null) {
            TypedVector conf = config.getVector(0);
            Hashtable h;
            if ((h = conf.getHashtable(2)) == null) {
                conf.setElementAt(extraParams, 2);
            } else if (extraParams != null) {
                AppSettings.copyHashtable(extraParams, h);
            }

            RequestDispatcher.dispatchRequest(conf);
            return true;
        }
        return false;
    }

    public final boolean pressAt(int x, int y) {
        // Edges are excluded, so a press exactly on the border is ignored; a hit takes focus and
        // repaints.
        if (!active || x <= left || x >= left + width || y <= top || y >= top + height) {
            return false;
        }
        setFocused(true);
        repaint();
        return true;
    }

    public final boolean releaseAt(int x, int y) {
        if (!active) {
            return false;
        }
        // A release is accepted in the image box extended one pixel above, edges included, and
        // then acts like key 8.
        int iTop = top - 1;
        int iHeight = height + 1;
        if (x < left || x > left + image.getWidth() || y < iTop || y > iTop + iHeight) {
            return false;
        } else {
            return onKeyPressed(8);
        }
    }

    public final boolean dragAt(int x, int y) {
        return false;
    }
}
