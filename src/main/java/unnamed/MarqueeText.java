package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A single line of text that scrolls horizontally when it does not fit the width.
 */

public final class MarqueeText extends LayoutBox implements Runnable {

    private String text;

    private Font font;

    private int textColor;

    private int backColor;

    /**
     * Milliseconds between one-character shifts, shared by every instance.
     */
    public static int scrollDelay = 100;

    private String visibleText;

    private StringBuffer scrollBuffer;

    private boolean scrolling;
    
    /**
     * Set while run is active. onHide and onDestroy wait for it to clear.
     */
    private boolean threadRunning = false;

    private Thread scrollThread;

    private int textX;

    /**
     * A font style of -1 in slot 3 takes both the font and the text color from the style, ignoring
     * slot 4. A -1 in slot 5 takes the background from the style.
     */
    public final void parseConfig(TypedVector props) {

        if (props.getShort(3) != -1) {
            this.font = AppSettings.getFontByStyle(props.getShort(3));
            this.textColor = props.getInt(4);
        } else {
            this.font = theme.getLabelFont();
            this.textColor = theme.getLabelColor();
        }

        if (props.getInt(5) != -1) {
            this.backColor = props.getInt(5);
        } else {
            this.backColor = theme.getHighlightColor();
        }
    }

    public final void layout() {

        if (text == null || text == "") {
            return;
        }
        
        // Two pixels above and below the text, matching the y + 2 draw offset.
        height = font.getHeight() + 4;
    }

    public final void applyConfig(TypedVector msg) {

        // Takes the first String in msg. The next scroll starts from it, not from the earlier text.
        text = msg.getString(0);
        visibleText = null;
    }

    /**
     * Text that fits is centred. Otherwise the first paint starts the scroll thread, and until the
     * thread sets visibleText only the background is drawn.
     */
    public final void paintContent(Graphics g) {

        if (text == null || text == "") {
            return;
        }
        if (font.stringWidth(text) <= width) {
            visibleText = text;
        } else {

            if (!scrolling) {
                scrollThread = new Thread(this);
                scrolling = true;
                threadRunning = false;
                scrollThread.start();
            }
        }

        g.setColor(backColor);
        g.fillRect(left, top, width, height);

        if (visibleText != null) {

            g.setColor(textColor);

            g.setFont(font);

            g.setClip(left + 2, top, width - 2, height);

            if (font.stringWidth(text) <= width) {
                // Centred within width, e.g. width 100 and text 60 wide gives textX left + 20.
                textX = left + (width - font.stringWidth(text)) / 2;
            } else {
                textX = left + 2;
            }

            g.drawString(visibleText, textX, top + 2, Graphics.LEFT | Graphics.TOP);

        }

        return;
    }

    public final boolean onKeyPressed(int keyCode) {

        return false;
    }

    /**
     * scroll text using a thread
     */
    public final void run() {
        
        threadRunning = true;
        
        try {
            if (visibleText != null) {
                scrollBuffer = new StringBuffer(visibleText);
            } else {
                scrollBuffer = new StringBuffer(text + "     ");
            }

            while (font.stringWidth(scrollBuffer.toString()) < this.width) {
                scrollBuffer.append(" ");
            }

            while (scrolling) {
                char firstChar = scrollBuffer.charAt(0);
                scrollBuffer.deleteCharAt(0);
                scrollBuffer.append(firstChar);
                visibleText = scrollBuffer.toString();
                try {
                    Thread.sleep(scrollDelay);
                } catch (InterruptedException e) {
                }
                if (scrolling && !MainCanvas.getInstance().handlingKey) {
                    repaint();
                }
            }

            if (!scrolling) {
                threadRunning = false;
            }
        } catch (Exception e) {
            threadRunning = false;
        }catch(OutOfMemoryError e){
            threadRunning = false;
        }
    }

    /**
     * Polls every 100 ms until run clears threadRunning. If called before the thread has started, it
     * returns at once.
     */
    public final void onHide() {
        // Used to stop the thread
        scrolling = false;
        if (scrollThread != null) {
          while(threadRunning){ // wait for the scrolling thread to complete
            AppSettings.sleep(100L);
          }
        }
    }

    public final void onShow() {

        // Start scrolling only if the text does not fit.

        if (text != null && font.stringWidth(text) >= width && !scrolling) {
            scrollThread = new Thread(this);
            scrolling = true;
            threadRunning = false;
            scrollThread.start();
        }
    }

    public final void onReset() {

        text = null;
    }

    public final void onDestroy() {
        scrolling = false;
        if (scrollThread != null) {
          while(threadRunning){ // wait for the scrolling thread to complete
            AppSettings.sleep(100L);
          }
        }
    }
}
