/*
 * Draws a bordered table of text cells under an optional centred title, or a block of wrapped
 * message text when there are no rows, and lets keys scroll it by rows and columns. parseConfig
 * picks fonts and colours, and applyConfig then loads rows and columns, turns header text into
 * pixel widths and sizes the rows; applyConfig reads the fonts parseConfig sets, so parseConfig
 * comes first. Key handlers move firstItem, firstColumn and cursorX and repaint; paintContent
 * draws from those values, then resets the cursors and sets the scroll icons.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Table widget. Each entry of "columns" describes a column: style at 0, alignment at 1, width at 2.
 * Each entry of "items" is a table row whose cells vector holds one cell per column. firstColumn is
 * the first column shown and firstItem the first item shown. When the config holds no items but
 * has a message, the widget shows only wrapped message text.
 */
public final class TextListScreen extends SizedWidget {
   /**
    * Field initialisers run after the superclass constructor, so they read whatever width, top and
    * left hold once it has returned.
    */
   private final int textWidth = this.width - 3 - 6;
   private Font textFont;
   private int textColor;
   private Font itemFont;
   private int itemColor;
   private Font selectedFont;
   private int selectedColor;
   private int borderColor;
   private int columnCount;
   private TypedVector columns;
   private TypedVector items;
   private int itemHeight;
   private String[] singleLines;
   private String[] textLines;
   /**
    * Drawing cursors: paintContent moves them across cells and resets them to top+2 and left+3
    * when done, while the horizontal keys shift cursorX between paints to offset the next drawing.
    */
   private int cursorY = this.top + 2;
   private int cursorX = this.left + 3;
   private int visibleRows;
   private int columnWidth;
   private int columnsRight;
   private int firstItem = 0;
   private int firstColumn = 0;
   private int lastColumnWidth = 0;
   public int textAreaHeight;
   public int rowHeight;
   /**
    * overflowed means the first shown column is wider than the widget and the right key pans it;
    * scrollWidth grows with each pan and scrolled is set once it covers that column's width.
    */
   private boolean overflowed = false;
   private boolean scrolled = false;
   private int overflowWidth;
   private int scrollWidth = this.textWidth;
   private int totalWidth = 0;
   private int textHeight;

   public TextListScreen(int x, int y) {
      super(x, y);
   }

   public final void paintContent(Graphics g) {
      g.setClip(this.left + 3, this.top, this.width, this.height);
      if (this.singleLines != null) {
         g.setFont(this.itemFont);
         g.setColor(this.itemColor);
         int blockHeight = this.itemFont.getHeight() * this.singleLines.length;
         // Centres the message block vertically: height 100 with two 15 px lines gives lineY = top
         // + 35. Anchor 20 is Graphics.TOP | Graphics.LEFT.
         int lineY = this.top + (this.height - blockHeight) / 2;

         for(int line = 0; line < this.singleLines.length; ++line) {
            g.drawString(this.singleLines[line], this.cursorX, lineY, 20);
            lineY += this.itemFont.getHeight();
         }

         return;
      }

      // Drops title lines from the bottom until one table row plus 2 px margins fits beneath the
      // title, or only the title's first line is left.
      while(this.height - this.textAreaHeight < this.rowHeight + 2 + 2 && this.textLines != null && this.textLines.length > 1) {
         this.dropLastLine();
         this.updateTextHeight();
      }

      // Recomputed here because dropping title lines frees room for more rows.
      this.updateVisibleRows();
      if (this.textLines != null) {
         this.setFontAndColor(g, this.textFont, this.textColor);
         int lineY = this.cursorY;

         for(int line = 0; line < this.textLines.length; ++line) {
            // Each title line is centred on the widget's midpoint.
            g.drawString(this.textLines[line], this.left + this.width / 2 - g.getFont().stringWidth(this.textLines[line]) / 2, lineY, 20);
            lineY += this.textFont.getHeight();
         }

         this.cursorY += this.textAreaHeight;
      }

      this.columnsRight = this.left + 3;

      // Draws columns left to right until cursorX passes the right edge. columnsRight sums the widths
      // drawn, and the right-scroll key reads it.
      for(int columnIndex = this.firstColumn; columnIndex < this.columnCount && this.cursorX <= this.width; ++columnIndex) {
         TypedVector column = this.columns.getVector(columnIndex);
         short columnStyle = column.getShort(0);
         this.columnWidth = column.getInt(2);
         this.columnsRight += this.columnWidth;

         // Draws rows firstItem through firstItem + visibleRows - 1, one cell per row, moving down
         // by rowHeight.
         for(int itemIndex = this.firstItem; itemIndex < this.firstItem + this.visibleRows; ++itemIndex) {
            TypedVector item = this.items.getVector(itemIndex);
            int alignment = column.getInt(1);
            short itemStyle = item.getShort(0);
            int itemAlignment = item.getInt(1);
            TypedVector cells = item.getVector(2);
            TypedVector cell = cells.getVector(columnIndex);
            String cellText = cell.getString(0);
            int cellColor = cell.getInt(1);
            g.setColor(this.borderColor);
            g.drawRect(this.cursorX, this.cursorY, this.columnWidth, this.rowHeight);
            // A cell colour of -1 leaves the cell unfilled; otherwise the fill sits 2 px inside
            // the border.
            if (cellColor != -1) {
               g.setColor(cellColor);
               g.fillRect(this.cursorX + 2, this.cursorY + 2, this.columnWidth - 3, this.rowHeight - 3);
            }

            this.setFontAndColor(g, this.itemFont, this.itemColor);
            // Selected styling applies when either the column or the row has style 1.
            if (columnStyle == 1 || itemStyle == 1) {
               this.setFontAndColor(g, this.selectedFont, this.selectedColor);
            }

            // A row alignment other than -1 overrides the column's alignment for every cell in
            // that row.
            if (itemAlignment != -1) {
               alignment = itemAlignment;
            }

            int textX = this.cursorX;
            int stringWidth = g.getFont().stringWidth(cellText);
            // 1 centres the text, 2 aligns it right, anything else indents it by 3
            switch(alignment) {
            case 1:
               // With a 60 px column and 20 px text, centring starts at cursorX + 20 and right
               // alignment at cursorX + 40.
               textX += this.columnWidth / 2 - stringWidth / 2;
               break;
            case 2:
               textX += this.columnWidth - stringWidth;
               break;
            default:
               textX += 3;
               break;
            }

            // Centres vertically using half the baseline position rather than the full font
            // height.
            g.drawString(cellText, textX, this.cursorY + (this.rowHeight / 2 - g.getFont().getBaselinePosition() / 2), 20);
            this.cursorY += this.rowHeight;
         }

         this.cursorX += this.columnWidth;
         // Back to the first row, below the title area when there is one, for the next column.
         this.cursorY = this.top + 2;
         if (this.textLines != null) {
            this.cursorY += this.textAreaHeight;
         }
      }

      // Positive when the drawn columns run past the right edge; paintFocus uses it to show the
      // right icon.
      this.overflowWidth = this.cursorX - this.width;
      if (this.focused && this.cursorX > this.width) {
         this.hasRightIcon = true;
      }

      // The first shown column being wider than the widget on its own arms the panning branch of
      // the right key, unless panning has already covered it.
      if (!this.scrolled && this.columns.getVector(this.firstColumn).getInt(2) > this.width) {
         this.overflowed = true;
      }

      this.cursorY = this.top + 2;
      this.cursorX = this.left + 3;
      if (this.focused && this.firstItem + this.visibleRows < this.items.size()) {
         this.hasDownIcon = true;
      }

      if (this.firstColumn > 0) {
         this.hasLeftIcon = true;
      }

      if (this.firstItem > 0) {
         this.hasUpIcon = true;
      }

      this.paintBar();
   }

   private void setFontAndColor(Graphics g, Font font, int color) {
      g.setFont(font);
      g.setColor(color);
   }

   /**
    * Config indices 4, 6 and 8 hold font styles for title, cells and selected cells, each followed
    * by its colour; -1 falls back to the theme label font and colour, or for the selected style to
    * the cell font and colour.
    */
   public final void parseConfig(TypedVector configVector) {
      // populate fields
      this.borderColor = configVector.getInt(3);
      if (configVector.getShort(4) != -1) {
         this.textFont = AppSettings.getFontByStyle(configVector.getShort(4));
         this.textColor = configVector.getInt(5);
      } else {
         this.textFont = theme.getLabelFont();
         this.textColor = theme.getLabelColor();
      }

      if (configVector.getShort(6) != -1) {
         this.itemFont = AppSettings.getFontByStyle(configVector.getShort(6));
         this.itemColor = configVector.getInt(7);
      } else {
         this.itemFont = theme.getLabelFont();
         this.itemColor = theme.getLabelColor();
      }

      if (configVector.getShort(8) != -1) {
         this.selectedFont = AppSettings.getFontByStyle(configVector.getShort(8));
         this.selectedColor = configVector.getInt(9);
      } else {
         this.selectedFont = this.itemFont;
         this.selectedColor = this.itemColor;
      }

   }

   /**
    * Config layout: 0 title, 1 column count, 2 column vectors, 3 rows, 4 message. A null config
    * leaves every field as it was except totalWidth, which is reset.
    */
   public final void applyConfig(TypedVector configVector) {
      this.totalWidth = 0;
      String content = null;
      if (configVector == null) {
         return;
      } else {
         String message = configVector.getString(4);

         this.items = configVector.getVector(3);
 
         this.columnCount = configVector.getInt(1);

         this.columns = configVector.getVector(2);
         
         // Message mode applies only with no rows and non-blank message text; firstColumn and
         // firstItem at -1 mark it, and paintContent then draws only singleLines.
         if (this.items == null && message != null) {
            content = message.trim();
            if (!content.equals("")) {
               this.singleLines = AppSettings.wrapText(content, 32, this.width - 6, this.itemFont);
               if (this.singleLines != null) {
                  this.firstColumn = -1;
                  this.firstItem = -1;
                  return;
               }
            }
         }

         String title;
         if (!AppSettings.isEmpty(title = configVector.getString(0))) {
            this.textLines = AppSettings.wrapText(title, 32, this.width - 3, this.textFont);
            this.updateTextHeight();
         }

         TypedVector column;
         for(int index = 0; index < this.columns.size(); ++index) {
            column = this.columns.getVector(index);
            // Column entry 2 arrives as header text and is replaced by an Integer pixel width: the
            // wider of its cell-font and selected-font widths plus 12, so 30 and 34 px give 46.
            content = column.getString(2);
            int itemWidth = this.itemFont.stringWidth(content);
            int selectedWidth = this.selectedFont.stringWidth(content);
            int paddedWidth = itemWidth > selectedWidth?itemWidth + 12:selectedWidth + 12;
            this.columns.getVector(index).setElementAt(new Integer(paddedWidth), 2);
            this.totalWidth += paddedWidth;
         }

         // Tables narrower than the widget are stretched to it; wider ones keep their natural
         // widths and scroll.
         if (this.totalWidth < this.width - 3) {
            this.scaleColumns(this.totalWidth);
         }

         // Rows fit the taller of the two cell fonts, plus 6 px.
         this.itemHeight = this.itemFont.getHeight() >= this.selectedFont.getHeight()?this.itemFont.getHeight():this.selectedFont.getHeight();
         this.rowHeight = this.itemHeight + 6;
         this.updateVisibleRows();
      }
   }

   private void updateVisibleRows() {
      // Counts rows that fit below the title area (textHeight + 4) or below 4 px of margin, capped
      // at the row count; height 120, textHeight 30 and rowHeight 20 give (120 - 2 - 34) / 20 = 4.
      this.visibleRows = this.textLines != null?(this.height - 2 - (this.textHeight + 2 + 2)) / this.rowHeight:(this.height - 2 - 2) / this.rowHeight;
      if (this.items.size() < this.visibleRows) {
         this.visibleRows = this.items.size();
      }

   }

   /**
    * Scales each width by (width - 6) / totalWidth: widths 40 and 60 in a 176 px widget become 68
    * and 102; integer division can leave the sum a few pixels short.
    */
   private void scaleColumns(int totalWidth) {
      int maxColumnWidth = this.width - 6;
      int index = 0;
      TypedVector column;
      int thisWidth;
      for (index = 0; index < this.columns.size(); ++index) {
         column = this.columns.getVector(index);
         thisWidth = column.getInt(2);
         thisWidth = thisWidth * maxColumnWidth / totalWidth;
         column.setElementAt(new Integer(thisWidth), 2);
      }

   }

   /**
    * Copies every line but the last; with a single line textLines stays unchanged.
    */
   private void dropLastLine() {
      if (this.textLines.length > 1) {
         String[] dest = new String[this.textLines.length - 1];
         int index = 0;

         for(index = 0; index < this.textLines.length; ++index) {
            if (index == this.textLines.length - 2) {
               dest[index] = this.textLines[index];
               break;
            }

            dest[index] = this.textLines[index];
         }

         this.textLines = dest;
      }
   }

   /**
    * Keys 1 and 6 step a row up or down, 2 and 5 move or pan left and right, 8 and 13 are consumed
    * with no effect, and every other key is passed on by returning false.
    */
   public final boolean onKeyPressed(int key) {
      switch(key) {
      case 1:
         if (this.firstItem == 0) {
            return false;
         }

         --this.firstItem;
         if (this.firstItem == 0) {
            this.hasUpIcon = false;
         }

         // paintContent resets cursorX after each paint, so a vertical step reapplies the
         // horizontal shift that scrollWidth and lastColumnWidth imply while a wide column is
         // panned.
         if (this.scrollWidth > this.textWidth) {
            this.cursorX -= this.scrollWidth - this.textWidth;
         }

         if (this.scrollWidth == this.textWidth && this.scrolled) {
            this.cursorX += this.scrollWidth - this.lastColumnWidth;
         }

         this.repaint();
         return true;
      case 2:
         // Refused only at the first column once panning set scrolled and left cursorX negative;
         // otherwise panning state is cleared and the view steps one column back if it can.
         if (this.firstColumn == 0 && this.scrolled && this.cursorX < 0) {
            return false;
         } else {
            this.scrollWidth = this.textWidth;
            if (this.firstColumn != 0) {
               --this.firstColumn;
            }

            if (this.firstColumn == 0) {
               this.hasLeftIcon = false;
            }

            this.overflowed = false;
            this.scrolled = false;
            this.repaint();
            return true;
         }
      case 3:
      case 4:
      default:
         return false;
      case 5:
         // Nothing to reveal when the drawn columns end before the right edge, or when the last
         // column is shown and is not being panned.
         if (this.columnsRight < this.width) {
            return false;
         } else if (this.firstColumn + 1 == this.columnCount && !this.overflowed) {
            return false;
         } else {
            this.scrolled = false;
            ++this.firstColumn;
            // While panning, firstColumn is put back, cursorX moves left by scrollWidth - 6 and
            // scrollWidth grows by textWidth - 6. With textWidth 167 and a 400 px column the first
            // press shifts 161 and gives 328, still short; the next reaches 489, which covers 400,
            // so cursorX moves back by 489 - 400 + 2 = 91 and scrolled is set.
            if (this.overflowed) {
               --this.firstColumn;
               this.cursorX -= this.scrollWidth - 6;
               this.scrollWidth += this.textWidth - 6;
               this.lastColumnWidth = this.columns.getVector(this.firstColumn).getInt(2);
               if (this.lastColumnWidth > this.scrollWidth) {
                  this.scrolled = false;
                  this.overflowed = true;
               } else {
                  this.cursorX += this.scrollWidth - this.lastColumnWidth + 2;
                  this.scrollWidth = this.textWidth;
                  this.scrolled = true;
                  this.overflowed = false;
               }
            }

            if (this.firstColumn == 0 && this.cursorX < 0 || this.firstColumn > 0) {
               this.hasLeftIcon = true;
            }

            this.hasRightIcon = false;
            this.repaint();
            return true;
         }
      case 6:
         // Stops once the last row is already visible.
         if (this.firstItem + this.visibleRows == this.items.size()) {
            return false;
         } else {
            ++this.firstItem;
            if (this.scrollWidth > this.textWidth) {
               this.cursorX -= this.scrollWidth - this.textWidth;
            }

            if (this.scrollWidth == this.textWidth && this.scrolled) {
               this.cursorX += this.scrollWidth - this.lastColumnWidth;
            }

            if (this.firstItem != 0) {
               this.hasUpIcon = true;
            }

            this.hasDownIcon = false;
            this.repaint();
            return true;
         }
      case 7:
         return false;
      case 8:
      case 13:
         return true;
      }
   }

   public final void onHide() {
      this.scrolled = false;
      this.clearIcons();
      this.clearBar();
   }

   /**
    * Only table mode takes focus; the icon checks repeat those in paintContent so the icons show
    * before the next paint.
    */
   public final void paintFocus() {
      if (this.singleLines == null) {
         this.focused = true;
         if (this.firstItem + this.visibleRows < this.items.size()) {
            this.hasDownIcon = true;
         }

         if (this.overflowWidth > 0) {
            this.hasRightIcon = true;
         }

         if (this.firstColumn == 0 && this.cursorX < 0 || this.firstColumn > 0) {
            if (this.firstItem != 0) {
               this.hasUpIcon = true;
            }
         }

         super.paintFocus();
      }
   }

   public final void onDestroy() {
      this.clearIcons();
      this.clearBar();
   }

   /**
    * Needs non-null textLines; textAreaHeight adds a 2 px gap below the title.
    */
   public final void updateTextHeight() {
      this.textHeight = this.textLines.length * this.textFont.getHeight();
      this.textAreaHeight = this.textHeight + 2;
   }
}
