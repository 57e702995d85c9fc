/*
 * Abstract base for widgets that draw into the shared MainCanvas graphics within a vertical band
 * set by setClip. clipTo intersects a rectangle with that band and sets the Graphics clip. repaint
 * uses clipTo to redraw one widget through the subclass's paintContent and then flush.
 * paintUnfocus redraws a slightly larger area with the theme background first. measureHeight sizes
 * a label-plus-field widget, and getErrorMessage builds its message from whatever getContent
 * returns.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseComponent extends Widget {

    public Font labelFont;
    public int labelColor;
    public Font contentFont;
    public int contentColor;
    public int clipTop;
    public int clipHeight;
    public String label;
    public String[] labelLines;
    public Hashtable params;

    public BaseComponent(int top, Font labelFont, int labelColor, Font contentFont, int contentColor) {
        this.top = top;
        this.labelFont = labelFont;
        this.labelColor = labelColor;
        this.contentFont = contentFont;
        this.contentColor = contentColor;

    }

    public BaseComponent(int top, Font labelFont, int labelColor, Font contentFont, int contentColor, Hashtable params) {
        this(top, labelFont, labelColor, contentFont, contentColor);
        this.params = params;
    }

    /**
     * Only y and height are kept; x and width are ignored. The widget's height is cut to the band,
     * so a height of 80 with a band of 60 becomes 60.
     */
    public final void setClip(int x, int y, int width, int height) {
        this.clipTop = y;
        this.clipHeight = height;
        if (this.height > clipHeight) {
            this.height = clipHeight;
        }
    }

    public final boolean clipTo(int x, int y, int w, int h) {
        MainCanvas screen = MainCanvas.getInstance();
        Graphics g = screen.graphics;
        // Example: a band from 20 to 120 (clipTop 20, clipHeight 100) with y 100 and h 40 gives
        // regionY 100 and curHeight 120 - 100 = 20. With y 130 and h 10 the height is -10 and the
        // method returns false. A height of exactly 0 still returns true.
        int regionY = y > clipTop ? y : clipTop;
        int curHeight = (y + h > clipTop + clipHeight ? clipTop + clipHeight : y + h) - regionY;
        if (curHeight < 0) {
            return false;
        }
        g.setClip(x, regionY, w, curHeight);
        return true;
    }

    /**
     * With null the component keeps its current setup.
     */
    public void onReconfigure(TypedVector contentData) {
        if(contentData!=null)
            setup(contentData);
    }

    public final int getTop() {
        return top;
    }

    public final void setTop(int y) {
        this.top = y;
    }

    public final int getHeight2() {
        return height;
    }

    public final void repaint() {
        MainCanvas screen = MainCanvas.getInstance();
        Graphics g = screen.graphics;
        // The same lock as FormScreen.paint. The clip is reset before flushing so later drawing
        // is not clipped.
        synchronized (screen) {

            if (!clipTo(left, top, width, height)) {
                return;
            }
            paintContent(g);
            g.setClip(0, 0, screen.getWidth(), screen.getHeight());
            screen.flushGraphics();
        }

    }

    public void paintUnfocus() {
        MainCanvas screen = MainCanvas.getInstance();
        Graphics g = screen.graphics;
        // The redrawn area reaches 2 pixels above the widget and 3 below, clamped to the band.
        // Example: top 10, height 20, clipTop 15 and clipHeight 100 give tempY 8, tempHeight 25,
        // curRegionY 15 and curHeight 18, which covers 15 to 33.
        int tempY = top - 2;
        int tempHeight = height + 4 + 1;
        int curRegionY = tempY < clipTop ? clipTop : tempY;
        int curHeight = tempY < clipTop ? (tempHeight - clipTop) + tempY : (tempY + tempHeight > clipTop + clipHeight ? (clipTop + clipHeight) - tempY : tempHeight);
        theme.paintClipped(g, left, curRegionY, width - 2, curHeight);
        paintContent(g);
        screen.flushGraphics();
    }

    /**
     * Height of the wrapped label (each line the label font height plus 2) and of the one-line
     * field below it (content font height plus 4). The wrapped lines are kept in labelLines.
     */
    public int measureHeight(String label) {
        int labelHeight = 0;
        if (!AppSettings.isEmpty(label)) {
            labelLines = AppSettings.wrapText(label, 32, width - 8, labelFont);
            labelHeight = labelLines.length * (labelFont.getHeight() + 2);
        }
        // Example: two label lines with a 14-pixel label font give 32; adding a 16-pixel content
        // font and 4 gives 52.
        return labelHeight + contentFont.getHeight() + 4;
    }

    /**
     * Validation message template and its substitutions; null when the component has none.
     */
    public TypedVector getContent() {
        return null;
    }

    /**
     * The getContent template with its #WIDGETLABEL, #WIDGETNAME and #MINLENGTH words replaced.
     */
    public String getErrorMessage() {
        return AppSettings.joinWithSubstitutions(getContent());
    }

    public String getName() {
        return null;
    }
}
