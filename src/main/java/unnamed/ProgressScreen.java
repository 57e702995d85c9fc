/*
 * Shows a connection progress widget: a status message plus either a filling bar or a rotating
 * sprite, animated by a worker thread running run(). applyConfig() takes the screen details and
 * starts the worker; run() either animates until AppSettings reports a lock or navigation, or
 * fills the bar past the widget width and then dispatches a type-3 request carrying Screen Id,
 * Content Type and Content Id. paintContent() places the bar and the label according to alignMode,
 * and repaint() does nothing once running is cleared. onHide() stops the loop and blocks until the
 * drawing flag drops, and onShow() starts a fresh worker.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ProgressScreen extends SizedWidget implements Runnable {

    private Font      font;
    private String    message;
    private int       textColor;
    /**
     * 0 puts the label above the indicator, 2 below it and 1 inside the bar; when a sprite is set,
     * paintContent() turns any other value into 0.
     */
    private int       alignMode;
    private int       barColor;

    /**
     * Width in pixels of the filled part of the bar; run() grows it and applyConfig() resets it to
     * 0.
     */
    private int       barFill;
    private String    screenId;
    private String    contentType;
    private String    contentId;
    private int       textOffset;
    /**
     * Recomputed on each paint: 14 by default, the sprite height when a sprite is set, or one
     * padded text line for a bar with the label inside.
     */
    private int       indicatorHeight;

    private int       padding = 2;

    private Image     statusImage;
    /**
     * paintContent() draws statusImage only when this contains the uppercase text HTTPS.
     */
    private String    serverUrl = AppSettings.defaultCommsScheme;

    /**
     * Cleared by onHide() and onDestroy() to end the worker loops and suppress repaints.
     */
    private boolean   running;
    private Thread    worker;

    /**
     * Static, so a sprite loaded by one instance is used by every instance until another
     * applyConfig() replaces it.
     */
    private static Sprite spinnerSprite;

    /**
     * True while run() executes; onHide() polls it to wait for the worker to finish.
     */
    private boolean   drawing = false;

    /**
     * Pixels added to barFill per tick; the request path adds five times this value per tick.
     */
    public static int animSpeed = 5;

    /**
     * Cached wrapped message: a wide message is wrapped only while this is null, and a message
     * that fits replaces it with a single-element array.
     */
    private String[]  wrappedLines;

    public ProgressScreen(int top, int height) {
        super(top, height);
    }

    public final void parseConfig(TypedVector config) {
        // A style value of -1 means the theme's label font and colour are used instead of config
        // elements 3 and 4.
        if (config.getShort(3) != -1) {
            font      = AppSettings.getFontByStyle(config.getShort(3));
            textColor = config.getInt(4);
        } else {
            font      = theme.getLabelFont();
            textColor = theme.getLabelColor();
        }

        message = "Connecting to Server...";

        if (config.getInt(5) != -1) {
            barColor = config.getInt(5);
        } else {
            barColor = theme.getSelectedColor();
        }

        alignMode = config.getInt(6);

        // A failed load is ignored, which leaves statusImage null so no indicator icon is drawn.
        try {
            statusImage = AppSettings.loadImage("sc-indicator.png");
        } catch (ServiceException aniException) {
        }
    }

    public final void applyConfig(TypedVector config) {
        // A null config returns before the worker is created, so nothing animates.
        if (config == null) {
            return;
        }

        screenId    = config.getString(0);
        contentType = config.getString(1);
        contentId   = config.getString(2);

        String msg = config.getString(3);
        if (msg != null) {
            message = msg;
        }

        String scheme = config.getString(4);
        if (scheme != null) {
            serverUrl = scheme;
        }

        // The sprite comes from a resource path prefixed with "/"; a missing resource is raised as
        // ServiceException 301.
        if (config.getString(5) != null) {
            String spritePath = config.getString(5);
            try {
                Image spriteImage = Image.createImage(new StringBuffer()
                        .append("/").append(spritePath).toString());
                spinnerSprite = new Sprite(spriteImage);
            } catch (IOException ioEx) {
                throw new ServiceException(301L, new StringBuffer()
                        .append("Missing Resource :").append(spritePath).toString(), 1);
            }
        }

        // The fill restarts at 0 on every call, and a new worker thread is started each time.
        barFill = 0;
        worker  = new Thread(this);
        running = true;
        worker.setPriority(5);
        worker.start();
    }

    public final void paintContent(Graphics gfx) {
        // Draw background
        theme.paintClipped(gfx, left, top, width, height);

        int contentTop  = top;
        int yAccum      = top;                          // running y cursor
        // For example, a 12-pixel font with padding 2 gives a line height of 16.
        int lineH       = font.getHeight() + 2 * padding; // single text line tall
        indicatorHeight = 14;

        // --- HTTPS indicator image ---
        if (serverUrl.indexOf("HTTPS") >= 0 && statusImage != null) {
            gfx.drawImage(statusImage, width - 5, top, Graphics.TOP | Graphics.RIGHT);
            yAccum += statusImage.getHeight();
        }

        // --- Determine Y position of the progress bar ---
        if (spinnerSprite != null) {
            indicatorHeight = spinnerSprite.getHeight();
        }

        int barY;
        // Example for mode 0: height 100, indicatorHeight 14 and lineH 16 give (100 - 30) / 2 + 16
        // = 51 below top, leaving the label row directly above the bar.
        if (alignMode == 0) {
            // Label above the indicator
            barY = ((height - (indicatorHeight + lineH)) / 2) + lineH + contentTop;
        } else if (alignMode == 2) {
            // Label below the indicator
            barY = ((height - (indicatorHeight + lineH)) / 2) + contentTop;
        } else if (spinnerSprite != null) {
            // Sprite present — use the label-above layout
            barY = ((height - (indicatorHeight + lineH)) / 2) + lineH + contentTop;
            alignMode = 0; // normalise to "label above sprite" from this point on
        } else {
            // Bar centred, label drawn inside it
            indicatorHeight = font.getHeight() + 2 * padding;
            // With a 16-pixel line in a 100-pixel widget the bar starts (100 - 16) / 2 = 42 below
            // top.
            barY = ((height - indicatorHeight) / 2) + contentTop;
        }

        // --- Draw progress bar ---
        if (spinnerSprite != null) {
            int spriteX = (width / 2) - (spinnerSprite.getWidth() / 2);
            // The clip keeps the sprite inside its own row while it is painted centred on the
            // widget.
            gfx.setClip(spriteX, barY, width, indicatorHeight);
            spinnerSprite.setPosition((width / 2) - (spinnerSprite.getWidth() / 2), barY);
            spinnerSprite.paint(gfx);
        } else {
            // Draw bar outline
            gfx.setColor(0, 0, 0);
            gfx.drawRect(5, barY, width - 10, indicatorHeight);
            gfx.drawRect(6, barY + 1, width - 12, indicatorHeight - 2);

            // Draw gradient inside bar — lighten the background colour toward white
            String bgHex = toHexPadded(theme.getBackgroundColor());
            int red   = Integer.valueOf(bgHex.substring(0, 2), 16).intValue();
            int green = Integer.valueOf(bgHex.substring(2, 4), 16).intValue();
            int blue  = Integer.valueOf(bgHex.substring(4, 6), 16).intValue();

            for (int row = 0; row < indicatorHeight - 2; row++) {
                gfx.setColor(red, green, blue);
                gfx.drawLine(6, barY + 1 + row, (width - 6) - 1, barY + 1 + row);
                // Every second row adds 15 to each channel that stays below 256, e.g. 0x336699
                // goes from 51,102,153 to 66,117,168 for the next two rows.
                if (row % 2 == 0) {
                    if (red + 15 < 256)   red   += 15;
                    if (green + 15 < 256) green += 15;
                    if (blue + 15 < 256)  blue  += 15;
                }
            }

            // Fill the bar in three sections
            gfx.setClip(6, barY + 1, width - 12, indicatorHeight - 2);
            gfx.setColor(barColor);
            gfx.fillRect(6, barY + 1, barFill, indicatorHeight / 5);
            gfx.setColor(barColor);
            gfx.fillRect(6, barY + 1 + (indicatorHeight / 5), barFill, (indicatorHeight / 2) - (indicatorHeight / 5));
            gfx.setColor(barColor);
            gfx.fillRect(6, barY + 1 + (indicatorHeight / 2), barFill, indicatorHeight - 3);
        }

        // --- Draw status message ---
        gfx.setFont(font);
        gfx.setColor(textColor);

        int fontH       = font.getHeight();
        int textY       = 0;
        int textVisible = 0;

        // Compute text position and visible height based on alignMode
        switch (alignMode) {
            case 0:
                // Label area runs from the top (below the HTTPS icon) down to the bar
                textY       = yAccum + padding;
                textVisible = barY - textY;
                break;
            case 1:
                // Label drawn inside the bar
                textY       = barY + computeTextOffset();
                textVisible = indicatorHeight + 2 * padding;
                break;
            case 2:
                // Label area runs from below the bar to the bottom of the widget
                textY       = indicatorHeight + barY + padding;
                textVisible = contentTop + height - textY;
                break;
        }

        // Clamp to the label area
        gfx.setClip(6, textY - 1, width - 6, textVisible);

        // Messages at least as wide as the bar interior are wrapped; the rest are drawn centred on
        // one line.
        if (font.stringWidth(message) >= width - 12) {
            // Word-wrap needed for messages wider than the widget
            if (wrappedLines == null) {
                // Wrapping happens once, then the list is cut to the lines that fit textVisible,
                // with the last kept line shortened by truncateLast().
                wrappedLines = AppSettings.wrapText(message, 32, width - 12, font);
                // Truncate the last line that still fits
                int lastTruncatedLine = countFittingLines(fontH, textVisible, wrappedLines);
                AppSettings.truncateLast(lastTruncatedLine, width - 12, wrappedLines, font);
                // Trim the array (and remove lines that don't fit) and cache it
                String[] trimmed = new String[lastTruncatedLine];
                for (int k = 0; k < lastTruncatedLine; k++) {
                    trimmed[k] = wrappedLines[k];
                }
                wrappedLines = trimmed;
            }

            // In mode 0 the last wrapped line sits just above the bar and earlier lines are
            // stacked upward.
            if (alignMode == 0) {
                // Draw up from the bar
                int drawY = barY - fontH - padding;
                for (int idx = wrappedLines.length - 1; idx >= 0; idx--) {
                    gfx.drawString(wrappedLines[idx], 6, drawY, Graphics.TOP | Graphics.LEFT);
                    drawY -= fontH + padding;
                }
            } else if (alignMode == 2) {
                // Draw down from textY
                int drawY = textY;
                for (int idx = 0; idx < wrappedLines.length; idx++) {
                    gfx.drawString(wrappedLines[idx], 6, drawY, Graphics.TOP | Graphics.LEFT);
                    drawY += fontH + padding;
                }
            } else {
                // Bar overlay mode: only show the first line
                gfx.drawString(wrappedLines[0], 6, textY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Short message — centred on one line
            wrappedLines = new String[]{ message };
            if (alignMode == 0) {
                textY = barY - (fontH + padding);
            }
            // wrappedLines holds one element here, so index length / 2 is always 0.
            gfx.drawString(wrappedLines[wrappedLines.length / 2],
                    width / 2, textY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Counts lines while one more line still fits strictly below availableHeight; with lineHeight
     * 12, padding 2 and 45 available, the sums 14, 28 and 42 fit and 56 does not, so 3 is
     * returned.
     */
    private int countFittingLines(int lineHeight, int availableHeight, String[] lines) {
        int fitted = 0;
        int consumed = 0;
        for (int i = 0; i < lines.length && consumed + (lineHeight + padding) < availableHeight; i++) {
            consumed += lineHeight + padding;
            fitted++;
        }
        return fitted;
    }

    /**
     * Left-pads the lowercase hex form to six digits, e.g. 0xFF becomes 0000ff; values needing
     * more than six digits are returned uncut.
     */
    private String toHexPadded(int value) {
        StringBuffer buf = new StringBuffer("");
        String hex = Integer.toHexString(value);
        int padding = 6 - hex.length();
        for (int i = 0; i < padding; i++) {
            buf.append('0');
        }
        for (int i = 0; i < hex.length(); i++) {
            buf.append(hex.charAt(i));
        }
        return buf.toString();
    }

    public final int computeTextOffset() {
        switch (alignMode) {
            case 0:
                textOffset = font.getHeight() + 2 * padding;
                break;
            case 1:
                // Centres the text in the bar: indicatorHeight 16 and a 12-pixel font give an
                // offset of 2.
                textOffset = (indicatorHeight - font.getHeight()) / 2;
                break;
            case 2:
                textOffset = 2 * padding;
                break;
        }
        // An alignMode outside 0 to 2 returns the previously computed offset unchanged.
        return textOffset;
    }

    public final boolean onKeyPressed(int keyCode) {
        return false;
    }

    public final void run() {
        drawing = true;

        try {
            int spriteFrame = 1;

            // The animation-only path runs when there is no screen id, the app is forced offline,
            // or the bar is already past the width; otherwise the bar fills and a request is sent.
            if (screenId == null || AppSettings.forceOffline || barFill > width) {
                while (running && !AppSettings.locked && !AppSettings.navigationEnabled) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException ex) {
                    }
                    // The bar grows until it is within 5 pixels of AppSettings.percentWidth; after
                    // that a sprite-based widget restarts from 0 to keep cycling, while a plain
                    // bar stays full.
                    if (barFill < AppSettings.percentWidth - 5
                            && !AppSettings.locked
                            && !AppSettings.navigationEnabled) {
                        barFill += animSpeed;

                        // Forced offline ends the animation immediately, marking the app idle.
                        if (AppSettings.forceOffline) {
                            drawing = false;
                            AppSettings.idle = true;
                            return;
                        }

                        if (spinnerSprite != null) {
                            spriteFrame = advanceFrame(spriteFrame);
                        }

                        repaint();
                        spriteFrame++;
                    } else if (spinnerSprite != null
                            && !AppSettings.locked
                            && !AppSettings.navigationEnabled) {
                        barFill = 0;
                    }
                }

                // When navigation ends the wait, the bar is shown fully filled and the thread
                // pauses 50 ms so that frame can be drawn.
                if (AppSettings.navigationEnabled) {
                    barFill = width - 12;
                    repaint();
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ex) {
                    }
                }

                drawing = false;
                AppSettings.idle = true;
            } else {
                if (!running) {
                    drawing = false;
                    AppSettings.idle = true;
                    return;
                }

                // At 220 ms per tick the fill grows by 5 * animSpeed; with the default 25 pixels
                // and width 176 it takes 8 ticks (about 1.8 s) to pass the width.
                while (running && barFill <= width) {
                    barFill += 5 * animSpeed;

                    if (spinnerSprite != null) {
                        spriteFrame = advanceFrame(spriteFrame);
                    }

                    repaint();
                    spriteFrame++;
                    try {
                        Thread.sleep(220L);
                    } catch (InterruptedException ex) {
                    }
                }

                Hashtable params = new Hashtable();
                params.put("Screen Id", screenId);
                if (contentType != null) {
                    params.put("Content Type", contentType);
                }
                if (contentId != null) {
                    params.put("Content Id", contentId);
                }

                // The request is only dispatched after the fill loop ends while running is still
                // set or the width has been passed.
                TypedVector request = RequestDispatcher.buildRequest(3, params);
                RequestDispatcher.dispatchRequest(request);

                drawing = false;
                AppSettings.idle = true;
            }
        } catch (Exception ex) {
            drawing = false;
            AppSettings.idle = true;
        } catch (OutOfMemoryError oom) {
            drawing = false;
            AppSettings.idle = true;
        } finally {
            drawing = false;
            AppSettings.idle = true;
        }
    }

    /**
     * Steps the sprite through quarter turns: frames 1 to 4 map to Sprite transforms NONE, ROT90,
     * ROT180 and ROT270, and frame 5 wraps to 1; the caller increments the frame after each use.
     */
    private int advanceFrame(int frame) {
        if (frame == 5) {
            frame = 1;
        }
        if (frame == 2) {
            spinnerSprite.setTransform(5);
        } else if (frame == 3) {
            spinnerSprite.setTransform(3);
        } else if (frame == 4) {
            spinnerSprite.setTransform(6);
        } else if (frame == 1) {
            spinnerSprite.setTransform(0);
        }
        return frame;
    }

    public final void repaint() {
        // Painting is serialised on the MainCanvas instance and skipped when the app is locked or
        // this widget has stopped.
        synchronized (MainCanvas.getInstance()) {
            if (AppSettings.locked || !running) {
                return;
            }
            super.repaint();
        }
    }

    public final void onHide() {
        running = false;
        // Blocks the caller, polling every 100 ms, until run() has cleared drawing.
        while (drawing) {
            AppSettings.sleep(100L);
        }
    }

    public final void onShow() {
        // barFill is not reset here, so a shown widget resumes from its previous fill.
        worker  = new Thread(this);
        running = true;
        AppSettings.idle = false;
        worker.start();
    }

    public final void onDestroy() {
        // Only clears the flag; unlike onHide() it does not wait for the worker to finish.
        running = false;
    }
}
