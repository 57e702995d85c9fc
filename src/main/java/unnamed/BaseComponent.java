package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseComponent extends Widget {

    public Font labelFont;
    public int titleColor;
    public Font itemFont;
    public int itemColor;
    public int clipTop;
    public int clipHeight;

    public BaseComponent(int y, Font labelFont, int titleColor, Font itemFont, int itemColor) {
        this.y = y;
        this.labelFont = labelFont;
        this.titleColor = titleColor;
        this.itemFont = itemFont;
        this.itemColor = itemColor;

    }

    /**
     * Only the vertical band is kept. The component's height is capped to the band height.
     */
    public final void setClip(int x, int y, int width, int height) {
        this.clipTop = y;
        this.clipHeight = height;
        if (this.height > clipHeight) {
            this.height = clipHeight;
        }
    }

    /**
     * Clips to the part of the area inside the vertical band and returns false when the area
     * starts past the band's bottom. With clipTop 50, clipHeight 100, y 120 and h 40, the height
     * is 150-120 = 30.
     */
    public final boolean isVisibleClip(int x, int y, int w, int h) {
        GameScreen screen = GameScreen.getInstance();
        Graphics g = screen.graphics;
        int curRegionX = y > clipTop ? y : clipTop;
        int curHeight = y + h > clipTop + clipHeight ? (clipTop + clipHeight) - y : h;
        if (curHeight < 0) {
            return false;
        }
        g.setClip(x, curRegionX, w, curHeight);
        return true;
    }

    /**
     * Null content is ignored, so the previous content stays.
     */
    public void onData(TypedVector contentData) {
        if(contentData!=null)
            applyContent(contentData);
    }

    public final int getY() {
        return y;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final int getHeight2() {
        return height;
    }

    public final void paintWithBuffer() {
        GameScreen screen = GameScreen.getInstance();
        Graphics g = screen.graphics;
        // The same lock as FormScreen.paint. The clip is reset before flushing so later drawing
        // is not clipped.
        synchronized (screen) {

            if (!isVisibleClip(x, y, width, height)) {
                return;
            }
            paint(g);
            g.setClip(0, 0, screen.getWidth(), screen.getHeight());
            screen.flushGraphics();
        }

    }

    /**
     * Repaints the background over the area from 2 px above to 3 px below the component, limited
     * to the band, to erase the focus border before redrawing.
     */
    public void clearFocus() {
        GameScreen screen = GameScreen.getInstance();
        Graphics g = screen.graphics;
        int tempY = y - 2;
        int tempHeight = height + 4 + 1;
        int curRegionY = tempY < clipTop ? clipTop : tempY;
        int curHeight = tempY < clipTop ? (tempHeight - clipTop) + tempY : (tempY + tempHeight > clipTop + clipHeight ? (clipTop + clipHeight) - tempY : tempHeight);
        theme.clipAndPaint(g, x, curRegionY, width - 2, curHeight);
        paint(g);
        screen.flushGraphics();
    }
}
