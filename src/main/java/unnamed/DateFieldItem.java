/*
 * Edits a date as separate day, month and year parts laid out by a pattern such as "dd/MM/yyyy",
 * and draws them in one box with the focused part highlighted. Configuration supplies the pattern,
 * the separator and the starting text. layoutFields slices that text into dayText, monthText and
 * yearText, and formatPattern rebuilds text from those parts on each paint. Left and right keys
 * pad the current part and move focus through fieldChars, and digit keys rebuild the part through
 * typeDigit. A tap opens a platform DateField form, and its OK command writes the chosen date
 * back. isFocusable and getProperties normalize and check the parts before focus leaves or the
 * value is read.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public final class DateFieldItem extends BaseComponent implements CommandListener {
  /**
   * Pattern with "d", "M" and "y" runs. "MMM" means a month name and turns off digit entry, and
   * "yyyy" means a four-digit year. applyConfig replaces its "/" with separator.
   */
  private String pattern;
  private String fieldName;
  private String label;
  /**
   * The whole formatted date, rebuilt from the three part buffers by formatPattern. It is null
   * until configured or first painted.
   */
  private StringBuffer text;
  private String separatorString;
  private char separator = '/';
  /**
   * Set to width minus 8 in parseConfig. The box that is drawn is 8 pixels narrower again.
   */
  private int innerWidth;
  /**
   * Part buffers. Blanks mean the part is being typed, and letters mean a placeholder such as
   * "dd".
   */
  private StringBuffer dayText;
  private StringBuffer monthText;
  private StringBuffer yearText;
  private final String[] monthNames = new String[]{
    "Jan", "Feb", "Mar",
    "Apr", "May", "Jun",
    "Jul", "Aug", "Sep",
    "Oct", "Nov", "Dec",
  };
  /**
   * moveFocus sets at most one of these. The set flag picks the part that is highlighted and that
   * receives digits.
   */
  private boolean dayFocused = false;
  private boolean monthFocused = false;
  private boolean yearFocused = false;
  /**
   * Starts are the indexes of each part in pattern, or -1 if the part is absent. Positions are
   * pixel offsets of each part inside the box, used to place the highlight.
   */
  private int dayStart,monthStart,yearStart,dayPos,monthPos,yearPos;
  /**
   * The pattern reduced to one letter per part, for example "dd/MM/yyyy" gives "dMy". Its order
   * drives focus movement.
   */
  private String fieldChars;
  /**
   * Box geometry recorded in paintContent and reused by the touch handlers.
   */
  public int itemY = 0;
  public int itemX = 0;
  public int itemHeight = 0;
  public int itemWidth = 0;
  /**
   * While true, paintContent skips all drawing.
   */
  private boolean typing = false;
  /**
   * True once enterDigit has blanked the focused part, so later digits append to it. Arrow keys
   * and focus changes reset it.
   */
  private boolean fresh = false;

  public DateFieldItem(int top,
                       Font labelFont,
                       int labelColor,
                       Font contentFont,
                       int contentColor) {
    super(top,
          labelFont,
          labelColor,
          contentFont,
          contentColor);
  }

  /**
   * Reads the field name, pattern and optional label from positions 3, 4 and 5. width must already
   * be set, because innerWidth is derived from it.
   */
  public final void parseConfig(TypedVector contentList) {
    fieldName = contentList.getString(3);
    pattern = contentList.getString(4);
    if (!AppSettings.isEmpty(contentList.getString(5))) {
      label = contentList.getString(5);
    }
    innerWidth = width - 8;
  }

  /**
   * Positions in data: 0 is the label (ignored if empty), 1 the pattern, 2 the separator, 3 the
   * initial text. The first separator character replaces each "/" in pattern, so "dd/MM/yyyy" with
   * "-" becomes "dd-MM-yyyy". text is set only while it is still null, from data or from today's
   * date.
   */
  public final void applyConfig(TypedVector data) {
    if (!AppSettings.isEmpty(data.getString(0))) {
      label = data.getString(0);
    }
    pattern = data.getString(1);
    separatorString = data.getString(2);
    separator = separatorString.charAt(0);
    pattern = pattern.replace('/', separator);
    if (text == null) {
      if (AppSettings.isEmpty(data.getString(3))) {
        text = new StringBuffer(AppSettings.formatDatePattern(new Date(),pattern).toString());
      }
      else {
        text = new StringBuffer(data.getString(3));
      }
    }
    // Parts are sliced from text only when it holds no blanks.
    if (!hasSpace(text)) {
      layoutFields(true);
    }
  }

  /**
   * Finds each part's index in pattern, computes pixel offsets unless clean is set, and rebuilds
   * fieldChars. Unless a part is mid-entry (fresh), it then re-slices the part buffers from text.
   * With clean true, the positions stay equal to the character indexes.
   */
  private void layoutFields(boolean clean) {
    dayStart = pattern.indexOf("d");
    dayPos = pattern.indexOf("d");
    monthStart = pattern.indexOf("M");
    monthPos = pattern.indexOf("M");
    yearStart = pattern.indexOf("y");
    yearPos = pattern.indexOf("y");

    // Each offset is the width of the parts before it, each part measured with a trailing
    // separator. Example: "dd/MM/yyyy" gives day 0, month dayWidth and year dayWidth + monthWidth.
    if (!clean) {
      int dayWidth = 0;

      // A pattern without a day leaves dayText null, so its width stays 0.
      if (dayText != null) {
        dayWidth = contentFont.stringWidth(dayText.toString() + separator);
      }
      int monthWidth = contentFont.stringWidth(monthText.toString() + separator);
      int yearWidth = contentFont.stringWidth(yearText.toString() + separator);

      if (dayStart > -1) {
        if (dayStart < monthStart) {
          if (dayStart < yearStart) {
            dayPos = 0;
            if (monthStart < yearStart) {
              setFieldPositions(0,dayWidth,dayWidth + monthWidth);
            }
            else {
              setFieldPositions(0,dayWidth + yearWidth,dayWidth);
            }
          }
          else {
            setFieldPositions(yearWidth,yearWidth + dayWidth,0);
          }
        }
        else if (dayStart > monthStart) {
          if (monthStart < yearStart) {
            if (dayStart < yearStart) {
              setFieldPositions(monthWidth,0,monthWidth + dayWidth);
            }
            else {
              setFieldPositions(monthWidth + yearWidth,0,monthWidth);
            }
          }
          else {
            setFieldPositions(yearWidth + monthWidth,yearWidth,0);
          }
        }
      }
      else if (monthStart < yearStart) {
        setFieldPositions(-1,0,monthWidth);
      }
      else {
        setFieldPositions(-1,yearWidth,0);
      }
    }
    fieldChars = toFieldChars(pattern);
    // Slice lengths follow the pattern: 2 for the day, 3 for "MMM" or else 2, and 4 for "yyyy" or
    // else 2. text must reach each part's end, or substring throws.
    if (!fresh) {
      if (dayStart != -1) {
        dayText = new StringBuffer(text.toString().substring(dayStart,dayStart + 2));
      }
      if (monthStart != -1) {
        if (pattern.indexOf("MMM") > -1) {
          monthText = new StringBuffer(text.toString().substring(monthStart,monthStart + 3));
        }
        else {
          monthText = new StringBuffer(text.toString().substring(monthStart,monthStart + 2));
        }
      }
      if (yearStart != -1) {
        if (pattern.indexOf("yyyy") > -1) {
          yearText = new StringBuffer(text.toString().substring(yearStart,yearStart + 4));
        }
        else {
          yearText = new StringBuffer(text.toString().substring(yearStart,yearStart + 2));
        }
      }
    }
  }

  private void setFieldPositions(int d, int m, int y) {
    dayPos = d;
    monthPos = m;
    yearPos = y;
  }

  /**
   * Removes the separators and collapses each run to one letter. "MMM" and "yyyy" are tested
   * before their shorter forms, so "dd/MMM/yyyy" with no separatorString becomes "dMy".
   */
  private String toFieldChars(String pattern) {
    if (separatorString != null) {
      pattern = AppSettings.replaceAll(pattern,separatorString,"");
    }
    else {
      pattern = AppSettings.replaceAll(pattern,"/","");
    }
    if (pattern.indexOf("dd") > -1) {
      pattern = AppSettings.replaceAll(pattern,"dd","d");
    }
    if (pattern.indexOf("MM") > -1) {
      if (pattern.indexOf("MMM") > -1) {
        pattern = AppSettings.replaceAll(pattern,"MMM","M");
      }
      else {
        pattern = AppSettings.replaceAll(pattern,"MM","M");
      }
    }
    if (pattern.indexOf("yy") > -1) {
      if (pattern.indexOf("yyyy") > -1) {
        pattern = AppSettings.replaceAll(pattern,"yyyy","y");
      }
      else {
        pattern = AppSettings.replaceAll(pattern,"yy","y");
      }
    }
    return pattern;
  }

  /**
   * Height is the content line plus 4 pixels of padding, plus the label line and a 3-pixel gap
   * when there is a label. paintContent uses the same spacing.
   */
  public final void layout() {
    int labelSpace = 0;
    if (label != null) {
      labelSpace = labelFont.getHeight() + 3;
    }
    height = labelSpace + contentFont.getHeight() + 4;
  }

  public final void paintContent(Graphics g) {
    // A field with style -1 gets today's date on its first paint.
    if (style == -1 && text == null) {
      if (pattern != null) {
        text = new StringBuffer(AppSettings.formatDatePattern(new Date(),pattern).toString());
      }
      layoutFields(true);
    }
    // Draws the label, then the background box, then the focused part's highlight at itemX + 2
    // plus its pixel offset, then the rebuilt text.
    if (!typing) {
      itemY = top;
      itemX = left + 8;
      if (label != null) {
        g.setColor(labelColor);
        g.setFont(labelFont);
        g.drawString(label, itemX, itemY, 20);
        itemY += labelFont.getHeight() + 3;
      }
      itemHeight = contentFont.getHeight() + 4;
      g.setColor(theme.getHighlightColor());
      itemWidth = innerWidth - 8;
      g.fillRect(itemX, itemY, itemWidth, itemHeight);
      int clipY = g.getClipY();
      int clipHeight = g.getClipHeight();
      // If the clip starts above the box and is taller than it, the clip keeps its own vertical
      // extent. Otherwise it is narrowed to the box. A false result from clipTo ends the paint.
      if (clipY < itemY && clipHeight > itemHeight) {
        if (!clipTo(itemX, clipY, innerWidth + 8, clipHeight)) {
          return;
        }
      }
      else if (!clipTo(itemX, itemY, innerWidth + 8, itemHeight)) {
        return;
      }
      g.setColor(theme.getHighlightColor());
      if (focused) {
        if (dayFocused) {
          g.fillRect(itemX + 2 + dayPos, itemY + 2, contentFont.stringWidth(dayText.toString()), itemHeight - 4);
        }
        else if (monthFocused) {
          g.fillRect(itemX + 2 + monthPos, itemY + 2, contentFont.stringWidth(monthText.toString()), itemHeight - 4);
        }
        else if (yearFocused) {
          g.fillRect(itemX + 2 + yearPos, itemY + 2, contentFont.stringWidth(yearText.toString()), itemHeight - 4);
        }
      }
      g.setColor(contentColor);
      g.setFont(contentFont);
      // text is regenerated from the part buffers on every paint, so edits to the buffers show up
      // here.
      text = new StringBuffer();
      text.append(formatPattern(pattern));
      g.drawString(text.toString(), itemX + 2, itemY + 2, 20);
    }
  }

  /**
   * Left or right finishes the current part by zero-padding it, when it has no blanks or
   * placeholder letters. It then moves focus and rebuilds text and the offsets. The day limit
   * comes from daysInMonth, and an "MMM" month is never padded. Returns true only for these two
   * keys.
   */
  public final boolean onKeyPressed(int src) {
    if (src == Canvas.RIGHT || src == Canvas.LEFT) {
      fresh = false;
      if (dayFocused) {
        if(!hasSpace(dayText)) {
          if(!hasFormatLetters(dayText)) {
            padAndCheckMin(dayText, 2, 0, daysInMonth());
          }
        }
        moveFocus(src,'d');
      }
      else if (monthFocused) {
        if (!hasSpace(monthText)) {
          if(!hasFormatLetters(monthText) && pattern.indexOf("MMM") == -1) {
            padAndCheckMin(monthText, 2, 0, 12);
          }
        }
        moveFocus(src,'M');
      }
      else if (yearFocused){
        if (!hasSpace(yearText)) {
          if(!hasFormatLetters(yearText)) {
            if (pattern.indexOf("yyyy") > -1) {
              padAndCheckMin(yearText, 4, 0, 9999);
            }
            else {
              padAndCheckMin(yearText, 2, 0, 9999);
            }
          }
        }
        moveFocus(src,'y');
      }
      // text is rebuilt before layoutFields, because layoutFields re-slices the buffers from it
      // now that moveFocus has cleared fresh.
      text.delete(0,text.length());
      text.append(formatPattern(pattern));
      layoutFields(false);
      repaint();
      return true;
    }
    return false;
  }

  /**
   * True when the buffer still holds a placeholder letter "d", "m" or "y", as set by isFocusable
   * ("dd", "mm", "yyyy"). For "MMM" patterns it is always false.
   */
  private boolean hasFormatLetters(StringBuffer s) {
    String stringBuffer;
    if ((pattern.indexOf("MMM") == -1) &&
      ((stringBuffer = s.toString()).indexOf("d") != -1 ||
       stringBuffer.indexOf("m") != -1 ||
       stringBuffer.indexOf("y") != -1)) {
       return true;
    }
    return false;
  }

  /**
   * Examines text rather than s. It is true when placeholder letters and digits are mixed, for
   * example "12/mm/yyyy".
   */
  private boolean isIncomplete(StringBuffer s) {
    if (hasFormatLetters(text)) {
      if (hasDigits()) {
        return true;
      }
    }
    return false;
  }
  /**
   * True when text has any character from '0' to '9'. The bounds '/' and ':' are the ASCII
   * neighbours of those digits.
   */
  private boolean hasDigits() {
    char ch;
    for (int i = 0; i < text.toString().length(); i++) {
      ch = text.toString().charAt(i);
      if (ch > '/' && ch < ':') {
        return true;
      }
    }
    return false;
  }
  /**
   * Key codes 48..57 are passed to typeDigit. The first digit after a focus change is passed as a
   * blank, because c becomes the typed character only once fresh is set, so that call only blanks
   * the part. All keys are ignored for "MMM" patterns.
   */
  public final boolean onKeyReleased(int keyCode) {
    char c =' ';
    if (pattern.indexOf("MMM") > -1) {
      return false;
    }
    if (keyCode > 47 && keyCode < 58) {
      if (fresh){
        c = (char) keyCode;
      }
      typeDigit(c);
      repaint();
      return true;
    }
    return false;
  }

  /**
   * Returns 31 while the year or month is blank or a placeholder. A two-digit year counts as 2000
   * plus its value. Months 4, 6, 9 and 11 give 30. February gives 29 when the year is divisible by
   * 400, or by 4 but not by 100, and 28 otherwise. An unknown month name shows the error and
   * returns -1.
   */
  private int daysInMonth() {
    int days = 31;
    if (hasSpace(yearText) || hasSpace(monthText) ||
        hasFormatLetters(yearText) || hasFormatLetters(monthText)) {
      return days;
    }
    int year = 0;
    if (pattern.indexOf("yyyy") > -1) {
      year = Integer.parseInt(yearText.toString());
    }
    else {
      year = Integer.parseInt(yearText.toString()) + 2000;
    }
    int month = 0;
    if (pattern.indexOf("MMM") > -1) {
      int idx = monthIndex(monthText.toString());
      if (idx == -1) {
        showInvalidDateError();
        return -1;
      }
      month = idx + 1;
    }
    else {
      month = Integer.parseInt(monthText.toString());
    }
    if (month == 4 || month == 6 || month == 9 || month == 11) {
      days = 30;
    }
    if (month == 2) {
      if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
        days = 29;
      }
      else {
        days = 28;
      }
    }
    return (days);
  }

  /**
   * Case-insensitive lookup in monthNames, so "mar" gives 2 and an unknown name gives -1.
   */
  private int monthIndex(String monthName) {
    for (int i = 0; i < monthNames.length; i++) {
      if (monthNames[i].toLowerCase().equals(monthName.toLowerCase())) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Steps one letter right or left in fieldChars and wraps around. Past the end, charAt throws and
   * focus goes to the first letter. Before the start, it goes to the last letter. With from '*',
   * which is absent, indexOf gives -1, so RIGHT lands on index 0.
   */
  private void moveFocus(int src, char from) {
    char c = from;
    fresh = false;
    try {
      if (src == Canvas.RIGHT) {
        c = fieldChars.charAt(fieldChars.indexOf(from) + 1);
      }
      else if (src == Canvas.LEFT) {
        c = fieldChars.charAt(fieldChars.indexOf(from) - 1);
      }
    }
    catch (StringIndexOutOfBoundsException e) {
      if (src == Canvas.RIGHT) {
        c = fieldChars.charAt(0);
      }
      else if (src == Canvas.LEFT) {
        c = fieldChars.charAt(fieldChars.length() -1);
      }
    }
    switch (c) {
      case 'd':
        dayFocused = true;
        monthFocused = false;
        yearFocused = false;
        break;
      case 'M':
        dayFocused = false;
        monthFocused = true;
        yearFocused = false;
        break;
      case 'y':
        dayFocused = false;
        monthFocused = false;
        yearFocused = true;
        break;
    }
  }

  /**
   * Routes the digit to the focused part with its width: 2 for day and month, and 4 or 2 for the
   * year.
   */
  private void typeDigit(char c) {
    if (dayFocused) {
      enterDigit(dayText, 2, c, 'd');
    }
    else if (monthFocused) {
      enterDigit(monthText, 2, c, 'M');
    }
    else if (yearFocused) {
      if (pattern.indexOf("yyyy") > -1) {
        enterDigit(yearText, 4, c, 'y');
      }
      else {
        enterDigit(yearText, 2, c ,'y');
      }
    }
  }

  /**
   * The first call fills buf with length blanks. Later calls clear a buffer that still holds blanks
   * and then append. Example: "  ", then "1", then "12".
   */
  private void enterDigit(StringBuffer buf, int length, char c, char field) {
    if (!fresh) {
      buf.delete(0,buf.length());
      for (int i = 0; i < length; i++) {
        buf.append(" ");
      }
      fresh = true;
    }
    else {
      if (hasSpace(buf)) {
        buf.delete(0,buf.length());
      }
      buf.append(c);
    }
    // A field holding length characters and no blanks is complete. Positions are recomputed and
    // focus moves right.
    if (buf.length() == length) {
      if (!hasSpace(buf)) {
        // layoutFields runs while fresh is still true, so it only updates the offsets and does not
        // re-slice the buffers from the older text.
        layoutFields(false);
        moveFocus(Canvas.RIGHT,field);
      }
    }
  }

  /**
   * Blank characters mark a part that is still being typed.
   */
  private boolean hasSpace(StringBuffer buf) {
    if ((buf.toString()).indexOf(" ") > -1) {
      return true;
    }
    return false;
  }

  /**
   * A buffer of exactly length is reset to zeros plus min when it is below min. A 4-digit field is
   * left-padded, for example "5" becomes "0005", and then rechecked. Other lengths get one leading
   * "0", so "7" becomes "07". parseInt throws on non-digits.
   */
  private void padAndCheckMin(StringBuffer field, int length, int min, int max) {
    if (field.length() == length) {
      int value = Integer.parseInt(field.toString());
      if (value < min) {
        field.delete(0,field.length());
        for (int i = 0; i < length -1; i++) {
          field.append("0");
        }
        field.append(min);
        return;
      }
    }
    else if (length == 4) {
      int missing = 4 - field.length();
      for (int i = 0; i < missing; i++) {
        field.insert(0,"0");
      }
      padAndCheckMin(field,length,min,max);
    }
    else {
      field.insert(0,"0");
    }
  }

  /**
   * Returns false when a full-length buffer parses outside min..max, for example month "13", or
   * day "31" against a February maximum of 28. A null or shorter buffer returns true. For length 4
   * a shorter buffer is first left-padded with zeros in place.
   */
  private boolean checkRange(StringBuffer field, int length, int min, int max) {
    if (field == null) {
      return true;
    }
    if (field.length() == length) {
      int value = Integer.parseInt(field.toString());
      if (value > max) {
        return false;
      }
      else if (value < min) {
        return false;
      }
    }
    else if (length == 4) {
      int missing = 4 - field.length();
      for (int i = 0; i < missing; i++) {
        field.insert(0,"0");
      }
      checkRange(field,length,min,max);
    }
    return true;
  }

  /**
   * Pads the parts and rebuilds text, then returns it under fieldName. With no text the table is
   * empty.
   */
  public final Hashtable getProperties() {
    if (text != null) {
      normalizeFields();
    }
    Hashtable d = new Hashtable();
    if (text != null) {
      d.put(fieldName, text.toString());
    }
    return d;
  }

  /**
   * Focus always enters on the first part in pattern order, through the '*' case of moveFocus.
   */
  public final void paintFocus() {
    fresh = false;
    moveFocus(Canvas.RIGHT,'*');
    repaint();
  }

  /**
   * super.paintUnfocus runs only when isFocusable passes. That check also normalizes the parts, or
   * resets them when they are invalid.
   */
  public final void paintUnfocus() {
    if (isFocusable()) {
      super.paintUnfocus();
    }
  }

  /**
   * A release inside the box's horizontal span, between top (label included) and the box bottom,
   * opens the picker. Always returns false.
   */
  public final boolean releaseAt(int x, int y) {
    int bottom = itemBottom();
    if (active && x > itemX && x < itemX + itemWidth &&
        y > this.top && y < bottom) {
      openDatePicker();
    }
    return false;
  }

  /**
   * Uses the same hit area as releaseAt. A hit focuses the item and reports the press as handled.
   */
  public final boolean pressAt(int x, int y) {
    int bottom = itemBottom();
    if (active && x > itemX && x < itemX + itemWidth &&
        y > this.top && y < bottom) {
      setFocused(true);
      repaint();
      return true;
    }
    return false;
  }

  /**
   * The box bottom is top, plus the label height and a 3-pixel gap when there is a label, plus
   * itemHeight as last painted.
   */
  private int itemBottom() {
    int fieldTop = this.top;
    if (label != null) {
      fieldTop += labelFont.getHeight() + 3;
    }
    return fieldTop + itemHeight;
  }

  /**
   * Shows a platform Form with one DateField preset from the parts, plus Cancel and OK commands.
   * commandAction handles the result.
   */
  public final void openDatePicker() {
    Form f;
    DateField defaultDate;
    if (label == null) {
      defaultDate = new DateField("", DateField.DATE);
    }
    else {
      defaultDate = new DateField(label, DateField.DATE);
    }
    defaultDate.setDate(buildCalendarDate());
    f = new Form(label);
    f.addCommand(new Command("Cancel", Command.BACK, 1));
    f.addCommand(new Command("OK", Command.OK, 1));
    f.append(defaultDate);
    f.setCommandListener(this);
    Display.getDisplay(AppMidlet.instance).setCurrent(f);
  }

  /**
   * Starts from the current time and overrides day, month and year. The month is 0-based, so "03"
   * sets 2, and a two-digit year counts as 2000 plus its value. Parse failures fall back to now,
   * including NumberFormatException, which extends IllegalArgumentException.
   */
  private Date buildCalendarDate() {
    Calendar c = Calendar.getInstance();
    try {
      if (dayText != null) {
        c.set(Calendar.DATE, Integer.parseInt(dayText.toString()));
      }
      if (pattern.indexOf("MMM") > -1) {
        c.set(Calendar.MONTH, monthIndex(monthText.toString()));
      }
      else {
        c.set(Calendar.MONTH, Integer.parseInt(monthText.toString()) - 1);
      }
      if (pattern.indexOf("yyyy") > -1) {
        c.set(Calendar.YEAR, Integer.parseInt(yearText.toString()));
      }
      else {
        c.set(Calendar.YEAR, Integer.parseInt(yearText.toString()) + 2000);
      }
      return c.getTime();
    }
    catch (IllegalArgumentException e) {
      return Calendar.getInstance().getTime();
    }
  }

  public final void commandAction(Command c, Displayable d) {
    DateField dp;
    Date date;
    Form f = (Form) d;
    Calendar cal;
    // Only "OK" copies the picked date. Any other command just returns to MainCanvas.
    if ((c.getLabel()).equals("OK")) {
      // The DateField is the form's only item, at index 0.
      dp  = (DateField) f.get(0);
      if ((date = dp.getDate()) != null) {
        cal = Calendar.getInstance();
        cal.setTime(date);
        if (dayText != null) {
          dayText.delete(0,dayText.length());
          // The day is written unpadded (5 gives "5") and the month as a number 1..12, or as its
          // name for an "MMM" pattern.
          dayText = dayText.append(cal.get(Calendar.DATE) + "");
        }
        monthText.delete(0,monthText.length());
        if (pattern.indexOf("MMM") > -1) {
          monthText = monthText.append(monthNames[cal.get(Calendar.MONTH)]);
        }
        else {
          monthText = monthText.append((cal.get(Calendar.MONTH) + 1) + "");
        }
        yearText.delete(0,yearText.length());
        if (pattern.indexOf("yyyy") > -1) {
          yearText = (yearText.append((cal.get(Calendar.YEAR)) + ""));
        }
        else {
          // Two-digit patterns keep the year modulo 100, so a year ending in 07 yields "7".
          yearText = yearText.append((cal.get(Calendar.YEAR) % 100) + "");
        }
      }
    }
    // Both commands return to MainCanvas. The next paint rebuilds text from the new parts.
    Display.getDisplay(AppMidlet.instance).setCurrent(MainCanvas.getInstance());
    repaint();
  }

  /**
   * Validates before focus leaves. Null text passes. Blanks, or digits mixed with placeholders,
   * reset the parts to "dd", "mm" and "yyyy", show an error and return false. A fully numeric date
   * outside year 1..9999, month 1..12 or day 0..daysInMonth also shows the error. Text made only
   * of placeholders passes.
   */
  public final boolean isFocusable() {
    if (text == null) {
      return true;
    }
    // Padding comes first, so that the range checks see full-length numbers.
    normalizeFields();
    boolean incomplete = isIncomplete(text);
    if(hasSpace(text) || incomplete) {
      text = new StringBuffer();
      text.append(formatPattern(pattern));
      dayText = new StringBuffer("dd");
      monthText = new StringBuffer("mm");
      yearText = new StringBuffer("yyyy");
      showInvalidDateError();
      return false;
    }
    if (!hasSpace(text)) {
      if (hasDigits()) {
        int numberOfYearDigits = 0;
        if (pattern.indexOf("yyyy") > -1) {
          numberOfYearDigits = 4;
        }
        else {
          numberOfYearDigits = 2;
        }
        if ((!checkRange(yearText, numberOfYearDigits, 1, 9999)) ||
            (!checkRange(monthText, 2, 1, 12)) ||
            (!checkRange(dayText, 2, 0, daysInMonth()))) {
          showInvalidDateError();
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Splits the message on spaces and replaces a "#WIDGETLABEL" token with label, or a
   * "#WIDGETNAME" token with fieldName. It then joins the words with single spaces and shows the
   * result in a MessageScreen.
   */
  private void showInvalidDateError() {
    String errorMessage = "Invalid Date Entered in #WIDGETLABEL.  ";
    String[] subString = AppSettings.splitString(errorMessage, " ");
    String errorText = "";
    for (int i = 0; i < subString.length; i++) {
      if (subString[i].startsWith("#")) {
        if (subString[i].regionMatches(false, 0, "#WIDGETLABEL", 0, "#WIDGETLABEL".length())) {
          subString[i] = this.label;
        }
        else if (subString[i].regionMatches(false, 0, "#WIDGETNAME", 0, "#WIDGETNAME".length())) {
          subString[i] = this.fieldName;
        }
      }
      errorText = errorText.concat(subString[i] + " ");
    }
    MessageScreen tmpMessageScreen = new MessageScreen("Error", 1, errorText, 1);
    tmpMessageScreen.show();
  }

  /**
   * Does nothing while text has blanks. Otherwise each numeric part is zero-padded as in
   * onKeyPressed, and text is rebuilt from the parts.
   */
  private void normalizeFields() {
    if (!hasSpace(text)) {
      if (dayText != null) {
        if(!hasSpace(dayText)) {
          if(!hasFormatLetters(dayText)) {
            padAndCheckMin(dayText, 2, 0, daysInMonth());
          }
        }
      }
      if (!hasSpace(monthText)) {
        if (!hasFormatLetters(monthText) && pattern.indexOf("MMM") == -1) {
          padAndCheckMin(monthText, 2, 0, 12);
        }
      }
      if(!hasSpace(yearText)) {
        if(!hasFormatLetters(yearText)) {
          if (pattern.indexOf("yyyy") > -1) {
            padAndCheckMin(yearText, 4, 0, 9999);
          }
          else {
            padAndCheckMin(yearText, 2, 0, 9999);
          }
        }
      }
      text.delete(0,text.length());
      text.append(formatPattern(pattern));
    }
  }

  /**
   * Substitutes each part into its run of the pattern, and a day is always taken from a "dd" run.
   * Example: "dd/MM/yyyy" with parts "  ", "mm" and "yyyy" gives "  /mm/yyyy".
   */
  private String formatPattern(String pattern) {
    String result = pattern;
    if (pattern.indexOf("d") > -1) {
      result = AppSettings.replaceAll(result, "dd", dayText.toString());
    }
    if (pattern.indexOf("M") > -1) {
      if (pattern.indexOf("MMM") > -1) {
        result = AppSettings.replaceAll(result, "MMM", monthText.toString());
      }
      else {
        result = AppSettings.replaceAll(result, "MM", monthText.toString());
      }
    }
    if (pattern.indexOf("y") > -1) {
      if (pattern.indexOf("yyyy") > -1) {
        result = AppSettings.replaceAll(result, "yyyy", yearText.toString());
      }
      else {
        result = AppSettings.replaceAll(result, "yy", yearText.toString());
      }
    }
    return result;
  }

  public final void onDestroy() {
  }

  /**
   * Reapplies the configuration. text is kept, because applyConfig sets it only when it is null.
   */
  public final void onReconfigure(TypedVector newData) {
    if (newData != null) {
     applyConfig(newData);
    }
  }

}
