/*
 * Shows a scrollable list of rows inside a sized area, each row holding a text, an optional
 * description and an optional icon, or a vertically centred wrapped message when the page data has
 * no list. parseConfig reads fonts, colours, the default icon and per-row action items from the
 * widget configuration; applyConfig then loads the rows and derives row heights and how many rows
 * fit. paintContent, the key handler and the pointer handlers all read and move the shared
 * selectedIndex and scrollOffset. The selected row is drawn taller while the widget has focus, so
 * focus changes rerun computeRows and shift the scroll position. Selecting a row dispatches an
 * action item merged with that row's parameters.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListWidget extends SizedWidget
{
    /**
     * Static, so every constructor overwrites it and all instances use the gap of the last list
     * built; it separates the icon column from the text.
     */
    private     static int                     gap                 = 0;

    private String          title;
    private Font            titleFont;
    private int             titleColor;

    private String[]        itemTexts;
    private Font            itemFont;
    private int             itemColor;

    private String[]        itemDescriptions;
    private Font            descriptionFont;
    private int             descriptionColor;

    private int             highlightColor;
    private Image[]         itemIcons;
    private int             visibleCount;

    private int             itemHeight;
    /**
     * -1 means no row is selected; the select keys then refuse to act and paintFocus or pressAt
     * later pick row 0.
     */
    private int             selectedIndex       = -1;
    /**
     * Index of the first row drawn; rows scrollOffset to scrollOffset + visibleCount - 1 are on
     * screen.
     */
    private int             scrollOffset;
    /**
     * Set by navigation and by paintFocus; paintContent then calls paintBar once and clears it.
     */
    private boolean         needsRepaint;

    private TypedVector      choiceData;
    private Hashtable[]     itemParams;
    private Image           defaultIcon;
    private String[]        messageLines;

    /**
     * While true the backward key is refused so the caller can handle it; it starts true because
     * selection begins at the top.
     */
    private boolean         atFirstItem         = true;

    public TypedVector       list;
    private boolean         showCounter         = true;

    private int             iconWidth;
    private int             iconHeight;
    /**
     * 5 pixels of top padding, plus the title font height and 4 more when a title is shown.
     */
    private int             titleAreaHeight;
    private int             itemCount;
    /**
     * Height of the selected row while focused; it gains a second text line when any item text is
     * too wide for one.
     */
    private int             selectedItemHeight;
    private boolean         selectedWrapped;

    public ListWidget( int parentWidth, int parentHeight )
    {
        super( parentWidth, parentHeight );

        gap = AppSettings.percentOf( 5, this.width );
    }

    public final void parseConfig( TypedVector widgetItem )
    {
        // Each font slot holds a style code, with -1 meaning the theme label font and colour; the
        // colour slot after it is read only when a style is given.
        if ( widgetItem.getShort( 3 ) != -1  )
        {
            this.titleFont = AppSettings.getFontByStyle( widgetItem.getShort( 3 ) );
            this.titleColor = widgetItem.getInt( 4 );
        }
        else
        {
            this.titleFont = theme.getLabelFont();
            this.titleColor = theme.getLabelColor();
        }

        if ( widgetItem.getShort( 5 ) != -1  )
        {
            this.itemFont   = AppSettings.getFontByStyle( widgetItem.getShort( 5 ) );
            this.itemColor  = widgetItem.getInt( 6 );
        }
        else
        {
            this.itemFont = theme.getLabelFont();
            this.itemColor = theme.getLabelColor();
        }

        if ( widgetItem.getShort( 7 ) != -1  )
        {
            this.descriptionFont    = AppSettings.getFontByStyle( widgetItem.getShort( 7 ) );
            this.descriptionColor   = widgetItem.getInt( 8 );
        }
        else
        {
            this.descriptionFont = theme.getLabelFont();
            this.descriptionColor = theme.getLabelColor();
        }

        // A highlight colour of -1 means the theme's highlight colour is used.
        if ( widgetItem.getInt( 9 ) != -1  )
        {
            this.highlightColor = widgetItem.getInt( 9 );
        }
        else
        {
            this.highlightColor = theme.getHighlightColor();
        }

        byte[] bytes;

        // An icon that fails to decode leaves defaultIcon null, which later also stops per-row
        // icons from being decoded.
        if ( ( bytes = widgetItem.getBytes( 10 ) ) != null )
        {
            try
            {
	            this.defaultIcon = Image.createImage( bytes, 0, bytes.length );
            }
            catch( Exception e )
            {
	            this.defaultIcon = null;
            }
        }

        // One action item per row, used by the select keys only when the widget has no config of
        // its own.
        this.choiceData = widgetItem.getVector( 11 );
        // The "selected/total" counter is shown only when slot 12 holds exactly 1.
        this.showCounter = widgetItem.getShort( 12 ) == 1;
    }

    public final void applyConfig( TypedVector pageRecordSet )
    {
        // Null page data leaves all previous state as it was.
        if ( pageRecordSet == null )
        {
            return;
        }

        this.title      = pageRecordSet.getString( 1 );
        this.list       = pageRecordSet.getVector( 2 );

        // Without a list the widget shows a wrapped message instead
        if ( this.list == null )
        {
            this.messageLines = AppSettings.wrapText(
                pageRecordSet.getString( 0 ),
                ' ',
                this.width - 4, this.itemFont );

            // When wrapping yields lines the selection is cleared and no rows are built;
            // paintContent then draws just these lines.
            if ( this.messageLines != null )
            {
                this.selectedIndex = -1;
                return;
            }
        }

        byte[] bytes;

        if ( ( bytes = pageRecordSet.getBytes( 3 ) ) != null )
        {
            try
            {
	            this.defaultIcon = Image.createImage( bytes, 0, bytes.length );
            }
            catch( Exception e )
            {
            }
        }

        // Must run before itemCount is replaced, because clampSelection compares against the old
        // count; for example 10 old rows, 4 visible, offset 6 and selection 9 become offset 5 and
        // selection 8.
        if ( this.itemCount > this.list.size() )
        {
            this.clampSelection();
        }

        this.itemCount          = this.list.size();

        // Row arrays are rebuilt on every call, sized to the new list.
        this.itemIcons          = new Image[ this.itemCount    ];
        this.itemTexts      = new String[ this.itemCount  ];
        this.itemDescriptions   = new String[ this.itemCount   ];
        this.itemParams         = new Hashtable[ this.itemCount         ];

        // Icon size starts at the default icon's size and grows below to the largest row icon, so
        // one icon column width fits every row.
        if ( this.defaultIcon != null )
        {
            this.iconHeight     = this.defaultIcon.getHeight();
            this.iconWidth      = this.defaultIcon.getWidth();
        }

        // These hold the size of the last row icon that decoded; a failed decode keeps the
        // previous values.
        int iconHeight = 0;
        int iconWidth = 0;

        for ( int i = 0; i < this.itemCount; i++ )
        {
            TypedVector recordSet   = this.list.getVector( i );

            this.itemTexts[ i ]		    = recordSet.getString( 0 );
            this.itemDescriptions[ i ]	= recordSet.getString( 1 );

            // Row icons are only decoded when a default icon exists; without one no row gets an
            // icon column.
            if ( this.defaultIcon != null && recordSet.getBytes( 2 ) != null )
            {
                byte[] imageBytes  = recordSet.getBytes( 2 );

                try
                {
	                this.itemIcons[ i ] = Image.createImage(
                        imageBytes, 0, imageBytes.length);
    	            iconHeight = this.itemIcons[ i ].getHeight();
        	        iconWidth  = this.itemIcons[ i ].getWidth();
                }
                catch( Exception e )
                {
	                this.itemIcons[ i ]	= null;
                }

                if ( iconHeight > this.iconHeight )
                {
                    this.iconHeight = iconHeight;
                }

                if ( iconWidth > this.iconWidth )
                {
                    this.iconWidth = iconWidth;
                }
            }

            // Row parameters are merged into the dispatched action and returned by getProperties.
            this.itemParams[ i ] = recordSet.getHashtable( 3 );
        }

        // For example, a 14-pixel title font gives 5 + 14 + 4 = 23 pixels.
        this.titleAreaHeight = 5;

        if ( this.title != null )
        {
            this.titleAreaHeight = this.titleAreaHeight + this.titleFont.getHeight();
            this.titleAreaHeight = this.titleAreaHeight + 4;
        }

        // Example: a 16-pixel item font and 12-pixel description font give 16 + 1 + 12 = 29; a
        // 32-pixel icon raises that to 32, and padding makes 36.
        this.itemHeight  = this.itemFont.getHeight();

        // Descriptions add a line to every row as soon as any row has one.
        if ( AppSettings.hasNonNull( this.itemDescriptions ) )
        {
            this.itemHeight  = this.itemHeight + ( 1 + this.descriptionFont.getHeight() );
        }

        if ( this.iconHeight > this.itemHeight )
        {
            this.itemHeight  = this.iconHeight;
        }

        this.itemHeight  = this.itemHeight + 4;

        this.selectedItemHeight  = this.itemFont.getHeight();

        // Decided once per load from all item texts, so either every selected row gets two text
        // lines or none does.
        this.selectedWrapped    = this.isTwoLineMode();

        if ( this.selectedWrapped )
        {
            this.selectedItemHeight  = this.selectedItemHeight + this.itemFont.getHeight();
        }

        if ( AppSettings.hasNonNull( this.itemDescriptions ) )
        {
            this.selectedItemHeight  = this.selectedItemHeight + ( 1 + this.descriptionFont.getHeight() );
        }

        if ( this.iconHeight > this.selectedItemHeight )
        {
            this.selectedItemHeight  = this.iconHeight;
        }

        this.selectedItemHeight  = this.selectedItemHeight + 4;
        // Row count depends on focus because the focused layout reserves room for the taller
        // selected row.
        this.computeRows( super.focused );

        // A view left past the end of a shorter list ends at its last row.
        if ( this.scrollOffset > this.itemTexts.length - this.visibleCount )
        {
            // For example 6 rows with 4 visible move an offset of 5 back to 2.
            this.scrollOffset = this.itemTexts.length - this.visibleCount;
        }
    }

    /**
     * Returns true when any item text is wider than the text column; the column start repeats
     * paintContent's layout (left + 2 + 3, plus icon width and gap when a default icon exists) and
     * its width is width - x - 3.
     */
    private boolean isTwoLineMode()
    {
        int x       = this.left + 2;
        x           = x + 3;

        if ( this.defaultIcon != null )
        {
            x       = x + this.iconWidth + ListWidget.gap;
        }

        int width   = this.width - x - 3;

        for ( int i = 0; i < this.itemTexts.length; i++ )
        {
            if ( this.itemFont.stringWidth( this.itemTexts[ i ] ) > width )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Focused example: height 200, title 23, selected row 52, row 36 gives (200 - 75) / 36 = 3,
     * plus 1 for the selected row itself = 4; unfocused, (200 - 23) / 36 = 4.
     */
    private void computeRows( boolean hasFocus )
    {
        if ( hasFocus )
        {
            this.visibleCount    = ( this.height - ( this.titleAreaHeight + this.selectedItemHeight ) ) / this.itemHeight;
            this.visibleCount    = this.visibleCount + 1;
        }
        else
        {
            this.visibleCount  = ( this.height - this.titleAreaHeight ) / this.itemHeight;
        }

        // Never more rows than exist, and the selection is pulled back onto the last row if it
        // lies past the end.
        if ( this.visibleCount > this.itemTexts.length )
        {
            this.visibleCount  = this.itemTexts.length;
        }

        if ( this.selectedIndex >= this.itemTexts.length )
        {
            this.selectedIndex  = this.itemTexts.length - 1;
        }
    }

    /**
     * When the last row is selected, shifts scrollOffset by the change in visible rows so that row
     * stays at the bottom; e.g. visible rows 4 to 5 with offset 6 gives offset 5.
     */
    private void recalcScroll()
    {
        int lastcount        = this.visibleCount;

        this.computeRows( super.focused );

        if ( this.selectedIndex == this.itemTexts.length - 1 )
        {
            if ( this.visibleCount > lastcount )
            {
                this.scrollOffset    = this.scrollOffset - ( this.visibleCount - lastcount );
            }
            else if ( this.visibleCount < lastcount )
            {
                this.scrollOffset    = this.scrollOffset + ( lastcount - this.visibleCount );
            }
        }
    }

    /**
     * Steps the view back one row when it is scrolled to the very end, and the selection back one
     * when it is on the last row, so both stay valid after the list shrinks by one.
     */
    private void clampSelection()
    {
        int count        = this.itemCount - this.visibleCount;

        if ( this.scrollOffset == count &&
             this.scrollOffset != 0 )
        {
            this.scrollOffset--;
        }

        if ( this.selectedIndex == this.itemCount - 1 )
        {
            this.selectedIndex--;
        }
    }

    /**
     * Synchronized so painting does not interleave with other synchronized access to this list;
     * right is measured from zero, not from left.
     */
    public final synchronized void paintContent( Graphics graphics )
    {
        int  y   = this.top + 5;
        int  x       = this.left + 2;
        int right = this.width - 3;

        if ( this.messageLines != null )
        {
            graphics.setFont( this.itemFont );
            graphics.setColor( this.itemColor );

            int         height  = this.itemFont.getHeight() * this.messageLines.length;
            // Centres the message block; 3 lines of a 16-pixel font in a 200-pixel area start at
            // top + (200 - 48) / 2 = top + 76.
            int         lineY   = this.top + ( this.height - height ) / 2;

            for ( int i = 0; i < this.messageLines.length; i++ )
            {
                graphics.drawString(
                    this.messageLines[ i ], x, lineY, Graphics.TOP | Graphics.LEFT );
                lineY = lineY + this.itemFont.getHeight();
            }

            return;
        }

        graphics.setFont( this.titleFont );
        graphics.setColor( this.titleColor );

        if ( this.title != null )
        {
            graphics.drawString( this.title, x + 3, y, Graphics.TOP | Graphics.LEFT );

            if ( this.showCounter )
            {
	            // Shows for example "3/10 "; with nothing selected it reads "0/10 ".
	            graphics.drawString(
                    ( this.selectedIndex + 1 ) +
                    "/" +
                    this.itemTexts.length + " ",
                    right, y, Graphics.TOP | Graphics.RIGHT );
            }

	        y = y + this.titleFont.getHeight();
    	    y = y + 4;
        }

        // The scroll arrows are only switched on here, while focused; the key handlers switch them
        // off.
        if ( super.focused &&
             this.itemTexts.length > this.scrollOffset + this.visibleCount )
        {
            super.hasDownIcon = true;
        }

        if ( super.focused &&
             this.scrollOffset != 0 )
        {
            super.hasUpIcon = true;
        }

        for ( int i = this.scrollOffset; i < this.scrollOffset + this.visibleCount; i++ )
        {
            x = this.left + 2;
            // Each row starts 2 pixels down and the end of the row advances by its height minus 2,
            // so rows step by exactly their height.
            y += 2;

            int height = this.itemHeight;

            if ( i == this.selectedIndex && super.focused )
            {
                height = this.selectedItemHeight;

                // When the selected row would reach past the widget's bottom, painting stops here,
                // skipping later rows and the bar.
                if ( !this.clipToItem( x, y - 2, right - 2, height ) )
                {
                    return;
                }

                graphics.setColor( this.highlightColor );
                graphics.fillRect( x, y - 2, right - 2 - 1, height - 2 );

                graphics.setColor( theme.getBorderColor() );
                graphics.drawRect( x, y - 2, right - 2 - 1, height - 2 );
            }

            x       = x + 3;
            // drawIcon returns the x where the row text starts.
            x       = this.drawIcon(
                graphics, y, x,
                this.itemIcons[ i ] != null ?
                    this.itemIcons[ i ] : this.defaultIcon, i == this.selectedIndex && super.focused );

            graphics.setFont( this.itemFont );
            graphics.setColor( this.itemColor );

            int         lines       = 1;

            // Unselected rows, or every row when unfocused, show one line clipped to itemHeight.
            if ( i != this.selectedIndex || !super.focused )
            {
                graphics.setClip( x, y, right - x - 3, this.itemHeight );

                String[]    widthLines;

                widthLines = this.wrapText( x, this.itemTexts[ i ], 1 );
                graphics.drawString( widthLines[ 0 ], x, y, Graphics.TOP | Graphics.LEFT );

                this.drawDescription( graphics, y + this.itemFont.getHeight(), x, i );

                y += this.itemHeight - 2;
            }
            else
            {
                // The selected row uses two lines only when isTwoLineMode found an overlong text.
                if ( this.selectedWrapped )
                {
                    lines = 2;
                }

                graphics.setClip( x, y, right - x - 3, height );

                String[]    widthLines;
                widthLines = this.wrapText( x, this.itemTexts[ i ], lines );
                int         lineY   = y;

                for ( int j = 0; j < widthLines.length; j++ )
                {
                    graphics.drawString( widthLines[ j ], x, lineY, Graphics.TOP | Graphics.LEFT );
	                lineY = lineY + this.itemFont.getHeight();
                }

	            this.drawDescription( graphics, y + ( lines * this.itemFont.getHeight() ), x, i );

                y += height - 2;
            }

            // The clip is reset to the whole screen after every row so the next row and the bar
            // are not cut off.
            graphics.setClip( 0, 0, theme.screenWidth, theme.screenHeight );
        }

        if ( this.needsRepaint )
        {
            super.paintBar();
            this.needsRepaint = false;
        }

    }

    /**
     * Centres the image on the row, whose top is y - 2, and advances x by the widest icon plus gap
     * rather than this image's width, so text lines up across rows; with no image x is returned
     * unchanged.
     */
    private int drawIcon( Graphics graphics, int y, int x, Image image, boolean isSelected )
    {
        if ( image != null )
        {
            int y1  = y - 2;
            int itemHeight = this.itemHeight;

            if ( isSelected )
            {
                itemHeight  = this.selectedItemHeight;
            }

            graphics.drawImage(
                image, x, y1 +
                ( itemHeight - 2 ) / 2, Graphics.LEFT | Graphics.VCENTER );

            x = x + this.iconWidth + ListWidget.gap;
        }

        return x;
    }

    /**
     * Draws the description 1 pixel below the text lines; a null description draws nothing.
     */
    private void drawDescription( Graphics graphics, int y, int x, int pos )
    {
        if ( this.itemDescriptions[ pos ] != null )
        {
            y++;
            graphics.setColor( this.descriptionColor );
            graphics.setFont( this.descriptionFont );

            graphics.drawString( this.itemDescriptions[ pos ], x, y, Graphics.TOP | Graphics.LEFT );
        }
    }

    // Splits text that does not fit into at most noLines lines
    private String[] wrapText( int x, String text, int noLines )
    {
        int width = this.width - x - 3;

        // Text that fits comes back as one line even when two are allowed.
        if ( this.itemFont.stringWidth( text ) > width  )
        {
            String[]    lines   = AppSettings.wrapText(
	            text, ' ', width, this.itemFont );

            if ( lines.length > noLines )
            {
                AppSettings.truncateLast( noLines, width, lines, this.itemFont );
            }

            // Only the first noLines wrapped lines are kept.
            String[]    newlines    = new String[ noLines ];

            for( int i = 0; i < newlines.length; i++ )
            {
                newlines[ i ]   = lines[ i ];
            }

            return newlines;
        }

        return new String[] { text };
    }

    /**
     * Clips on the canvas's shared Graphics; the top edge is raised to the widget's top, and false
     * is returned when the row's bottom passes the widget's bottom.
     */
    private boolean clipToItem( int x, int y, int aWidth, int height )
    {
        Graphics    graphics    = MainCanvas.getInstance().graphics;
        int         cy          = y > this.top ? y : this.top;
        int			ch			= y + height > this.top + this.height ? -1 : height;

        if ( ch < 0 )
        {
            return false;
        }

        graphics.setClip( x, cy, aWidth, ch );

        return true;
    }

    public final boolean onKeyPressed( int keyCode )
    {
        switch ( keyCode )
        {
        case 1:
            // Key 1 moves the selection back; it is refused with no list or when already at the
            // first row.
            if ( this.list == null )
            {
                return false;
            }
            else if (this.atFirstItem)
            {
                return false;
            }

            // Inside the view only the selection moves; at the top of the view the view scrolls
            // back with it.
            if ( this.selectedIndex != this.scrollOffset )
            {
                this.selectedIndex--;
            }
            else if ( this.scrollOffset != 0 )
            {
                this.selectedIndex--;
                this.scrollOffset--;
            }

            this.needsRepaint   = true;

            if ( this.scrollOffset == 0 )
            {
                super.hasUpIcon = false;
            }

            this.repaint();

            this.atFirstItem = false;

            // Reaching row 0 arms atFirstItem so the next backward press returns false.
            if (this.selectedIndex == 0)
            {
                this.atFirstItem = true;
            }

            return true;

        // Key 6 moves the selection forward and is refused on the last row.
        case 6:
            if ( this.list == null )
            {
                return false;
            }
            else if (this.selectedIndex == this.itemTexts.length - 1)
            {
                return false;
            }

            super.hasDownIcon = false;

            if ( this.scrollOffset != 0 )
            {
                super.hasUpIcon = true;
            }

            // Below the last visible row only the selection moves; on it the view scrolls forward
            // with the selection.
            if ( this.selectedIndex != this.scrollOffset + this.visibleCount - 1 )
            {
                this.selectedIndex++;
            }
            else if ( this.scrollOffset + this.visibleCount < this.itemTexts.length )
            {
                this.selectedIndex++;
                this.scrollOffset++;
            }
            else if ( this.scrollOffset + this.visibleCount == this.itemTexts.length )
            {
                return true;
            }

            this.needsRepaint = true;
            this.repaint();

            this.atFirstItem = false;

            return true;

        case 8:
        case 13:
            // With nothing selected the current screen is repainted and the key is not consumed.
            if ( this.selectedIndex == -1 )
            {
                ScreenNavigator.instance.currentScreen().paint();
                return false;
            }

            TypedVector         actionItem         = null;
            TypedVector             cfg                = null;

            // The widget's own config, when present, supplies one action item (slot 0) for every
            // row; otherwise choiceData supplies the selected row's item.
            if ( this.config != null )
            {
	            cfg = new TypedVector( this.config );
            }

            if ( cfg != null )
            {
                actionItem = cfg.getVector( 0  );
            }
            else if ( this.choiceData != null )
            {
                actionItem = this.choiceData.getVector( this.selectedIndex  );
            }

            if ( actionItem != null )
            {
                Hashtable   actionParams = actionItem.getHashtable( 2 );
                Hashtable   rowParams    = this.itemParams[ this.selectedIndex ];

                // With no action parameters the row's table is stored in slot 2; otherwise row
                // entries are put into the action's table, replacing equal keys.
                if ( actionParams == null )
                {
                    actionItem.setElementAt( rowParams, 2 );
                }
                else if ( rowParams != null )
                {
                    for ( Enumeration keys = rowParams.keys(); keys.hasMoreElements(); )
                    {
                        Object  key = keys.nextElement();
                        actionParams.put( key, rowParams.get( key ) );
                    }
                }

                RequestDispatcher.dispatchRequest( actionItem  );
                return true;
            }

            break;
        }

        return false;
    }

    /**
     * Repeats paintContent's layout to find the tapped row, selecting it and taking focus; returns
     * true whenever a list exists.
     */
    public final boolean pressAt( int x, int y )
    {
        int cx      = this.left + 2;
        int cy      = this.top + 5;

        if ( this.title != null )
        {
            cy += this.titleFont.getHeight();
            cy += 4;
        }

        // The first press with nothing selected starts from row 0.
        if ( this.selectedIndex == -1 && this.list != null )
        {
            this.selectedIndex = 0;
        }

        int index   = 0;

        if ( this.list == null )
        {
            return false;
        }

        if ( this.list.size() > 0 )
        {
            for	( index = this.scrollOffset;
                  index < this.scrollOffset + this.visibleCount; index++ )
            {
                int height = this.itemHeight;

                if ( index == this.selectedIndex && super.focused )
                {
                    height = this.selectedItemHeight;
                }

                cy += 2;

                if ( cx <= x &&
                     x <= this.width - 2 - 1 &&
                     cy <= y &&
                     y <= cy + height )
                {
                    // Tapping the already selected row changes nothing.
                    if ( index != this.selectedIndex )
                    {
                        this.selectedIndex = index;

                        // When not yet focused the rows are recomputed for the focused layout
                        // first so the new selection stays visible.
                        if ( !super.focused )
                        {
                            this.ensureSelectedVisible();
                        }

                        super.setFocused( true );
                    }

                    break;
                }

                if ( index == this.selectedIndex && super.focused )
                {
                    cy += this.selectedItemHeight - 2;
                }
                else
                {
                    cy += this.itemHeight - 2;
                }
            }

            if ( this.selectedIndex != 0 )
            {
                this.atFirstItem = false;
            }

            // index stops at scrollOffset + visibleCount when no row is hit, so repaint is skipped
            // only when that reaches the end of the list.
            if ( index < this.list.size() )
            {
                this.repaint();
            }
        }

        return true;
    }

    /**
     * The focused layout can show fewer rows; if the selection then falls below the last visible
     * row, the view scrolls forward by the rows lost, e.g. 5 to 4 visible with offset 0 and
     * selection 4 gives offset 1.
     */
    private void ensureSelectedVisible()
    {
        int lastItemCount        = this.visibleCount;

        this.computeRows( true );

        if ( lastItemCount > this.visibleCount )
        {
            if ( this.selectedIndex > this.scrollOffset + this.visibleCount - 1 )
            {
                this.scrollOffset    = this.scrollOffset + ( lastItemCount - this.visibleCount );
            }
        }
    }

    /**
     * Estimates the selected row's top as the title area plus (itemHeight - 2) per index; a drag
     * inside that band returns false, and elsewhere inside the widget acts as a press.
     */
    public final boolean dragAt( int x, int y )
    {
        int         width   = this.width - 3;
        int         cx   = this.left + 2;
        int         cy   = this.top + 5 + this.titleFont.getHeight() + 4;
        int         offset  = cy + ( this.itemHeight - 2 ) * this.selectedIndex;

        if ( this.left < x &&
             x < this.left + width &&
             this.top < y &&
             y < this.top + this.height )
        {
            if ( cx <= x &&
                 x <= cx + width &&
                 offset <= y &&
                 y <= offset + this.itemHeight )
            {
                return false;
            }

            return this.pressAt( x, y );
        }

        return false;
    }

    /**
     * A release over the title area is ignored; anywhere else it acts like select key 8.
     */
    public final boolean releaseAt( int x, int y )
    {
        if ( this.title != null )
        {
            int cy  = this.top + 5;

            if ( y < cy + ( this.titleFont.getHeight() + 4 ) )
            {
                return false;
            }
        }

        return this.onKeyPressed( 8 );
    }

    /**
     * Returns a new table filled with the selected row's parameters, or an empty one when nothing
     * is selected or no rows are loaded.
     */
    public final Hashtable getProperties()
    {
        Hashtable hashtable  = new Hashtable();

        if ( this.itemParams != null &&
             this.selectedIndex != -1 )
        {
            AppSettings.copyHashtable( this.itemParams[ this.selectedIndex ], hashtable );
        }

        return hashtable;
    }

    public final void onHide()
    {
    }

    public final void onShow()
    {
    }

    /**
     * Clears row data and the message but keeps list, selection and scroll position.
     */
    public final void onReset()
    {
        this.itemIcons         = null;
        this.itemTexts     = null;
        this.itemDescriptions  = null;
        this.itemParams        = null;

        this.title             = null;
        this.messageLines      = null;
    }
    /**
     * Selects row 0 when nothing is selected, marks the bar for repainting and recomputes
     * scrolling for the focused layout.
     */
    public final void paintFocus()
    {
        this.needsRepaint = true;

        if ( this.selectedIndex == -1 && this.itemTexts != null )
        {
            this.selectedIndex = 0;
        }

        super.paintFocus();

        if ( this.itemTexts != null )
        {
            this.recalcScroll();
        }

        this.repaint();
    }

    /**
     * Recomputes scrolling for the unfocused layout, where the selected row is no taller than the
     * others.
     */
    public final void paintUnfocus()
    {
        super.paintUnfocus();

        if ( this.itemTexts != null )
        {
            this.recalcScroll();
        }

        this.repaint();
    }

    public final void onDestroy()
    {
        this.clearIcons();
        this.itemParams    = null;
        this.itemTexts = null;
        this.itemDescriptions = null;
        this.itemIcons = null;
        this.title         = null;
        this.messageLines  = null;
    }
}
