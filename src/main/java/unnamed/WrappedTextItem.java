/*
 * Draws a block of word-wrapped text, optionally as an underlined link that dispatches its
 * configured content. parseConfig sets font, colour, text and alignment, applyConfig may replace
 * the text and add parameters, layout sizes the block from the line count and paintContent draws
 * it. Key code 8, or a touch release inside the bounds, dispatches when config is set.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedTextItem extends BaseComponent
{
  private Font font;
  private String[] labels;
  private int color;
  private int alignment;
  private Hashtable itemParams;

  public WrappedTextItem(int top, Font labelFont, int labelColor, Font contentFont, int contentColor)
  {
    super(top, labelFont, labelColor, contentFont, contentColor);
  }

  public final void parseConfig(TypedVector content) {
    // Style -1 means use the label font and colour passed to the constructor.
    if (content.getShort(3) != -1) {
      this.font = AppSettings.getFontByStyle(content.getShort(3));
      this.color = content.getInt(4);
    }
    else {
      this.font = this.labelFont;
      this.color = this.labelColor;
    }

    String text = content.getString(5);

    if (!AppSettings.isEmpty(text)) {
      // Text is wrapped to the width less 8 pixels of margin; empty text leaves any earlier lines
      // in place.
      this.labels = AppSettings.wrapText(text, 32, this.width - 8, this.font);
    }

    this.alignment = content.getInt(6);
  }

  /**
   * Wraps with the font set by parseConfig, so that must run first.
   */
  public final void applyConfig(TypedVector items)
  {
    String text = items.getString(0);

    if (!AppSettings.isEmpty(text)) {
      this.labels = AppSettings.wrapText(text, 32, this.width - 8, this.font);
    }

    this.itemParams = items.getHashtable(1);
  }

  public final void layout()
  {
    int lineCount = 0;

    if (this.labels != null) {
      lineCount = this.labels.length;
    }

    // Each line takes the font height plus 2: three lines of a 12-pixel font give 42, or 45 when
    // linked.
    this.height = (lineCount * this.font.getHeight() + lineCount * 2);

    // Linked text gets one extra pixel per line for the underline.
    if (this.config != null) {
      this.height = (lineCount * (this.font.getHeight() + 1) + lineCount * 2);
    }
  }

  public final void paintContent(Graphics g) {
    g.setColor(this.color);
    g.setFont(this.font);

    int lastX = this.width - 8;

    int firstX = this.left + 8;

    int y = this.top;
    int k;
    if (this.labels != null) {
      for (k = 0; k < this.labels.length; k++) {
        int lineStart = 0;

        int lineEnd = 0;

        // 0 aligns left, 1 centres, any other value aligns right.
        if (this.alignment == 0) {
          g.drawString(this.labels[k], firstX, y, 20);
          lineEnd = firstX + this.font.stringWidth(this.labels[k]);

          lineStart = firstX;
        }
        else if (this.alignment == 1) {
          // Centring uses width less 8 and does not add left: width 100 and a 40-pixel line put
          // the text at x 26.
          g.drawString(this.labels[k], (lastX - this.font.stringWidth(this.labels[k])) / 2, y, 20);
          lineStart = (lastX - this.font.stringWidth(this.labels[k])) / 2;
          lineEnd = lineStart + this.font.stringWidth(this.labels[k]);
        } else {
          // Anchor 24 is TOP|RIGHT, so the text ends at lastX and the underline runs from lastX
          // back to the text's start.
          g.drawString(this.labels[k], lastX, y, 24);
          lineStart = lastX;
          lineEnd = lastX - this.font.stringWidth(this.labels[k]);
        }

        if (this.config != null) {
          // Incrementing y here also moves each following line down one pixel, matching the extra
          // pixel in layout.
          y++;
          g.drawLine(lineStart, y + this.font.getHeight(), lineEnd, y + this.font.getHeight());
        }

        y += this.font.getHeight() + 2;
      }
    }
  }

  public final boolean onKeyPressed(int keyCode) {
    if ((keyCode == 8) && (this.config != null)) {
      TypedVector contentVector = this.config.getVector(0);
      Hashtable params = contentVector.getHashtable(2);

      // With no parameters yet, the item's own table is set; otherwise the two are merged via
      // copyHashtable.
      if (params == null) {
        contentVector.setElementAt(this.itemParams, 2);
      }
      else if (this.itemParams != null) {
        AppSettings.copyHashtable(this.itemParams, params);
      }

      RequestDispatcher.dispatchRequest(contentVector);
      return true;
    }
    return false;
  }

  public final void paintFocus() {
    super.repaint();
    super.paintFocus();
  }

  public final void onDestroy()
  {
    this.labels = null;
  }

  public final boolean pressAt(int px, int py)
  {
    int firstX = this.left + 8;

    int lastX = this.width - 8;
    // A press only focuses the item. Dispatch happens on a release inside the bounds.
    if (this.active) {
      // firstX plus lastX equals left plus width, so the x test spans left+8 to left+width
      // exclusive, narrower than releaseAt's inclusive range.
      if ((px > firstX) && (px < firstX + lastX) && (py > this.top) && (py < this.top + this.height))
      {
        setFocused(true);
        super.repaint();
        return true;
      }
    }

    return false;
  }

  public final boolean releaseAt(int px, int py)
  {
    if ((this.active) && (px >= this.left) && (px <= this.left + this.width) && (py >= this.top) && (py <= this.top + this.height)) {
      // onKeyPressed returns false when config is null, so a release on plain text is not
      // consumed.
      return onKeyPressed(8);
    }

    return false;
  }

  public final boolean dragAt(int px, int py) {
    return false;
  }
}
