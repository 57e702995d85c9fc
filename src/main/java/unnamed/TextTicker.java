/*
 * Background thread that scrolls a string horizontally by dropping its first character every 100
 * ms and asks the owner to repaint, unless MainCanvas is handling a key. scrollText is called with
 * the full text and returns the shifted form; a different string restarts the shift. On each cycle
 * the full text is held for three ticks, then shortened until it fits visibleWidth, then restored
 * after 800 ms. stopTicker ends both loops and returns once the thread has finished.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextTicker extends Thread {

    public Font font = Font.getDefaultFont();
    public int visibleWidth;
    private Widget owner;
    private boolean running = true;
    private boolean scrolling;
    private String text = "";
    private StringBuffer buffer = new StringBuffer();

    public TextTicker(Widget owner) {
        this.owner = owner;
    }

    /**
     * The same text returns the current shifted buffer; new text resets the buffer and is returned
     * whole for this call.
     */
    public final String scrollText(String newText) {


        if (this.text.equals(newText)) {
            return this.buffer.toString();
        }

        this.text = newText;
        this.shiftText(newText, true);
        return newText;
    }

    /**
     * A Thread can be started only once, so after a stop a new ticker for the same owner is
     * created and started instead.
     */
    public final TextTicker startTicker() {
        TextTicker ticker = this;
        if (!running) {
            ticker = new TextTicker(owner);
        }
        ticker.start();
        return ticker;
    }

    private synchronized void shiftText(String text, boolean init) {
        try {
            if (init) {
                // Two trailing spaces leave a gap after the text; trimming in run removes them
                // again for the comparison.
                this.buffer = new StringBuffer(text + "" + "  ");
            } else if (this.font.stringWidth(this.buffer.toString()) < this.visibleWidth + 1) {
                Thread.sleep(800);
                shiftText(this.text, true);
            } else {
                this.buffer.deleteCharAt(0);
            }
        } catch (InterruptedException iex) {
        }
    }

    public final void setScrolling(boolean scrolling)   {
        this.scrolling = scrolling;
        // Clearing the text makes the next scrollText with the same string start over.
        if (!scrolling) {
            this.text = "";
        }
    }

    public final void run() {
        try {
            while (running) {
                int counter = 0;
                while (scrolling) {
                    // While the buffer still holds the full text, it is reloaded for three ticks
                    // (about 300 ms) before the first character is dropped; after that the buffer
                    // differs and one character goes each tick.
                    if (this.buffer.toString().trim().equals(text) && counter != 3) {
                        shiftText(this.text, true);
                        Thread.sleep(Integer.parseInt("100"));
                        counter++;
                    } else {
                        counter = 0;
                        shiftText("", false);
                        Thread.sleep(Integer.parseInt("100"));
                        if (!running) {
                            return;
                        }

                        if (scrolling && running) {
                            if(!MainCanvas.getInstance().handlingKey){
                                this.owner.repaint();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            running = false;
            // Any failure stops the ticker and is thrown again with only the message kept.
            throw new RuntimeException(e.getMessage());
        }
    }

    public final void stopTicker() {
        this.running = false;
        this.scrolling = false;

        // busy-wait until the ticker thread has finished
        while (this.isAlive());
    }
}
