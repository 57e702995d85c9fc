package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One-line field painted on the canvas. Numeric constraints edit digits in place; other modes open
 * a full-screen TextBox. cursorPos, viewStart and viewEnd are indices into content, with viewStart
 * <= viewEnd.
 */
public final class TextInputWidget extends BaseComponent implements
        CommandListener
{
    public String widgetName;

    // technical attributes
    private TypedVector flagList;
    private StringBuffer text;
    private String content;

    private int maxLength;
    private int minLength;
    /**
     * Holds TextField constraint bits: 2 NUMERIC, 3 PHONENUMBER, 0x10000 PASSWORD, 0x20000
     * UNEDITABLE. Tests on bit 2 match both NUMERIC and PHONENUMBER.
     */
    private long inputFlags;

    private int cursorPos;
    private int lastKeyCode = -1;

    private int viewStart;
    private int viewEnd;
    private int viewWidth;

    private boolean editing;

    /**
     * Shared by all instances; compared with raw key codes in onKeyReleased.
     */
    public static int clearKeyCode = -8;

    public TextInputWidget(int top, Font labelFont, int labelColor, Font contentFont, int contentColor,
            Hashtable params)
    {
        super(top, labelFont, labelColor, contentFont, contentColor, params);
    }

    /**
     * Reads indices 3 to 8. A flag list at index 8 replaces the flags read from index 4.
     */
    public final void parseConfig(TypedVector configData)
    {
        widgetName = configData.getString(3);
        inputFlags = configData.getInt(4);
        maxLength = configData.getInt(5);
        minLength = configData.getInt(6);
        if(!AppSettings.isEmpty(configData.getString(7)))
        {
            label = configData.getString(7);
        }
        if(configData.getVector(8) != null)
        {
            flagList = configData.getVector(8);
            applyFlags();
        }
        // maxLength is only the capacity, so the buffer starts empty and the view window is 0..0.
        text = new StringBuffer(maxLength);
        viewStart = 0;
        viewEnd = text.length();
        // Drawing and measuring subtract another 8 (viewWidth - 8), so text gets width - 16
        // pixels.
        viewWidth = width - 8; // padding-embedding
        // Only a value of exactly UNEDITABLE deactivates the widget. Combined with other bits,
        // only the key and press checks block input.
        if(inputFlags == 0x20000L)
        {
            active = false;
        }
    }

    /**
     * One entry replaces the flags; two or more are ORed, e.g. [2, 0x10000] gives 0x10002. An
     * empty list keeps the index-4 value.
     */
    private void applyFlags()
    {
        if(flagList.size() == 1)
        {
            inputFlags = ((Integer) flagList.elementAt(0)).intValue();
        }
        else if(flagList.size() >= 2)
        {
            inputFlags = ((Integer) flagList.elementAt(0)).intValue()
                    | ((Integer) flagList.elementAt(1)).intValue();
            for(int i = 2; i < flagList.size(); i++)
            {
                inputFlags |= ((Integer) flagList.elementAt(i)).intValue();
            }
        }
    }

    public final void applyConfig(TypedVector configData)
    {
        if(!AppSettings.isEmpty(configData.getString(0)))
        {
            label = configData.getString(0);
        }
        // Initial text applies only while content is still null, so reapplying the config keeps
        // user input.
        if(configData.getString(1) != null && content == null)
        {
            setText(configData.getString(1));
            // set visible part of content depending on content justification
            if((inputFlags & 2L) == 2L)
            {
                String visibleContent = content
                        .substring(viewStart, viewEnd);
                while(contentFont.stringWidth(visibleContent) > viewWidth - 8)
                {
                    viewStart++;
                    visibleContent = content.substring(viewStart, viewEnd);
                }
                cursorPos = viewEnd;
            }
        }

    }

    /**
     * null becomes "". Text over maxLength is cut: 12 characters with maxLength 10 keeps the first
     * 10. The cursor and viewEnd move to the end; viewStart goes back to 0.
     */
    private void setText(String newText)
    {

        if(newText != null)
        {
            text = new StringBuffer(newText);
            content = text.toString();
        }
        else
        {
            content = "";
            text = new StringBuffer(content);
        }
        // check if length of current text greater than max length
        if(content.length() > maxLength)
        {
            content = content.substring(0, maxLength);
            text = new StringBuffer(content);
        }
        viewStart = 0;
        viewEnd = content.length();
        cursorPos = viewEnd;

    }

    public final void layout()
    {
        height = super.measureHeight(label);

    }

    public final void paintContent(Graphics g)
    {
        paintField(g);
    }

    private void paintField(Graphics g)
    {

        int yTop = top;
        int xLeft = 0;

        if(!AppSettings.isEmpty(label))
        {
            g.setColor(labelColor);
            g.setFont(labelFont);
            if(this.labelLines != null)
            {
                for(int i = 0; i < this.labelLines.length; i++)
                {
                    g
                            .drawString(labelLines[i], 8, yTop,
                                    Graphics.TOP | Graphics.LEFT);
                    yTop += labelFont.getHeight() + 2; // insert row gap
                }

            }
            else
            {
                g.drawString(label, 8, yTop, Graphics.TOP
                        | Graphics.LEFT);
                yTop += labelFont.getHeight() + 2; // insert row gap
            }
        }
        // 2 pixels above and below the text, matching the drawString offset yTop + 2.
        int h = contentFont.getHeight() + 4; // fixed height for content to
                                                // look uniform

        g.setColor(theme.getHighlightColor());
        g.fillRect(xLeft + 8, yTop, viewWidth - 8, h);

        int clipTop = g.getClipY();
        int clipHeight = g.getClipHeight();
        // A clip starting above the field and taller than it keeps its own vertical range;
        // otherwise the field box is used. A false result from clipTo stops painting.
        if(!(clipTop < yTop && clipHeight > h))
        {
            if(!clipTo(xLeft + 8, yTop, viewWidth - 8, h))
            {
                return;
            }
        }
        else 
        {
            if(!clipTo(xLeft + 8, clipTop, viewWidth - 8, clipHeight))
            {
                return;
            }
        }
        g.setColor(contentColor);
        g.setFont(contentFont);
        String toBePrinted = null;

        if(content == null)
            content = "";
        {
            // Masking overwrites content with the same number of asterisks, so the view indices
            // stay valid. text keeps the real characters.
            if((inputFlags & 0x10000L) == 0x10000L)
            {
                StringBuffer maskedBuffer = new StringBuffer(content.length());
                for(int i = 0; i < content.length(); i++)
                {
                    maskedBuffer.append('*');
                }
                content = maskedBuffer.toString();
            }

            toBePrinted = content.substring(viewStart, viewEnd);
            g.drawString(toBePrinted, 10, yTop + 2, Graphics.TOP
                    | Graphics.LEFT);
            // paint cursor only while editing inline input
            if(editing
                    && (inputFlags & 2L) == 2L)
            {
                int x = 10;
                // The cursor x is the sum of character widths from viewStart, starting at the
                // 10-pixel text origin.
                for(int i = viewStart; i < cursorPos; i++)
                {
                    x += contentFont.charWidth(content.charAt(i));
                }
                g.drawLine(x, yTop + 2 + 1, x, yTop + h - 2 - 1);
            }
        }
    }

    public final boolean onKeyPressed(int keyCode)
    {
        if((inputFlags & 0x20000L) == 0x20000L)
        {
            return false;
        }

        // handle MovementKeys; case performed in case of editable text
        switch(keyCode)
        {

            case Canvas.LEFT:
            {
                if(cursorPos > 0)
                {
                    // LEFT at the window's left edge scrolls the window one character.
                    if(cursorPos == viewStart)
                    {
                        viewStart--;
                        viewEnd--;
                    }
                    cursorPos--;
                    repaint();
                }
                return true;
            }
            case Canvas.RIGHT:
            {
                if(text.length() != cursorPos)
                {
                    // RIGHT scrolls only while characters remain beyond the view.
                    if(cursorPos == viewEnd && viewEnd < content.length())
                    {
                        viewStart++;
                        viewEnd++;
                    }
                    cursorPos++;
                    repaint();
                }
                return true;
            }
            case Canvas.FIRE:
            {
                // Numeric fields leave FIRE to the caller. PHONENUMBER alone (exactly 3) still
                // opens the editor.
                if((inputFlags & 2L) == 2L && inputFlags != 3L)
                {
                    return false;
                }
                openEditor();
                return true;
            }
        }
        return false;
    }

    public final boolean onKeyReleased(int keyCode)
    {
        // movement keys are not handled here
        if(!(keyCode >= 47 && keyCode <= 58))
        {
            switch(MainCanvas.getInstance().getGameAction(keyCode))
            {
                case Canvas.LEFT:
                case Canvas.RIGHT:
                case Canvas.UP:
                case Canvas.DOWN:
                    return false;
            }
        }
        // quick filter for non-alphanumeric chars
        if(keyCode < 0 && keyCode != clearKeyCode) 
        {
            return false;           
        }
        if((inputFlags & 0x20000L) == 0x20000L)
        {
            return false;
        }

        if(keyCode == clearKeyCode)
        {
            deleteChar();
            return true;
        }

        // inline input: only digits are inserted directly
        if((inputFlags & 2L) == 2L && inputFlags != 3L)
        {
            if(cursorPos > 0 && keyCode == lastKeyCode)
            {
                text.charAt(cursorPos - 1);
            }

            if((inputFlags & 2L) == 2L)
            {
                if(keyCode > 47 && keyCode < 58)
                {
                    char c = (char) keyCode;
                    insertChar(c, keyCode);
                    repaint();
                    return true;
                }
            }
            return false;
        }

        // any other input mode uses the text editor
        openEditor();
        return true;
    }

    /**
     * Removes the character before the cursor; at position 0 or on empty text nothing changes. A
     * scrolled window shifts left, otherwise it shrinks at the end.
     */
    public final void deleteChar()
    {
        if(text.length() > 0 && cursorPos != 0)
        {
            text.deleteCharAt(cursorPos - 1);
            if(viewStart != 0)
            {
                viewStart--;
                viewEnd--;
            }
            else if(viewEnd == content.length())
            {
                viewEnd--;
            }
            cursorPos--;
            lastKeyCode = -1;
            content = text.toString();
            repaint();
        }
    }

    /**
     * Input at maxLength is ignored. If the new text overflows the view, the window drops a
     * character at the start, or at the end when the cursor sits at viewStart.
     */
    private void insertChar(char c, int keyCode)
    {
        if(text.length() < maxLength)
        {
            if(text.length() > cursorPos)
            {
                text.insert(cursorPos, c);
            }
            else
            {
                text.append(c);
            }
            viewEnd++;
            int w = contentFont.stringWidth(text.toString().substring(viewStart,
                    viewEnd));
            if(w > viewWidth - 8)
            {
                if(cursorPos == viewStart)
                {
                    viewEnd--;
                }
                else
                {
                    viewStart++;
                }
            }
            cursorPos++;
        }

        content = text.toString();
    }

    public final void openEditor()
    {
        TextBox configBox;
        try
        {
            // If the device rejects the flags as constraints, the box falls back to ANY.
            configBox = new TextBox("", null, maxLength, (int) inputFlags);
        }
        catch(Exception e)
        {
            configBox = new TextBox("", null, maxLength, TextField.ANY);
        }
        if(!AppSettings.isEmpty(label))
        {
            configBox.setTitle(label);
        }
        if((inputFlags & 0x10000L) == 0x10000L)
        {
            // Painting a password field leaves asterisks in content, so the editor is seeded from
            // text.
            content = text.toString();
        }
        // If content breaks the box constraints, setString throws and the box opens empty.
        try
        {
            configBox.setString(content);
        }
        catch(java.lang.IllegalArgumentException e)
        {
        }
        // "Delete" removes the character before the caret and keeps the box open; only OK returns
        // to the canvas.
        configBox.addCommand(new Command("Delete", Command.CANCEL, 1));
        configBox.addCommand(new Command("OK", Command.OK, 1));
        configBox.setCommandListener(this);
        Display.getDisplay(AppMidlet.instance).setCurrent(configBox);
    }

    public final Hashtable getProperties()
    {
        Hashtable property = new Hashtable();
        // Maps the widget name to the unmasked text.
        property.put(widgetName, text.toString());
        return property;
    }

    public final void paintFocus()
    {
        editing = true;
        // Numeric fields show the "Clear" popup; unfocusing pops it in every mode.
        if((inputFlags & 2L) == 2L)
            ScreenManager.getInstance().showScreenAt("Clear",
                    buildSubmitData(), -1, true);
        repaint();
        super.paintFocus();
    }

    public final void paintUnfocus()
    {
        editing = false;
        ScreenManager.getInstance().popToScreen("Clear");
        super.paintUnfocus();
    }

    public final void commandAction(Command c, Displayable d)
    {
        TextBox tb = (TextBox) d;
        if((c.getLabel()).equals("OK"))
        {
            setText(tb.getString());
            Display.getDisplay(AppMidlet.instance).setCurrent(
                    MainCanvas.getInstance());
            repaint();
        }
        if((c.getLabel()).equals("Delete"))
        {
            try
            {
                // At caret 0 the range is invalid; the catch leaves the text unchanged.
                tb.delete(tb.getCaretPosition() - 1, 1);
            }
            catch(StringIndexOutOfBoundsException e)
            {

            }
        }

    }

    public final boolean pressAt(int x, int y)
    {
        // Bounds are exclusive on every side.
        if(x > this.left && x < this.left + width && y > this.top
                && y < this.top + height)
        {
            if((inputFlags & 0x20000L) == 0x20000L)
            {
                return false;
            }
            setFocused(true);
            return true;
        }
        return false;
    }

    public final boolean dragAt(int x, int y)
    {
        return false;
    }

    public final boolean releaseAt(int x, int y)
    {
        if(x > this.left && x < this.left + width && y > this.top
                && y < this.top + height)
        {
            // Here only flags equal to exactly UNEDITABLE block the release.
            if(inputFlags == 0x20000L)
            {
                return false;
            }
            // open the editor unless inline input is used
            if((inputFlags & 2L) != 2L)
            {
                openEditor();
                return true;

            }
        }
        return false;
    }

    public final boolean isFocusable()
    {
        // Text shorter than minLength makes the widget non-focusable; otherwise editing is reset.
        if(text.length() < minLength)
        {
            return false;
        }
        else
        {
            editing = false;
            return true;
        }
    }

    private TypedVector buildSubmitData()
    {
        // data for generic popup
        TypedVector commandData = new TypedVector();
        // Popup data: ints 0 and 49, an empty parameter table, then short 0.
        commandData.addInt(0);
        commandData.addInt(49);
        Hashtable clearParams = new Hashtable();
        commandData.addElement(clearParams);
        int clearKey = 0;

        commandData.addShort((short) clearKey);
        return commandData;
    }

    public final String getName()
    {
        return widgetName;
    }

    /**
     * Builds the validation error message together with its substitutions.
     */
    public final TypedVector getContent()
    {
        TypedVector returnVector = new TypedVector();
        String error = "Invalid value entered for #WIDGETLABEL.";
        returnVector.addElement(error);

        Hashtable substitutions = new Hashtable();
        // The label is preferred and the widget name used when it is null.
        substitutions.put("#WIDGETLABEL", ((this.label != null) ? this.label
                : this.widgetName));
        substitutions.put("#WIDGETNAME", widgetName);
        substitutions.put("#MINLENGTH", String.valueOf(minLength));

        returnVector.addElement(substitutions);
        return returnVector;

    }
}
