package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Multi-line label that wraps at spaces and can optionally be selected.
 */
public final class TextBlockElement extends BaseComponent {

    // This class implements the rendering of label which covers multiple of line separated 
    // on occurence of spaces between words.
    private int alignment;
    private String lines[];
    private int color;
    private Font font;
   
    private Hashtable data;
    
    public TextBlockElement(int top, Font labelFont, int labelColor,
            Font contentFont, int contentColor) {
        super(top, labelFont, labelColor, contentFont, contentColor);
    }
    
    /**
     * Parses the tylv to get the format of the label and set the appearance of the text which the label contains.
     *
     * @param cfg config
     */
    public void parseConfig(TypedVector cfg) {
        short fontStyle = cfg.getShort(3);
       
        // Style -1 inherits the label font and color; a color from the config applies only with an
        // explicit style.
        if (fontStyle != -1) {
            font = AppSettings.getFontByStyle(fontStyle);
            color = cfg.getInt(4);
        }  else {
            font = labelFont;
            color = labelColor;
        }

        String text;
        
        // If the text is not empty it is broken in multiple lines
        if (!AppSettings.isEmpty(text = cfg.getString(5))) {
            // Empty text leaves lines as they were, null or earlier text.
            lines = AppSettings.wrapText(text, 32, width - 8, font);
        }

        // Alignment of the text: 0 left, 1 center, otherwise right
        alignment = cfg.getInt(6);
        
    }
    
    /**
     * Applies the data bound to the component.
     * The order of properties in the vector:
     * 0 - text of the label
     * 1 - parameters that are passed on when the component is selected
     * @param data 
     */
    public void applyConfig(TypedVector data) {
        String text;
        // If the text is non empty then is is broken into multiple lines.
        if (!AppSettings.isEmpty(text = data.getString(0))) {
            // Uses the font chosen in parseConfig, which must run first.
            lines = AppSettings.wrapText(text, 32, width - 8, font);
        }
        
        this.data = data.getHashtable(1);
    }

    /**
     * sets the appearance of the text based on the text height
     *
     */
    public void layout() {
        int noOfLines = 0;
        if (lines != null) {
            noOfLines = lines.length;
        }
        // e.g. 3 lines of a 12 px font: 3*12 + 3*2 = 42; with a config, 1 px per line is added for
        // the underline, giving 45.
        this.height = noOfLines * font.getHeight() + noOfLines * 2;
        // To provide one px of under line present with text.
        if (this.config != null) {
            this.height = noOfLines * (font.getHeight() + 1) + noOfLines * 2;
        }
        
    }

    /**
     * render the appearance of the text in the screen
     */
    public void paintContent(Graphics g) {
        g.setColor(color);
        g.setFont(font);
        int startX = left;
        int widthWithCurvedArc = width - 8;
        int endX;
        
        // Adding this to keep text at 8px from border
        startX = startX + 8;
        
        int startY = top;
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                // Checking the align mode of text (e.g center allignment or left allignment).
                if (alignment == 1) {
                    g.drawString(lines[i], (widthWithCurvedArc - font
                            .stringWidth(lines[i])) / 2, startY, Graphics.TOP | Graphics.LEFT);
                    startX = (widthWithCurvedArc - font.stringWidth(lines[i])) / 2;
                    endX = startX + font.stringWidth(lines[i]);
                } else if (alignment == 0) {
                    g.drawString(lines[i], startX, startY, Graphics.TOP
                            | Graphics.LEFT);
                    endX = startX + font.stringWidth(lines[i]);
                } else {
                    g.drawString(lines[i], widthWithCurvedArc, startY, Graphics.TOP
                            | Graphics.RIGHT);
                    startX = widthWithCurvedArc;
                    endX = startX - font.stringWidth(lines[i]);
                }
                // Underlines the text when the component has a configuration.
                if (this.config != null) {
                    // The 1 px shift carries into the next line's y, matching the extra pixel that
                    // layout reserves.
                    startY++;
                    g.drawLine(startX, startY + font.getHeight(), endX, startY
                            + font.getHeight());
                }
                
                // 2 PX space between 2 lines is provided.
                startY += font.getHeight() + 2;
            }
        }
        
    }
    
    public boolean onKeyPressed(int keyCode) {
        
        switch (keyCode) {        
            // When the select event occurs
            case 8:  
            // Selection does something only when a config exists; data becomes slot 2 as is when
            // that slot is empty, otherwise its entries are copied in.
            if (config != null) {
                TypedVector action = config.getVector(0);
                Hashtable actionParams = action.getHashtable(2);
                if (actionParams == null) {
                    action.setElementAt(data, 2);
                } else if (data != null){
                    AppSettings.copyHashtable(data, actionParams);
                }
                RequestDispatcher.dispatchRequest(action);
                return true;
            }  
        }
        return false;
    }
    
    
    /**
     * Normal screen component focus is sufficient
     */
    public void paintFocus() {
        this.repaint();        
        super.paintFocus();
    }
    
    public void onDestroy() {
        lines = null;
        
    }
    
    /**
     * Press must land strictly inside the text area, inset 8 px.
     */
    public boolean pressAt(int x, int y) {
        int startX = left;
        startX = startX + 8;
        int endWidth = width - 8;
        // When the pointer event occurs at the component specified area.
        if (active && x > startX && x < startX + endWidth && y > top
                && y < top + height) {
            setFocused(true);
            this.repaint();
            return true;
       } 
        return false;      
    }

    /**
     * Release uses the full inclusive bounds and fires the select key even without a prior press.
     */
    public boolean releaseAt(int x, int y) {
        // When the release event occurs at the release event occurs at same place as pressed event.
        if (active && x >= left && x <= left + width
                && y >= top && y <= top + height) {
            return this.onKeyPressed(8);
        }
        
        return false;
    }
    public boolean dragAt(int x, int y){
        return false;
    }

}
