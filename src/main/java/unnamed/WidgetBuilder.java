/*
 * Turns a widget record into a widget: record slot 0 holds the type code and slot 1 encoded
 * configuration bytes that TylvCodec decodes. Each of the three factories resolves the widget's
 * data set with toDataSet from the index in config slot 2, creates the class for the type code and
 * calls init with config and data set. createWidget builds LayoutBox items and sets their offset,
 * createStyledWidget builds form fields with fonts, colours, a clip and optional attributes, and
 * createContainer builds SizedWidget containers sized as a percentage of the given height. A
 * ServiceException raised inside gets a detail naming the type added; any other exception,
 * including the one from a type with no case leaving the widget null, becomes a new
 * ServiceException naming the type.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public final class WidgetBuilder
{
    public static final LayoutBox createWidget(
        int offsetType, int offset, TypedVector rs, TypedVector presented, FormScreen aPageScreen )
    {
        int type1 = -1;
        LayoutBox   widget  = null;

        try
        {
            // Read before decoding so the error messages can name the type; it stays -1 if the
            // type itself cannot be read.
            type1   = rs.getInt( 0 );

            TypedVector   widgetData    = TylvCodec.decode( rs.getBytes( 1 ) );
            // Config slot 2 is the position of this widget's data within presented, or -1 for
            // none.
            TypedVector   ds            = WidgetBuilder.toDataSet(
                widgetData.getInt( 2 ), presented );

            switch( type1 )
            {
            case 9:
                widget  = new TextLabel();
                break;

            case 6:
                widget  = new MarqueeText();
                break;

            case 14:
	            widget  = new ImageItem();
                break;

            case 5:
                widget  = new AdWidget();
                break;
            }

            // init runs before setOffset, so the offset is applied to an initialised widget.
            widget.init( widgetData, ds );
            widget.setOffset( offsetType, offset );

            return widget;
        }
        catch ( ServiceException e )
        {
            throw e.addDetail("Could Not Create Widget :" + type1 );
        }
        catch ( Exception e )
        {
            throw new ServiceException("Could Not Create Widget :" + type1 );
        }
    }

    /**
     * Returns null for position -1; otherwise the element at that position is decoded when it is
     * still raw bytes or used directly as a TypedVector.
     */
    public static final TypedVector toDataSet( int valuePosition, TypedVector values )
    {
        TypedVector   dataSet = null;

        if ( valuePosition != -1 )
        {
            Object  element = values.getObject( valuePosition );

            if ( element instanceof byte[] )
            {
	            dataSet = TylvCodec.decode( ( byte[] ) element );
            }
            else
            {
	            dataSet = ( TypedVector ) element;
            }
        }

        return dataSet;
    }

    public static final BaseComponent createStyledWidget(
        int top, Font titleFont, int titleColor, Font valueFont,
        int valueColor,
        TypedVector rs,
        TypedVector presentedOverrides,
        int clipX, int clipY, int clipWidth, int clipHeight )
    {
        int                 widgetType   = -1;
        BaseComponent   aWidget     = null;

        try
        {
            widgetType   = rs.getInt( 0 );

            TypedVector                   widgetData  = TylvCodec.decode( rs.getBytes( 1 ) );
            // Slot 0 of the overrides holds the values and slot 1 the attribute table; without
            // overrides the values passed are null.
            TypedVector                   ds          = WidgetBuilder.toDataSet(
                widgetData.getInt( 2 ), presentedOverrides != null ? presentedOverrides.getVector( 0 ) : null );

            Hashtable                     attributes      = new Hashtable();

            // Attributes are null when there are no overrides; only the text input and date
            // widgets receive them.
            if ( presentedOverrides != null )
            {
                AppSettings.copyHashtable( presentedOverrides.getHashtable( 1 ), attributes );
            }
            else
            {
	            attributes  = null;
            }

            switch( widgetType )
            {
            case 0:
                aWidget = new ImageField( top, titleFont, titleColor, valueFont, valueColor );
                break;

            case 1:
                aWidget = new TextBlockElement( top, titleFont, titleColor, valueFont, valueColor );
                break;

            case 2:
                aWidget = new TextInputWidget( top, titleFont, titleColor, valueFont, valueColor, attributes );
                break;

            case 11:
                aWidget = new SelectionList( top, titleFont, titleColor, valueFont, valueColor );
                break;

            case 12:
                aWidget = new DateItem( top, titleFont, titleColor, valueFont, valueColor, attributes );
                break;
            }

            // The clip is set before init.
            aWidget.setClip( clipX, clipY, clipWidth, clipHeight );
            aWidget.init( widgetData, ds );

            return aWidget;
        }
        catch ( ServiceException e )
        {
            throw e.addDetail("Could Not Create Widget :" + widgetType );
        }
        catch ( Exception e )
        {
            throw new ServiceException("Could Not Create Widget :" + widgetType );
        }
    }

    public static final SizedWidget createContainer(
        int top, int anItemHeight, TypedVector rs, TypedVector presented )
    {
        int type1 = -1;

        try
        {
            type1 = rs.getInt( 0 );

            TypedVector   widgetData    = TylvCodec.decode( rs.getBytes( 1 ) );
            TypedVector   ds            = WidgetBuilder.toDataSet(
                widgetData.getInt( 2 ), presented );

            // Container height is given as a percentage of the available height
            int     number              = widgetData.getInt( 0 );
            // Integer arithmetic truncates: 40 percent of 300 gives 120, and 33 percent of 200
            // gives 66.
            int             height              = anItemHeight * number / 100;

            SizedWidget   widget = null;

            switch( type1 )
            {
            case 3:
                widget  = new ListWidget( top, height );
                break;

            case 4:
                widget  = new ImagePager( top, height );
                break;

            case 7:
                widget  = new ProgressScreen( top, height );
                break;

            case 8:
                widget  = new PagedContentScreen( top, height );
                break;

            case 10:
                widget  = new FormPanel( top, height );
                break;

            case 13:
                widget  = new TextListScreen( top, height );
                break;

            case 15:
                widget  = new GridSelector( top, height );
                break;
            }

            widget.init( widgetData, ds );

            return widget;
        }
        catch ( ServiceException e )
        {
            throw e.addDetail("Could Not Create Widget :" + type1 );
        }
        catch ( Exception e )
        {
            throw  new ServiceException("Could Not Create Widget :" + type1 );
        }
    }
}
