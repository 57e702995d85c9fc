/*
 * Draws a labelled single-line text field and edits it either inline, with digit keys going into a
 * StringBuffer, or by switching the display to a MIDP TextBox. flags doubles as the TextBox
 * constraints: with bit 0x2 set the field edits inline and shows a caret, otherwise a select opens
 * the TextBox; 0x20000 makes the key handlers decline keys, and 0x10000 masks the drawn text.
 * textBuffer holds the real value, textValue is what is drawn, and scrollStart to scrollEnd marks
 * the visible slice, with cursorPos as the caret. parseConfig must run before layout and painting,
 * and getProperties reports the buffer under widgetName.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class TextFieldWidget extends BaseComponent implements CommandListener {
	private String widgetName;
	private String label;
	/**
	 * Optional list of Integer flags; when present, its OR replaces the flags read from position
	 * 4.
	 */
	private TypedVector valueList;
	private StringBuffer textBuffer;
	private String textValue;
	private int maxLength;
	private int minLength;
	private long flags;
	/**
	 * Caret index into the text, from 0 to the buffer length.
	 */
	private int cursorPos;
	private int lastKey = -1;
	/**
	 * The visible slice is textValue.substring(scrollStart, scrollEnd); both ends shift together
	 * when the caret moves past either edge.
	 */
	private int scrollStart;
	private int scrollEnd;
	private int fieldWidth;
	private boolean editing;
	/**
	 * Key code that deletes the character before the caret. It is public and static, so one value
	 * serves every field.
	 */
	public static int clearKeyCode = -8;

	public TextFieldWidget(final int top, final Font labelFont, final int labelColor,
			final Font contentFont, final int contentColor) {
		super(top, labelFont, labelColor, contentFont, contentColor);
	}

	public final void parseConfig(final TypedVector params) {
		// Fixed positions are 3 for the name, 4 for flags, 5 for max length, 6 for min length, 7
		// for the label and 8 for an optional flag list. fieldWidth is taken from width as it
		// stands at this call.
		this.widgetName = params.getString(3);
		this.flags = params.getInt(4);
		this.maxLength = params.getInt(5);
		this.minLength = params.getInt(6);
		if (!AppSettings.isEmpty(params.getString(7))) {
			this.label = params.getString(7);
		}
		if (params.getVector(8) != null) {
			this.valueList = params.getVector(8);
			this.applyFlags();
		}
		// The buffer starts empty with capacity maxLength, so the window starts as 0..0.
		this.textBuffer = new StringBuffer(this.maxLength);
		this.scrollStart = 0;
		this.scrollEnd = this.textBuffer.length();
		this.fieldWidth = this.width - 8;
		// Only flags equal to 0x20000 alone make the widget inactive. Combined with other bits,
		// the field stays active but its key handlers still decline keys.
		if (this.flags == 131072L) {
			super.active = false;
		}
	}

	private void applyFlags() {
		// For example, the list [2, 0x10000] gives flags 0x10002. An empty list leaves the flags
		// from position 4.
		if (this.valueList.size() == 1) {
			this.flags = ((Integer) this.valueList.elementAt(0)).intValue();
		} else if (this.valueList.size() >= 2) {
			this.flags = ((Integer) this.valueList.elementAt(0)).intValue()
					| ((Integer) this.valueList.elementAt(1)).intValue();
			for (int i = 2; i < this.valueList.size(); ++i) {
				this.flags |= (long) ((Integer) this.valueList.elementAt(i)).intValue();
			}
		}
	}

	public final void applyConfig(final TypedVector subItems) {
		if (!AppSettings.isEmpty(subItems.getString(0))) {
			this.label = subItems.getString(0);
		}
		// Initial text is applied only while textValue is unset, so a later config keeps the
		// edited value.
		if (subItems.getString(1) != null && this.textValue == null) {
			this.setText(subItems.getString(1));
			if ((this.flags & 0x2L) == 0x2L) {
				// For inline fields, the window start moves right until the slice fits in
				// fieldWidth - 8, so the end of the text and the caret are visible.
				String code;
				for (code = this.textValue.substring(this.scrollStart, this.scrollEnd); this.contentFont
						.stringWidth(code) > this.fieldWidth - 8; code = this.textValue
						.substring(this.scrollStart, this.scrollEnd)) {
					++this.scrollStart;
				}
				this.cursorPos = this.scrollEnd;
			}
		}
	}

	/**
	 * Null becomes an empty string, and text longer than maxLength is cut to maxLength. The window
	 * starts again at 0.
	 */
	private void setText(final String string) {
		if (string != null) {
			this.textBuffer = new StringBuffer(string);
			this.textValue = this.textBuffer.toString();
		} else {
			this.textValue = "";
			this.textBuffer = new StringBuffer(this.textValue);
		}
		// For example, maxLength 4 and "123456" leave "1234".
		if (this.textValue.length() > this.maxLength) {
			this.textValue = this.textValue.substring(0, this.maxLength);
			this.textBuffer = new StringBuffer(this.textValue);
		}
		this.scrollStart = 0;
		this.cursorPos = (this.scrollEnd = this.textValue.length());
	}

	public final void layout() {
		// The box is the content font height plus 4; a label adds its font height plus a 3-pixel
		// gap, which matches the offsets paintField uses.
		int labelHeight = 0;
		if (!AppSettings.isEmpty(this.label)) {
			labelHeight = this.labelFont.getHeight() + 3;
		}
		this.height = labelHeight + this.contentFont.getHeight() + 4;
	}

	public final void paintContent(final Graphics graphics) {
		this.paintField(graphics);
	}

	private void paintField(final Graphics graphics) {
		int top = this.top;
		if (!AppSettings.isEmpty(this.label)) {
			graphics.setColor(this.labelColor);
			graphics.setFont(this.labelFont);
			// The label is drawn at x 8 with anchor TOP|LEFT (20).
			graphics.drawString(this.label, 8, top, 20);
			top += this.labelFont.getHeight() + 3;
		}
		final int boxHeight = this.contentFont.getHeight() + 4;
		graphics.setColor(super.theme.getHighlightColor());
		// The box background starts at x 8 and is fieldWidth - 8 wide, in the theme highlight
		// color.
		graphics.fillRect(8, top, this.fieldWidth - 8, boxHeight);
		final int clipY = graphics.getClipY();
		final int clipHeight = graphics.getClipHeight();
		// The clip is set to the box when the current clip starts at or below its top, or is no
		// taller than it; otherwise it uses the current clip's top and height. If clipTo returns
		// false, the text and caret are not drawn.
		if (clipY >= top || clipHeight <= boxHeight) {
			if (!this.clipTo(8, top, this.fieldWidth - 8, boxHeight)) {
				return;
			}
		} else if (!this.clipTo(8, clipY, this.fieldWidth - 8, clipHeight)) {
			return;
		}
		graphics.setColor(this.contentColor);
		graphics.setFont(this.contentFont);
		if (this.textValue == null) {
			this.textValue = "";
		}
		// Masking overwrites textValue with asterisks. textBuffer keeps the real characters for
		// getProperties and openEditor.
		if ((this.flags & 0x10000L) == 0x10000L) {
			final StringBuffer sb = new StringBuffer(this.textValue.length());
			for (int i = 0; i < this.textValue.length(); ++i) {
				sb.append('*');
			}
			this.textValue = sb.toString();
		}
		// Only the visible slice is drawn, at x 10 and 2 pixels below the box top.
		graphics.drawString(this.textValue.substring(this.scrollStart, this.scrollEnd), 10,
				top + 2, 20);
		if (this.editing && (this.flags & 0x2L) == 0x2L) {
			// Caret x starts at the text's x of 10 and adds the width of each character from the
			// window start to the cursor.
			int caretX = 10;
			for (int j = this.scrollStart; j < this.cursorPos; ++j) {
				caretX += this.contentFont.charWidth(this.textValue.charAt(j));
			}
			graphics.drawLine(caretX, top + 3, caretX, top + boxHeight - 3);
		}
	}

	public final boolean onKeyPressed(final int keyCode) {
		// Keys 8, 2 and 5 are handled. Key 8 opens the TextBox for non-inline fields, and 2 and 5
		// move the caret left and right. Returns true when the key was used.
		if ((this.flags & 0x20000L) == 0x20000L) {
			return false;
		}
		switch (keyCode) {
		case 8:
			if ((this.flags & 0x2L) != 0x2L) {
				this.openEditor();
				return true;
			}
			return false;
		case 2:
			if (this.cursorPos > 0) {
				// For example, with a window of 3..10 and the caret at 3, a left move makes the
				// window 2..9 and the caret 2.
				if (this.cursorPos == this.scrollStart) {
					--this.scrollStart;
					--this.scrollEnd;
				}
				--this.cursorPos;
				this.repaint();
			}
			return true;
		case 5:
			if (this.textBuffer.length() != this.cursorPos) {
				if (this.cursorPos == this.scrollEnd && this.scrollEnd < this.textValue.length()) {
					++this.scrollStart;
					++this.scrollEnd;
				}
				++this.cursorPos;
				this.repaint();
			}
			return true;
		default:
			return false;
		}
	}

	public final boolean onKeyReleased(final int keyCode) {
		// Keys outside 47..58 whose game action is UP, LEFT, RIGHT or DOWN are returned unhandled,
		// so digit keys are never taken as navigation.
		if (keyCode < 47 || keyCode > 58) {
			switch (MainCanvas.getInstance().getGameAction(keyCode)) {
			case 6:
			case 5:
			case 2:
			case 1:
				return false;
			default:
				break;
			}
		}
		// Negative codes other than clearKeyCode are returned unhandled.
		if (keyCode < 0 && keyCode != TextFieldWidget.clearKeyCode) {
			return false;
		}
		if ((this.flags & 0x20000L) == 0x20000L) {
			return false;
		}
		if (keyCode == TextFieldWidget.clearKeyCode) {
			this.deleteChar();
			return true;
		}
		// Inline fields, unless flags is exactly 3, insert the digits 48..57 and decline other
		// keys. Any other field opens the TextBox for every key that gets this far.
		if ((this.flags & 0x2L) == 0x2L && this.flags != 3L) {
			if (this.cursorPos > 0 && keyCode == this.lastKey) {
				this.textBuffer.charAt(this.cursorPos - 1);
			}
			if ((this.flags & 0x2L) == 0x2L && keyCode > 47 && keyCode < 58) {
				this.insertChar((char) keyCode, keyCode);
				this.repaint();
				return true;
			}
			return false;
		}
		this.openEditor();
		return true;
	}

	public final void deleteChar() {
		// Nothing happens with an empty buffer or the caret at 0. Otherwise the window slides left
		// when it does not start at 0; when it does, its end shrinks only if it reached the end of
		// the old text.
		if (this.textBuffer.length() > 0 && this.cursorPos != 0) {
			this.textBuffer.deleteCharAt(this.cursorPos - 1);
			if (this.scrollStart != 0) {
				--this.scrollStart;
				--this.scrollEnd;
			} else if (this.scrollEnd == this.textValue.length()) {
				--this.scrollEnd;
			}
			--this.cursorPos;
			this.lastKey = -1;
			this.textValue = this.textBuffer.toString();
			this.repaint();
		}
	}

	private void insertChar(final char c, final int keyCode) {
		// Characters beyond maxLength are dropped. The window grows by one; if the slice then
		// exceeds fieldWidth - 8, it gives up a character at the start, or at the end when the
		// caret is at the window start.
		if (this.textBuffer.length() < this.maxLength) {
			if (this.textBuffer.length() > this.cursorPos) {
				this.textBuffer.insert(this.cursorPos, c);
			} else {
				this.textBuffer.append(c);
			}
			++this.scrollEnd;
			final String stringData = this.textBuffer.toString();
			final String str = stringData.substring(this.scrollStart, this.scrollEnd);
			final int stringWidth = this.contentFont.stringWidth(str);
			if (stringWidth > this.fieldWidth - 8) {
				if (this.cursorPos == this.scrollStart) {
					--this.scrollEnd;
				} else {
					++this.scrollStart;
				}
			}
			++this.cursorPos;
		}
		this.textValue = this.textBuffer.toString();
	}

	public final void openEditor() {
		TextBox box;
		// TextBox throws IllegalArgumentException for constraints it rejects; the box is then
		// built with 0, which is TextField.ANY.
		try {
			box = new TextBox("", null, this.maxLength, (int) this.flags);
		} catch (final Exception e) {
			box = new TextBox("", null, this.maxLength, 0);
		}
		if (!AppSettings.isEmpty(this.label)) {
			box.setTitle(this.label);
		}
		// Masked fields drew asterisks into textValue, so the real text is copied back before it
		// goes into the box.
		if ((this.flags & 0x10000L) == 0x10000L) {
			this.textValue = this.textBuffer.toString();
		}
		try {
			// setString throws IllegalArgumentException when the text breaks the constraints or
			// the size; in that case the box starts empty.
			box.setString(this.textValue);
		} catch (final IllegalArgumentException ex) {
		}
		box.addCommand(new Command("Delete", 3, 1));
		box.addCommand(new Command("OK", 4, 1));
		// Commands go to commandAction below, where OK copies the text back into the field.
		box.setCommandListener(this);
		Display.getDisplay(AppMidlet.instance).setCurrent(box);
	}

	public final Hashtable getProperties() {
		// The value comes from textBuffer, so masking never changes what is reported.
		final Hashtable data = new Hashtable();
		data.put(this.widgetName, this.textBuffer.toString());
		return data;
	}

	public final void paintFocus() {
		// editing turns on the caret drawing in paintField.
		this.editing = true;
		if ((this.flags & 0x2L) == 0x2L) {
			// Inline mode pushes a "Clear" screen while focused, and paintUnfocus pops it.
			ScreenManager.getInstance().showScreenAt("Clear", this.buildClearRecord(), -1, true);
		}
		this.repaint();
		super.paintFocus();
	}

	public final void paintUnfocus() {
		this.editing = false;
		ScreenManager.getInstance().popToScreen("Clear");
		super.paintUnfocus();
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		// Only TextBoxes built by openEditor use this listener. OK stores the text through
		// setText, which cuts it to maxLength and resets the window, then shows the canvas again.
		final TextBox box = (TextBox) displayable;
		if (command.getLabel().equals("OK")) {
			this.setText(box.getString());
			Display.getDisplay(AppMidlet.instance).setCurrent(MainCanvas.getInstance());
			this.repaint();
		}
		if (command.getLabel().equals("Delete")) {
			// Delete removes the character before the caret. At position 0 the out-of-range error
			// is caught and nothing changes.
			try {
				box.delete(box.getCaretPosition() - 1, 1);
			} catch (final StringIndexOutOfBoundsException ex) {
			}
		}
	}

	public final boolean pressAt(final int pointerX, final int pointerY) {
		// Bounds are exclusive on every side, so a press exactly on the widget's edge does not
		// focus it.
		if (pointerX > this.left && pointerX < this.left + this.width && pointerY > this.top && pointerY < this.top + this.height
				&& (this.flags & 0x20000L) != 0x20000L) {
			this.setFocused(true);
			return true;
		}
		return false;
	}

	public final boolean dragAt(final int pointerX, final int pointerY) {
		return false;
	}

	public final boolean releaseAt(final int pointerX, final int pointerY) {
		if (pointerX > this.left && pointerX < this.left + this.width && pointerY > this.top && pointerY < this.top + this.height) {
			// A release inside a TextBox-mode field opens the editor. Inline fields, and fields
			// whose flags are exactly 0x20000, return false.
			if (this.flags == 131072L) {
				return false;
			}
			if ((this.flags & 0x2L) != 0x2L) {
				this.openEditor();
				return true;
			}
		}
		return false;
	}

	public final boolean isFocusable() {
		// When the buffer is shorter than minLength, an error screen is shown and false is
		// returned. #WIDGETLABEL becomes the label, or widgetName when there is no label, and
		// #WIDGETNAME and #MINLENGTH are replaced in the same loop. Each word gets a trailing
		// space.
		if (this.textBuffer.length() < this.minLength) {
			final String[] parts = AppSettings.splitString("Invalid value entered for #WIDGETLABEL.",
					" ");
			String message = "";
			for (int i = 0; i < parts.length; ++i) {
				if (parts[i].startsWith("#")) {
					if (parts[i].regionMatches(false, 0, "#WIDGETLABEL", 0, "#WIDGETLABEL".length()
							)) {
						if (this.label != null) {
							parts[i] = this.label;
						} else {
							parts[i] = this.widgetName;
						}
					} else if (parts[i].regionMatches(false, 0, "#WIDGETNAME", 0, "#WIDGETNAME"
							.length())) {
						parts[i] = this.widgetName;
					} else if (parts[i].regionMatches(false, 0, "#MINLENGTH", 0, "#MINLENGTH"
							.length())) {
						parts[i] = String.valueOf(this.minLength);
					}
				}
				message = message.concat(String.valueOf(parts[i]).concat(" "));
			}
			final MessageScreen errorScreen = new MessageScreen("Error",
					1, message,
					1);
			errorScreen.show();
			return false;
		}
		return true;
	}

	private TypedVector buildClearRecord() {
		final TypedVector vector = new TypedVector();
		vector.addInt(0);
		vector.addInt(49);
		vector.addElement(new Hashtable());
		vector.addShort((short) 0);
		return vector;
	}
}
