/*
 * Implements a date entry widget that shows a date as text built from a pattern with day (dd),
 * month (MM or MMM) and year (yy or yyyy) parts. The user steps between parts with left and right
 * keys, types digits into the focused part, clears all parts, or picks a date from a DateField
 * form. Two representations share state: value holds the whole text, and dayText, monthText and
 * yearText hold the parts. formatText rebuilds value from the parts, and refresh cuts value back
 * into parts and computes where each part is drawn. normalize zero-pads finished parts before
 * getProperties reads the value or isFocusable validates it.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Implements CommandListener so that the OK and Cancel commands of the picker form opened by
 * openPicker come back to commandAction.
 */
public final class DateItem extends BaseComponent implements CommandListener
{
	/**
	 * The pattern into which the part texts are substituted. applyConfig replaces its '/' with the
	 * configured separator. A value still equal to it means nothing was entered.
	 */
	private String dateFormat = "dd/MM/yyyy";
	
	public String key;

	/**
	 * The full displayed text, laid out character for character like dateFormat, so refresh can
	 * cut parts out at the pattern's letter positions.
	 */
	private StringBuffer value;
	/**
	 * The configured separator string. Its first character becomes separator, and normalizeFormat
	 * removes the whole string from the pattern.
	 */
	private String separators;
	private char separator = '/';
	private int innerWidth;

	/**
	 * Each part holds digits, spaces while a part is being typed, or the pattern's own letters
	 * ("dd", "MM", "MMM", "yy", "yyyy") after a clear; dayText stays null for patterns without a
	 * day.
	 */
	private StringBuffer dayText;
	private StringBuffer monthText;
	private StringBuffer yearText;

	private final String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

	/**
	 * moveCursor sets at most one of these flags; paintContent highlights that part and typeDigit
	 * writes into it.
	 */
	private boolean dayFocused = false;
	private boolean monthFocused = false;
	private boolean yearFocused = false;

	/**
	 * Character positions of each part's first letter in dateFormat, or -1 when the pattern lacks
	 * that part.
	 */
	private int dayIndex;
	private int monthIndex;
	private int yearIndex;
	
	/**
	 * Pixel positions of each part relative to the text start, used to place the focus highlight.
	 */
	private int dayOffset;
	private int monthOffset;
	private int yearOffset;
	
	/**
	 * One letter per part in display order, for example "dMy" for "dd/MM/yyyy"; moveCursor steps
	 * to the neighbouring letter.
	 */
	private String compactFormat;

	/**
	 * Set during paintContent and read by pressAt, releaseAt and getBottom for hit testing.
	 */
	public int drawY = 0;
	public int drawX = 0;
	public int rowHeight = 0;
	public int drawWidth = 0;

	private boolean hidden = false;
	/**
	 * True after a clear or while a part is being typed, so that refresh keeps the part buffers
	 * instead of overwriting them with slices of value, and paintContent does not seed today's
	 * date.
	 */
	private boolean editing = false;

	public DateItem (final int top, final Font labelFont, final int labelColor, final Font contentFont, final int contentColor, Hashtable params)
	{
		super(top,labelFont,labelColor,contentFont,contentColor,params);
	}

	/**
	 * Reads key, pattern and an optional label from columns 3 to 5 of the configuration row.
	 */
	public final void parseConfig(TypedVector data)
	{
		key = data.getString(3);
		dateFormat = data.getString(4);

		if (!AppSettings.isEmpty(data.getString(5)))
			label = data.getString(5);

		// The filled box in paintContent is innerWidth - 8, i.e. width - 16 pixels wide.
		innerWidth = width - 8;
	}

	/**
	 * value is set only while it is still null, so reconfiguring keeps the entered date. An empty
	 * configured value starts the widget with the pattern itself, e.g. "dd-MM-yyyy" when the
	 * separators are "-". The parts are cut out only when the value has no spaces.
	 */
	public final void applyConfig(TypedVector data)
	{
		if (!AppSettings.isEmpty(data.getString(0)))
			label = data.getString(0);

		dateFormat = data.getString(1);

		separators = data.getString(2);
		separator = separators.charAt(0);
		dateFormat = dateFormat.replace('/', separator);

		if (value == null)
		{
			if (AppSettings.isEmpty(data.getString(3)))
				value = new StringBuffer(dateFormat);
			else
				value = new StringBuffer(data.getString(3));
		}

		if(!hasSpace(value))
			refresh(true);
	}

	/**
	 * With refreshValuesOnly false, the pixel layout is also recomputed, which reads monthText and
	 * yearText, so both must be non-null then.
	 */
	private void refresh(boolean refreshValuesOnly)
	{
		// The offsets start as character positions and are replaced by pixel widths only in the
		// layout branch below.
		dayIndex = dateFormat.indexOf("d");
		dayOffset = dateFormat.indexOf("d");
		monthIndex = dateFormat.indexOf("M");
		monthOffset = dateFormat.indexOf("M");
		yearIndex = dateFormat.indexOf("y");
		yearOffset = dateFormat.indexOf("y");

		if(!refreshValuesOnly)
		{
			//the following code is used for calculating the spacing between day/month/year 
			//field according to the format that specified.
			int dayPos;
			int monthPos;
			int yearPos;
	
			int dayStringWidth = 0;
			int monthStringWidth = 0;
			int yearStringWidth = 0;
	
			// Each width includes one trailing separator, so the next part starts just after it.
			if(dayText != null)
				dayStringWidth = contentFont.stringWidth(dayText.toString() + separator);
	
			monthStringWidth = contentFont.stringWidth(monthText.toString() + separator);
			yearStringWidth = contentFont.stringWidth(yearText.toString() + separator);
	
			// Example for "dd/MM/yyyy": day 0 < month 3 < year 6, so dayPos is 0, monthPos is the
			// width of "05/", and yearPos is that plus the width of "03/".
			if(dayIndex > -1)
			{
				if(dayIndex < monthIndex)
				{
					if(dayIndex < yearIndex)
					{
						dayPos = 0;
						if(monthIndex < yearIndex)
						{
							monthPos = dayPos + dayStringWidth;
							yearPos = monthPos + monthStringWidth;
							setOffsets(dayPos, monthPos, yearPos);
						}
						else
						{
							yearPos = dayPos + dayStringWidth;
							monthPos = yearPos + yearStringWidth;
							setOffsets(dayPos, monthPos, yearPos);
						}
					}
					else
					{
						yearPos = 0;
						dayPos = yearPos + yearStringWidth;
						monthPos = dayPos + dayStringWidth;
						setOffsets(dayPos, monthPos, yearPos);
					}
				}
				else if(dayIndex > monthIndex)
				{
					if(monthIndex < yearIndex)
					{
						monthPos = 0;
						if(dayIndex < yearIndex)
						{
							dayPos = monthPos + monthStringWidth;
							yearPos = dayPos + dayStringWidth;
							setOffsets(dayPos, monthPos, yearPos);
						}
						else
						{
							yearPos = monthPos + monthStringWidth;
							dayPos = yearPos + yearStringWidth;
							setOffsets(dayPos, monthPos, yearPos);
						}
					}
					else
					{
						yearPos = 0;
						monthPos = yearPos + yearStringWidth;
						dayPos = monthPos + monthStringWidth;
						setOffsets(dayPos, monthPos, yearPos);
					}
				}
			}
			else
			{
				dayPos = -1;
				if(monthIndex < yearIndex)
				{
					monthPos = 0;
					yearPos = monthStringWidth;
					setOffsets(dayPos, monthPos, yearPos);
				}
				else
				{
					yearPos = 0;
					monthPos = yearStringWidth;
					setOffsets(dayPos, monthPos, yearPos);
				}
			}
		}

		// Recomputed here because applyConfig may have changed the separators and pattern.
		compactFormat = normalizeFormat(dateFormat);

		// While editing, the parts hold input that has not yet reached value, and slicing value
		// would throw it away.
		if(!editing)
		{
			// value must reach at least the end of each part. For example, value "05/03/2024" with
			// dayIndex 0 gives "05".
			if(dayIndex != -1)
				dayText = new StringBuffer(value.toString().substring(dayIndex, dayIndex + 2));
	
			if(monthIndex != -1)
			{
				// A month-name pattern takes three characters, e.g. "Mar"; a numeric one takes
				// two.
				if (dateFormat.indexOf("MMM") > -1)
					monthText = new StringBuffer(value.toString().substring(monthIndex, monthIndex + 3));
				else
					monthText = new StringBuffer(value.toString().substring(monthIndex, monthIndex + 2));
			}
	
			if(yearIndex != -1)
			{
				if (dateFormat.indexOf("yyyy") > -1)
					yearText = new StringBuffer(value.toString().substring(yearIndex, yearIndex + 4));
				else
					yearText = new StringBuffer(value.toString().substring(yearIndex, yearIndex + 2));
			}
		}
	}

	private void setOffsets(int dayPos, int monthPos, int yearPos)
	{
		dayOffset = dayPos;
		monthOffset = monthPos;
		yearOffset = yearPos;
	}

	/**
	 * Removes the separator string and collapses each letter run to one letter, so "dd-MMM-yy"
	 * with separators "-" gives "dMy". MMM is checked before MM so that no stray M is left behind.
	 */
	private String normalizeFormat(String dateFormat)
	{
		String normalizedDateFormat;

		if(separators != null)
			normalizedDateFormat = AppSettings.replaceAll(dateFormat, separators, "");
		else
			normalizedDateFormat = AppSettings.replaceAll(dateFormat, "/", "");

		String result = normalizedDateFormat;

		if (normalizedDateFormat.indexOf("dd") > -1)
			result = AppSettings.replaceAll(result, "dd", "d");

		if (normalizedDateFormat.indexOf("MM") > -1)
		{
			if (normalizedDateFormat.indexOf("MMM") > -1)
				result = AppSettings.replaceAll(result, "MMM", "M");
			else
				result = AppSettings.replaceAll(result, "MM", "M");
		}

		if (normalizedDateFormat.indexOf("yy") > -1)
		{
			if (normalizedDateFormat.indexOf("yyyy") > -1)
				result = AppSettings.replaceAll(result, "yyyy", "y");
			else
				result = AppSettings.replaceAll(result, "yy", "y");
		}

		return result;
	}

	public final void layout()
	{
		height = super.measureHeight(label);
	}

	/**
	 * On the first paint with no value and style -1, the value is seeded with today's date in the
	 * current pattern and then cut into parts.
	 */
	public final void paintContent(Graphics g)
	{
		if(!editing && style == -1 && value == null)
		{
			if (dateFormat != null)
			{
				String defaultDate = 
				AppSettings.formatDatePattern(new Date(), dateFormat).toString();
				value = new StringBuffer(defaultDate);
			}
			refresh(true);
		}

		if(!hidden)
		{
			drawY = top;
			drawX = left + 8;

			// The four extra pixels give the 2-pixel margin used by the text and highlight, which
			// are drawn at drawY + 2.
			rowHeight = contentFont.getHeight() + 4;

			if (label != null)
			{
				//draw label
				g.setColor(labelColor);
				g.setFont(labelFont);

				if (labelLines != null)
				{
					for (int i=0; i<labelLines.length; i++)
					{
						g.drawString(labelLines[i], drawX, drawY, Graphics.LEFT | Graphics.TOP);
						drawY += labelFont.getHeight() + 2;
					}
				}
				else
				{
					g.drawString(label, drawX, drawY, Graphics.LEFT | Graphics.TOP);
					drawY += labelFont.getHeight() + 2;
				}
			}

			g.setColor(theme.getHighlightColor());
			drawWidth = innerWidth - 8;
			g.fillRect(drawX, drawY, drawWidth, rowHeight);

			final int clipY = g.getClipY();
			final int clipHeight = g.getClipHeight();

			// When the clip starts above the row and is taller than it, the clip's vertical range
			// is kept; otherwise drawing is clipped to the row. If clipTo reports false, nothing
			// more is drawn.
			if (clipY < drawY && clipHeight > rowHeight)
			{
				if (!clipTo(drawX, clipY, innerWidth + 8, clipHeight))
					return;
			}
			else
			{
				if (!clipTo(drawX, drawY, innerWidth + 8, rowHeight))
					return;
			}

			g.setColor(theme.getHighlightColor());
			
			// The highlight starts at the focused part's pixel offset and is as wide as that
			// part's text.
			if(focused)
			{
				// draw the glowing square if date widget is focused
				if (dayFocused)
					g.fillRect(drawX + 2 + dayOffset, drawY + 2, contentFont.stringWidth(dayText.toString()), rowHeight - 4);
				else if (monthFocused)
					g.fillRect(drawX + 2 + monthOffset, drawY + 2, contentFont.stringWidth(monthText.toString()), rowHeight - 4);
				else if (yearFocused)
					g.fillRect(drawX + 2 + yearOffset, drawY + 2, contentFont.stringWidth(yearText.toString()), rowHeight - 4);
			}

			//draw date
			g.setColor(contentColor);
			g.setFont(contentFont);

			// value is rebuilt from the parts on every paint, so the parts are the source of truth
			// between refreshes.
			value = new StringBuffer();
			value.append(formatText(dateFormat)); 

			g.drawString(value.toString(), drawX + 2, drawY + 2, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Before focus moves, a finished part (no spaces, no placeholder letters) is zero-padded, e.g.
	 * day "5" becomes "05". Month names are left alone. The value is then rebuilt and
	 * refresh(false) re-cuts the parts and recomputes offsets, since editing is now false.
	 */
	public final boolean onKeyPressed(int keyCode)
	{	
		// RIGHT moves to the next field, LEFT to the previous one
		if (keyCode == MainCanvas.RIGHT || keyCode == MainCanvas.LEFT)
		{
			editing = false;
			if(dayFocused)
			{
				if(!(hasSpace(dayText)) && !(hasFormatLetters(dayText)))
					padField(dayText, 2, 0, daysInMonth());
				
				moveCursor(keyCode, 'd'); 
			}
			else if(monthFocused)
			{
				if(!(hasSpace(monthText)) && !(hasFormatLetters(monthText)))
					if(dateFormat.indexOf("MMM") == -1)
						padField(monthText, 2, 0, 12);

				moveCursor(keyCode, 'M');
			}
			else if(yearFocused)
			{
				if(!(hasSpace(yearText)) && !(hasFormatLetters(yearText)))
				{
					if(dateFormat.indexOf("yyyy") > -1)
						padField(yearText, 4, 0, 9999);
					else
						padField(yearText, 2, 0, 9999);
				}

				moveCursor(keyCode, 'y');
			}
			value.delete(0, value.length());
			value.append(formatText(dateFormat));
			refresh(false);

			repaint();
			return true;
		}
		return false;
	}

	/**
	 * This method checks any hidden formatting letters such as day, 
	 * month and year exist.
	 */
	private boolean hasFormatLetters(StringBuffer text)
	{
		// Placeholders are doubled letters, so month names such as "May" or "Mar" are not taken
		// as unset placeholders. A null field gives false.
		if (text != null)
		{
			final String str = text.toString();
			
			if ((str.indexOf("dd") != -1) ||
					str.indexOf("MM") != -1 ||
					str.indexOf("yy") != -1)
				return true;
		}
		return false;
	}

	/**
	 * Looks only at value. Returns true when placeholder letters and digits are mixed, e.g.
	 * "05/MM/2024".
	 */
	private boolean isIncomplete(StringBuffer text)
	{
		if(hasFormatLetters(value))
			if(hasDigits())
				return true;

		return false;
	}

	/**
	 * Characters 48 to 57 are the digits '0' to '9'.
	 */
	private boolean hasDigits()
	{
		char c;
		for (int i = 0; i < value.toString().length(); i++)
			if ((c = value.toString().charAt(i)) > 47 && c < 58)
				return true;
		return false;
	}

	/**
	 * Month-name patterns take no key input here, so those dates change only through the picker.
	 * Key codes 48 to 57 are the characters '0' to '9' and go to the focused part.
	 */
	public final boolean onKeyReleased(int keyCode)
	{
		final boolean hasMonthTextFormat = dateFormat.indexOf("MMM") > -1;

		int ch = 0;

		if (hasMonthTextFormat)
			return false;

		// -8 clears the field
		if(keyCode == -8)
		{
			// Every part is reset to its placeholder letters. value itself is rebuilt from them on
			// the next paint.
			editing = true;
			initFields(value.toString());
			repaint();
			return true;
		}
		else if(keyCode > 47 && keyCode < 58)
		{
			ch = (char)keyCode;
			typeDigit((char)ch);
			repaint();
			return true;
		}
		return false;
	}

	/**
	 * Stays 31 unless both month and year are complete numbers. Two-digit years count as 2000 plus
	 * yy. Leap years follow the Gregorian rule: 2024 and 2000 give 29 for month 2, and 1900 gives
	 * 28.
	 */
	private int daysInMonth()
	{
		int daysInMonth = 31;
		
		if(!hasSpace(yearText) && !hasSpace(monthText) &&
			!hasFormatLetters(yearText) && !hasFormatLetters(monthText))
		{
			int year = 0;
			int month = 0;
		
			if(dateFormat.indexOf("yyyy") > -1)
				year = Integer.parseInt(yearText.toString());
			else
				year = Integer.parseInt(yearText.toString()) + 2000;
		
			if(dateFormat.indexOf("MMM") > -1)
			{
				int monthIndex = monthIndex(monthText.toString());
				month = monthIndex + 1;
			}
			else
				month = Integer.parseInt(monthText.toString());

			if(month == 4 || month == 6 || month == 9 || month == 11)
				daysInMonth = 30;

			if(month == 2)
			{
				if((((year % 4) == 0) && ((year % 100) != 0)) || ((year % 400) == 0))
					daysInMonth = 29;
				else
					daysInMonth = 28;
			}
		}

		return daysInMonth;
	}

	/**
	 * Case-insensitive match against the three-letter names; gives a 0-based index, or -1 when
	 * there is no match.
	 */
	private int monthIndex(String monthName)
	{
		for (int i = 0; i < monthNames.length; ++i)
			if (monthNames[i].toLowerCase().equals(monthName.toLowerCase()))
				return i;
		return -1;
	}

	/**
	 * Wraps at both ends through the caught exception: in "dMy", RIGHT from 'y' reads index 3 and
	 * falls back to 'd', and LEFT from 'd' reads index -1 and falls back to 'y'. A letter not in
	 * compactFormat gives indexOf -1, so RIGHT lands on the first part. A character outside d, M
	 * and y leaves the flags unchanged.
	 */
	private void moveCursor(int action, char focusOn)
	{
		editing = false;
		char focused = focusOn;
		
		try
		{
			if (action == MainCanvas.RIGHT)
				focused = compactFormat.charAt(compactFormat.indexOf(focusOn)+1);
			else if (action == MainCanvas.LEFT)
				focused = compactFormat.charAt(compactFormat.indexOf(focusOn)-1);
		}
		catch(StringIndexOutOfBoundsException e)
		{
			if(action == MainCanvas.RIGHT)
			{
				focused = compactFormat.charAt(0);
			}
			else if (action == MainCanvas.LEFT)
			{
				focused = compactFormat.charAt(compactFormat.length() - 1);
			}
		}

		switch(focused)
		{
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
	 * Months always take two digits here, because month-name patterns never reach this method.
	 */
	private void typeDigit(char aDigit)
	{
		if(dayFocused)
			appendDigit(dayText, 2, aDigit, 'd');
		else if(monthFocused)
			appendDigit(monthText, 2, aDigit, 'M');
		else if(yearFocused)
		{
			if(dateFormat.indexOf("yyyy") > -1)
				appendDigit(yearText, 4 ,aDigit, 'y');
			else
				appendDigit(yearText, 2 ,aDigit, 'y');
		}
	}

	/**
	 * Trace for a full day "05": typing '1' sees length 2, so the field is blanked and emptied and
	 * gets "1", and editing turns on. Typing '2' then appends to give "12". That completes the
	 * field, so offsets are recomputed and focus moves right. Placeholder letters are cleared the
	 * same way. Character 32 is a space.
	 */
	private void appendDigit(StringBuffer mainField, int numberOfCharacters, char anInputDigit, char correspondingField)
	{
		if(hasFormatLetters(mainField) || anInputDigit == 32 || mainField.length() == numberOfCharacters)
		{
			mainField.delete(0, mainField.length());
			for(int i = 0; i < numberOfCharacters; ++i)
				mainField.append(" "); 
			editing = true;
		}

		if(hasSpace(mainField))
		{
			if(anInputDigit != 32)
				mainField.delete(0, mainField.length());
		}

		if(!hasSpace(mainField) || (anInputDigit != 32))
		{
			mainField.append(anInputDigit);
		}

		if (mainField.length() == numberOfCharacters && !hasSpace(mainField))
		{
			refresh(false);
			moveCursor(MainCanvas.RIGHT, correspondingField);
		}
	}

	/**
	 * Spaces mark a part that is still being typed. The argument must not be null.
	 */
	private boolean hasSpace(StringBuffer mainField)
	{
		if(mainField.toString().indexOf(" ") > -1) 
			return true;
		return false;
	}

	/**
	 * A full-length part below minValue becomes zeros followed by minValue. A short four-digit
	 * part is left-padded to four, e.g. "24" becomes "0024", and checked again. A short two-digit
	 * part gets one leading zero, e.g. "5" becomes "05".
	 */
	private void padField(StringBuffer value, int maxCharacters, int minValue, int maxValue)
	{
		int numberOfZero;
		
		if(!hasFormatLetters(value))
		{
			if (value.length() == maxCharacters)
			{
				int currentValue = Integer.parseInt(value.toString());
				if (currentValue < minValue)
				{
					value.delete(0, value.length());
					for(int i = 0; i < (maxCharacters - 1); ++i)
						value.append("0");
					value.append(minValue);
				}
			}
			else
			{
				if(maxCharacters == 4)
				{
					numberOfZero = 4 - value.length();
					for(int i = 0; i < numberOfZero; ++i)
						value.insert(0, "0");
					padField(value, maxCharacters, minValue, maxValue);
				}
				else
					value.insert(0, "0");
			}
		}
	}

	/**
	 * A null part counts as in range. A full-length part is parsed and checked against the bounds,
	 * e.g. month "13" fails. A short four-digit part is zero-padded in place, and a short
	 * two-digit part passes.
	 */
	private boolean isInRange(StringBuffer value, int maxCharacters, int minValue, int maxValue)
	{
		int numberOfZero;
		
		if(value == null) return true;

		if (value.length() == maxCharacters)
		{
			int currentValue = Integer.parseInt(value.toString());
			if (currentValue > maxValue || currentValue < minValue)
				return false;
		}
		else
		{
			if(maxCharacters == 4)
			{
				numberOfZero = 4 - value.length();
				for(int i = 0; i < numberOfZero; ++i)
					value.insert(0, "0");

				isInRange(value, maxCharacters, minValue, maxValue);
			}
		}
		
		return true;
	}

	/**
	 * Finished parts are padded first. A value still equal to the pattern is stored under key as
	 * an empty string, and a null value gives an empty table.
	 */
	public final Hashtable getProperties()
	{
			if(value != null)
				normalize();

			Hashtable hv = new Hashtable();

			if (value != null)
			{
				if(value.toString().equals(dateFormat))
					hv.put(key, "");
				else
					hv.put(key, value.toString());
			}

		return hv;
	}

	/**
	 * '*' is not in compactFormat, so moveCursor focuses the first displayed part.
	 */
	public final void paintFocus()
	{
		editing = false;
		moveCursor(MainCanvas.RIGHT, '*');
		repaint();
	}

	/**
	 * The base unfocus runs only when isFocusable accepts the current date.
	 */
	public final void paintUnfocus()
	{
		if (isFocusable())
			super.paintUnfocus();
	}

	/**
	 * A release inside the field box opens the picker. It always returns false.
	 */
	public final boolean releaseAt(int x, int y)
	{
		int bottom = getBottom();
		if (active &&
				x > drawX && x < drawX + drawWidth &&
				y > top && y < bottom)
		{
			openPicker();
		}
		return false;
	}

	public final boolean pressAt(int x, int y)
	{
		final int bottom = getBottom();
		if (active &&
				x > drawX && x < drawX + drawWidth &&
				y > top && y < bottom)
		{
			setFocused(true);
			repaint();
			return true;
		}
		return false;
	}

	/**
	 * The bottom is the label height plus 3, then one row below top.
	 */
	private int getBottom()
	{
		int top = this.top;
		if (label != null)
			top += labelFont.getHeight() + 3;
		return top + rowHeight;
	}

	/**
	 * The form's commands are matched in commandAction by the labels "OK" and "Cancel". The
	 * control returns to the main canvas there.
	 */
	public final void openPicker()
	{
		DateField dateField;
		if (label == null)
			dateField = new DateField("", DateField.DATE);
		else
			dateField = new DateField(label, DateField.DATE);

		dateField.setDate(toDate());

		Form form = new Form(label);
		form.addCommand(new Command("Cancel", Command.BACK, 1));
		form.addCommand(new Command("OK", Command.OK, 1));
		form.append(dateField);
		form.setCommandListener(this);
		Display.getDisplay(AppMidlet.instance).setCurrent(form);
	}

	/**
	 * NumberFormatException is a subclass of IllegalArgumentException, so placeholder or partly
	 * typed parts fall back to the current time. Two-digit years count as 2000 plus yy.
	 */
	private Date toDate()
	{
		Calendar calendar = Calendar.getInstance();

		try
		{
			if (dayText != null)
				calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayText.toString()));

			if (dateFormat.indexOf("MMM") > -1)
				calendar.set(Calendar.MONTH, monthIndex(monthText.toString()));
			else
				calendar.set(Calendar.MONTH, Integer.parseInt(monthText.toString()) - 1);

			if (dateFormat.indexOf("yyyy") > -1)
				calendar.set(Calendar.YEAR, Integer.parseInt(yearText.toString()));
			else
				calendar.set(Calendar.YEAR, Integer.parseInt(yearText.toString()) + 2000);
			return calendar.getTime();
		}
		catch(IllegalArgumentException ie)
		{
			return Calendar.getInstance().getTime();
		}
	}

	/**
	 * Only OK copies the picked date into the parts; any other command just returns to the main
	 * canvas. Two-digit years keep YEAR % 100, so 2024 gives "24" and 2005 gives "5" until
	 * normalize pads it.
	 */
	public final void commandAction(Command cmd, Displayable disp)
	{
		final Form form = (Form) disp;

		if (cmd.getLabel().equals("OK"))
		{
			final DateField dateField = (DateField)form.get(0);

			Date date = dateField.getDate();

			if (date != null)
			{
				final Calendar calendar = Calendar.getInstance();

				calendar.setTime(date);

				// Day and month are written without leading zeros, e.g. "5" and "3", and normalize
				// pads them later; a month-name format gets the month's name, e.g. "Mar".
				if (dayText != null)
				{
					dayText.delete(0, dayText.length());
					dayText = dayText.append(calendar.get(Calendar.DAY_OF_MONTH) + "");
				}

				monthText.delete(0, monthText.length());
				if (dateFormat.indexOf("MMM") > -1)
					monthText = monthText.append(monthNames[calendar.get(Calendar.MONTH)]);
				else
					monthText = monthText.append((calendar.get(Calendar.MONTH) + 1) + "");

				yearText.delete(0, yearText.length());
				if (dateFormat.indexOf("yyyy") > -1)
					yearText = yearText.append(calendar.get(Calendar.YEAR) + "");
				else
					yearText = yearText.append((calendar.get(Calendar.YEAR) % 100) + "");
			}
		}
		Display.getDisplay(AppMidlet.instance).setCurrent(MainCanvas.getInstance());
		repaint();
	}

	/**
	 * Serves as validation. A null value passes. A value with spaces, or with placeholders mixed
	 * with digits, fails. If no part holds placeholders it is first rebuilt from the parts.
	 * Complete numbers must fit year 1 to 9999, month 1 to 12 and day up to daysInMonth, so
	 * "31/04/2024" fails because April gives 30. A value made only of placeholders passes.
	 */
	public final boolean isFocusable()
	{
		if (value == null)
			return true;

		normalize();

		boolean incompleteFormat = isIncomplete(value);

		if(hasSpace(value) || incompleteFormat)
		{
			if(!hasFormatLetters(dayText))
				if(!hasFormatLetters(monthText))
					if(!hasFormatLetters(yearText))
					{
						value = new StringBuffer();
						value.append(formatText(dateFormat));
					}

			return false;
		}

		if(!hasSpace(value) && hasDigits())
		{
			int max;

			if(dateFormat.indexOf("yyyy") > -1)
				max = 4;
			else
				max = 2;

			if(!isInRange(yearText, max, 1, 9999) ||
					!isInRange(monthText, 2, 1, 12) ||
					!isInRange(dayText, 2, 0, daysInMonth()))
						return false;
		}

		return true;
	}
	
	public final String getName()
	{
		return key;
	}

	/**
	 * Returns a message template and its placeholder map; the label falls back to key when there
	 * is none.
	 */
	public final TypedVector getContent()
	{
		final TypedVector dlm = new TypedVector();
		dlm.addElement("Invalid Date Entered in #WIDGETLABEL.  ");
		
		final Hashtable placeholders = new Hashtable();
		placeholders.put("#WIDGETLABEL", (label == null)?key:label);
		placeholders.put("#WIDGETNAME", key);

		dlm.addElement(placeholders);
		
		return dlm;
	}

	/**
	 * Runs only when value has no spaces. For example, parts "5", "3" and "2024" with "dd/MM/yyyy"
	 * become "05/03/2024".
	 */
	private void normalize()
	{
		if(!hasSpace(value))
		{
			if(dayText != null)
				if(!hasSpace(dayText) && !hasFormatLetters(dayText))
					padField(dayText, 2, 0, daysInMonth());

			if(monthText != null)
				if(!hasSpace(monthText) && !hasFormatLetters(monthText))
					if(dateFormat.indexOf("MMM") == -1)
						padField(monthText, 2, 0, 12);

			if(yearText != null)
				if(!hasSpace(yearText) && !hasFormatLetters(yearText))
				{
					if(dateFormat.indexOf("yyyy") > -1)
						padField(yearText, 4, 0, 9999);
					else
						padField(yearText, 2, 0, 9999);
				}

			value.delete(0, value.length());
			value.append(formatText(dateFormat));
		}
	}

	/**
	 * Substitutes the parts into the pattern, e.g. "dd-MMM-yy" with "05", "Mar" and "24" gives
	 * "05-Mar-24". Each part the pattern contains must be non-null.
	 */
	private String formatText(String text)
	{
		String result = text;

		if (text.indexOf("d") > -1)
			result = AppSettings.replaceAll(result, "dd", dayText.toString());

		if (text.indexOf("M") > -1)
		{
			if (text.indexOf("MMM") > -1)
				result = AppSettings.replaceAll(result, "MMM", monthText.toString());
			else
				result = AppSettings.replaceAll(result, "MM", monthText.toString());
		}

		if (text.indexOf("y") > -1)
			if (text.indexOf("yyyy") > -1)
				result = AppSettings.replaceAll(result, "yyyy", yearText.toString());
			else
				result = AppSettings.replaceAll(result, "yy", yearText.toString());
		return result;
	}

	/**
	 * Parts get the pattern's own letters at the same width, so the rebuilt value equals
	 * dateFormat and getProperties reports an empty string.
	 */
	private void initFields(String value)
	{
		if(dateFormat.indexOf("d") > -1)
			dayText = new StringBuffer("dd");

		if(dateFormat.indexOf("M") > -1)
		{
			if (dateFormat.indexOf("MMM") > -1)
				monthText = new StringBuffer("MMM");
			else			
				monthText = new StringBuffer("MM");
		}
		
		if(dateFormat.indexOf("y") > -1)
		{
			if(dateFormat.indexOf("yyyy") > -1)
				yearText = new StringBuffer("yyyy");
			else
				yearText = new StringBuffer("yy");
		}
	}
	
	public final void onDestroy(){}
	
	/**
	 * Null data is ignored. applyConfig keeps the current value because it only sets one while
	 * value is null.
	 */
	public final void onReconfigure(TypedVector data)
	{
		if (data != null)
			applyConfig(data);
	}

}
