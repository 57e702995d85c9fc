/*
 * Shows a list of items, each drawn with a radio or checkbox image, and tracks which items are
 * checked. parseConfig reads the colour, selection mode, result key and title; applyConfig loads
 * the labels, ids and initial checked flags from a content vector. paintContent draws the title
 * when scrolled to the top, then a window of rows starting at scrollOffset. It also records
 * visibleCount and visibleEnd, which the key and pointer handlers rely on, so scrolling and taps
 * behave correctly only after a paint. getProperties reports the checked labels and ids as
 * comma-joined strings.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Checkbox list. selectionMode 0 is single choice and any other value allows several. The checked
 * array (selected) survives onReset and reloads with no more items, because applyConfig only builds
 * it when it is null or shorter than the items.
 */
public final class SelectionList extends BaseComponent {

    /**
     * Exclusive end index of the rows drawn by the last paint. pressAt only tests rows below it,
     * so before the first paint no row can be tapped.
     */
    private int visibleEnd;
    public TypedVector items;
    /**
     * Result key: getProperties stores the labels under it and the ids under key + "_ID".
     */
    private String key;
    private String[] itemLabels;
    private String titleLines[];
    private String[] itemIds;
    private int highlightColor;
    /**
     * Number of rows that fit below the title, recomputed on each paint; DOWN uses it to decide
     * when to scroll.
     */
    private int visibleCount;
    /**
     * Content font height plus 4, set by applyConfig. It is 0 until then, and while it is 0, paint
     * leaves visibleCount unchanged.
     */
    private int rowHeight;
    /**
     * Absolute index of the highlighted row, not relative to scrollOffset.
     */
    private int selectedIndex;
    /**
     * Index of the first drawn row; the title is drawn only when this is 0.
     */
    private int scrollOffset;
    private int selectionMode;
    public boolean[] selected;
    /**
     * In single-choice mode, at most one radio per paint is drawn checked; the flag is reset at
     * the end of paint.
     */
    private boolean firstMarkedDrawn = false;
    /**
     * True while the highlight is on the first item, so UP returns false.
     */
    private boolean atFirstItem = true;
    /**
     * Scrolls a focused label that is too wide. It is started on demand in paintContent and
     * stopped by onHide.
     */
    private TextTicker scroller = new TextTicker(this);
    private int titleHeight = 0;

    public SelectionList(int y, Font labelFont, int labelColor, Font contentFont, int contentColor) {
        super(y, labelFont, labelColor, contentFont, contentColor);
    }

    public final void parseConfig(TypedVector eventData) {
        // A value of -1 in slot 6 falls back to the theme's highlight colour.
        highlightColor = eventData.getInt(6) != -1 ? eventData.getInt(6) : theme.getHighlightColor();
        selectionMode = eventData.getInt(3);
        key = eventData.getString(4);
        String title = eventData.getString(5);
        if (!AppSettings.isEmpty(eventData.getString(5))) {
            titleLines = AppSettings.wrapText(title, 32, (width - 8), contentFont);
            // Each title line takes the label font height plus 3; two lines with a 12-pixel font
            // give 30.
            titleHeight = titleLines.length * ((labelFont.getHeight()) + 3);
        }
    }

    public final void applyConfig(TypedVector results) {
        if (results == null) {
            return;
        }
        String title = results.getString(0);
        if (!AppSettings.isEmpty(title)) {
            titleLines = AppSettings.wrapText(title, 32, (width - 8), labelFont);
            titleHeight = titleLines.length * ((labelFont.getHeight()) + 3);
        }
        // -1 keeps the mode read by parseConfig.
        if (results.getInt(1) != -1) {
            selectionMode = results.getInt(1);
        }
        items = results.getVector(2);
        if (items == null) {
            return;
        }
        int size = items.size();
        itemLabels = new String[size];
        itemIds = new String[size];

        for (int i = 0; i < items.size(); i++) {
            // Each item vector holds the label in slot 0, the checked flag in slot 1 (1 means
            // checked) and the id in slot 2.
            TypedVector item = items.getVector(i);
            itemLabels[i] = item.getString(0);
            itemIds[i] = item.getString(2);
        }
        // When the array is kept, the items' slot 1 flags are not read, so a reload with the same
        // number of items or fewer keeps the earlier checks.
        if (selected == null || selected.length < size) {
            selected = new boolean[size];

            for (int i = 0; i < size; i++) {
                TypedVector item = items.getVector(i);
                short isChecked = item.getShort(1);

                if (isChecked == 1) {
                    selected[i] = true;
                } else {
                    selected[i] = false;
                }
            }
        }
        rowHeight = contentFont.getHeight() + 4;
    }

    public final void paintContent(Graphics g) {
        // Space from the widget's top to the bottom of the clip band. Example: clipTop 40,
        // clipHeight 200 and top 60 give 180.
        int contentHeight = clipHeight - (top - clipTop);
        int x1 = left + 8;
        if (scrollOffset == 0 && titleLines != null) {
            titleHeight = titleLines.length * ((labelFont.getHeight()) + 3);
        }
        int y1 = top + 4;
        int right = width - 4;
        clipTo(left, top, right, height);

        theme.paintTiledBackground(g);
        if (rowHeight != 0) {
            // Example: contentHeight 180, titleHeight 30 and rowHeight 20 give (180 - 30 - 4) / 20
            // = 7 rows.
            visibleCount = (((contentHeight - titleHeight - 4) / rowHeight));
        }
        if (scrollOffset == 0) {
            if (titleLines != null) {
                g.setColor(labelColor);
                g.setFont(labelFont);
                for (int j = 0; j < titleLines.length; j++) {

                    g.drawString(titleLines[j], x1, y1, 20);
                    y1 += labelFont.getHeight() + 3;

                }
            }
        } else {
            // When scrolled, the title is not drawn, so one more row is allowed.
            visibleCount++;
        }
        if (itemLabels == null) {
            return;
        }
        visibleEnd = scrollOffset + visibleCount;
        if (visibleEnd > itemLabels.length) {
            visibleEnd = itemLabels.length;
        }
        // A single item is always drawn, even if visibleCount came out as 0.
        if (itemLabels.length == 1) {
            visibleEnd = 1;
        } 

        if (titleLines != null) {
            // Rows under a title are indented by 4 more pixels.
            x1 += 4;
        }
        for (int i = scrollOffset; i < visibleEnd; i++) {
            Image checkmark = null;

            String itemLabel = itemLabels[i];
            g.setFont(contentFont);
            g.setColor(contentColor);
            if (selectionMode == 0) {
                // In single-choice mode, the first checked row is drawn selected and every later
                // checked row is drawn unchecked; with nothing checked, the first item shows as
                // selected. Example: flags false, true, true show row 1 on and row 2 off.
                if (allUnchecked() && !firstMarkedDrawn && i == 0) {
                    checkmark = theme.getRadioCheckedImage();
                    firstMarkedDrawn = true;
                } else if (selected[i] && !firstMarkedDrawn) {
                    checkmark = theme.getRadioCheckedImage();
                    firstMarkedDrawn = true;
                } else {
                    checkmark = theme.getRadioUncheckedImage();
                }
            } else {
                checkmark = selected[i] ? theme.getCheckboxCheckedImage() : theme.getCheckboxUncheckedImage();
            }
            int boxY = y1 - 2;
            // Draws a highlight box and border behind the focused row, 4 pixels narrower under a
            // title.
            if (i == selectedIndex && focused) {
                int listViewWidth = right - 8;
                if (titleLines != null) {
                    listViewWidth -= 4;
                }
                g.setColor(highlightColor);
                g.fillRect(x1 - 2, boxY, listViewWidth, contentFont.getHeight() + 3);
                g.setColor(theme.getBorderColor());
                g.drawRect(x1 - 2, boxY, listViewWidth, contentFont.getHeight() + 3);
            }
            // Centres the image vertically on the row; anchor 20 is Graphics TOP | LEFT.
            g.drawImage(checkmark, x1, boxY + ((contentFont.getHeight() + 2) / 2) - (checkmark.getHeight() / 2), 20);

            int textX = x1 + 15;
            g.setFont(contentFont);
            g.setColor(contentColor);

            // The text is clipped to the part of the row right of the image; when the row lies
            // wholly below the band, drawing stops.
            if (clipTo(textX, y1, right - textX - 2, rowHeight)) {
                if (i == selectedIndex && focused) {
                    // A label at least as wide as the text area scrolls through the ticker, which
                    // is started only if it is not already running.
                    if (contentFont.stringWidth(itemLabels[i]) >= right - textX - 4) {
                        scroller.visibleWidth = right - textX - 4;
                        scroller.font = contentFont;
                        if (!scroller.isAlive()) {
                            scroller = scroller.startTicker();
                        }
                        itemLabel = scroller.scrollText(itemLabels[i]);
                        scroller.setScrolling(true);
                    } else {
                        scroller.setScrolling(false);
                    }
                }
                g.drawString(itemLabel, textX + 4, boxY + (contentFont.getHeight() / 4), 20);

            } else {
                return;
            }

            // Restores the widget clip for the next row's image.
            clipTo(left, top, right, height);
            y1 += rowHeight;

        }
        firstMarkedDrawn = false;
    }

    private boolean allUnchecked() {
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                return false;
            }
        }
        return true;
    }

    public final boolean onKeyPressed(int key) {
        if (itemLabels == null) {
            return false;
        }
        switch (key) {
            case MainCanvas.FIRE:
                // In single-choice mode all checks are cleared first, so FIRE always leaves the
                // row checked; in multiple mode it toggles the row.
                if (selectionMode == 0) {
                    for (int a = 0; a < selected.length; a++) {
                        selected[a] = false;
                    }
                }
                if (selected[selectedIndex]) {
                    selected[selectedIndex] = false;
                } else {
                    selected[selectedIndex] = true;
                }
                repaint();
                return true;

            case MainCanvas.UP:

                // atFirstItem is true at the top, including before the first move. Returning false
                // lets the screen move focus to the previous widget.
                if (atFirstItem == true) {
                    return false;
                }

                // Moves up inside the window, or scrolls the window up one row when the highlight
                // is at its top.
                if (selectedIndex != scrollOffset) {
                    selectedIndex -= 1;
                } else if (scrollOffset != 0) {

                    selectedIndex -= 1;
                    scrollOffset -= 1;
                }
                // Stopping the ticker lets the newly highlighted label start unscrolled.
                onHide();
                repaint();
                atFirstItem = false;
                if (selectedIndex == 0) {
                    atFirstItem = true;
                }
                return true;

            case MainCanvas.DOWN:
                // At the last item, false is returned so the screen can move focus on. Example:
                // with 10 items, visibleCount 7, scrollOffset 0 and selectedIndex 6, the highlight
                // moves to 7 and scrollOffset to 1.
                if (selectedIndex == itemLabels.length - 1) {
                    return false;
                } else if (selectedIndex != scrollOffset + visibleCount - 1) {
                    selectedIndex += 1;
                } else if (scrollOffset + visibleCount < itemLabels.length) {
                    selectedIndex += 1;
                    scrollOffset += 1;
                } else if (scrollOffset + visibleCount == itemLabels.length) {
                    return true;
                }
                onHide();
                repaint();
                atFirstItem = false;
                return true;
        }
        return false;
    }

    public final boolean pressAt(int clickX, int clickY) {

        int startX = left + 2;
        // Rows start below the title only when scrolled to the top. Example: top 50, titleHeight
        // 30 and rowHeight 20 give startY 84, so clickY 110 falls in the second drawn row (104 to
        // 124). Both ends are inclusive, so 104 hits the first row.
        int startY = (top + 4) + (scrollOffset == 0 ? titleHeight : 0);
        if (items != null && items.size() > 0) {
            for (int i = scrollOffset; i < visibleEnd; i++) {
                // The horizontal hit range is left + 2 to width - 5.
                if ((clickX >= startX && clickX <= this.width - 4 - 1) && (clickY >= startY && clickY <= startY + rowHeight)) {
                    selectedIndex = i;
                    setFocused(true);
                    // Same checking rules as FIRE.
                    if (selectionMode == 0) {
                        for (int a = 0; a < selected.length; a++) {
                            selected[a] = false;
                        }
                    }
                    if (selected[selectedIndex]) {
                        selected[selectedIndex] = false;
                    } else {
                        selected[selectedIndex] = true;
                    }
                    break;
                }
                startY += rowHeight;
            }
            repaint();
        }
        // Always reports the press as handled, even when no row was hit.
        return true;
    }

    public final boolean dragAt(int x, int y) {
        // Drags and releases are not consumed.
        return false;
    }

    public final boolean releaseAt(int x, int y) {
        return false;
    }

    /**
     * Clears the labels so nothing is drawn until applyConfig runs again. The checked states are
     * kept.
     */
    public final void onReset() {

        itemLabels = null;
    }

    public final void onDestroy() {
        // Drops the labels and stops the ticker.
        itemLabels = null;
        onHide();
    }

    public final void layout() {
        if (itemLabels != null) {
            if (titleLines != null) {
                // Example: titleHeight 30 and three items with rowHeight 20 give 30 + 62 = 92.
                // Without labels, the height is only the title plus 2.
                this.height = (titleHeight + (itemLabels.length * rowHeight + 2));
            } else {
                this.height = (itemLabels.length * rowHeight + 2);
            }
        } else {
            this.height = titleHeight + 2;
        }
    }

    public final void paintUnfocus() {
        // The ticker stops before the base class redraws the unfocused area.
        scroller.setScrolling(false);
        super.paintUnfocus();
    }

    public final void paintFocus() {
        repaint();
    }

    public final void onHide() {
        scroller.stopTicker();
    }

    public final Hashtable getProperties() {
        // Example: labels A, B, C with ids 1, 2, 3 and A and C checked give key "A,C" and key_ID
        // "1,3". With no labels loaded, the table is empty; with none checked, both values are
        // empty strings.
        Hashtable dataSet = new Hashtable();
        StringBuffer checkedLabels = new StringBuffer();
        StringBuffer checkedIds = new StringBuffer();
        if (itemLabels != null) {
            for (int i = 0; i < itemLabels.length; i++) {
                if (selected[i]) {
                    checkedLabels.append(itemLabels[i]).append(",");
                    checkedIds.append(itemIds[i]).append(",");
                }
            }
            if (checkedLabels.length() > 0) {
                // Drops the trailing comma.
                checkedLabels.deleteCharAt(checkedLabels.length() - 1);
            }
            if (checkedIds.length() > 0) {
                checkedIds.deleteCharAt(checkedIds.length() - 1);
            }
            dataSet.put(key, checkedLabels.toString());
            dataSet.put(key + "_ID", checkedIds.toString());
        }
        return dataSet;

    }
   
}
