/*
 * Builds UI widgets from server-sent metadata in three families: positioned items for a form,
 * label-and-content items drawn with the given fonts and colors, and panels sized to a width. Each
 * factory reads the type code from metadata element 0 and decodes the descriptor bytes in element
 * 1. It uses descriptor element 2 as an index into values to find the widget's settings,
 * instantiates by type code, and calls init with the descriptor and settings. Any failure is
 * reported as a ServiceException that names the type code.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class WidgetFactory {
	public static final Widget createWidget(int offsetX, int offsetY, TypedVector metadata, TypedVector values, FormScreen owner)
	{
		// Stays -1 until read, so the error text shows -1 if the metadata itself cannot be read.
		int widgetType = -1;
		try
		{
			widgetType = metadata.getInt(0);
			TypedVector descriptor = TylvCodec.decode(metadata.getBytes(1));
			int valueIndex = descriptor.getInt(2);
			TypedVector settings = decodeParams(valueIndex, values);
			Widget widget = null;
			switch (widgetType)
			{
				case 6:
					widget = new ScrollingLabel();
					break;
				case 5:
					widget = new AdBanner();
					break;
				case 9:
					widget = new TextLabel();
					break;
				case 14:
	            	widget = new ImageItem2();
	            	break;	                	
				default:
					break;
			}
			// An unknown type code leaves widget null, so this call throws, and the catch below
			// reports it as a failed widget of that type.
			widget.init(descriptor, settings);
			// LayoutBox widgets get an offset; every other widget is cast to BaseItem and aligned,
			// and a widget of neither kind fails the cast and is reported like any other error.
			if (widget instanceof LayoutBox) ((LayoutBox) widget).setOffset(offsetX, offsetY); else ((BaseItem) widget).alignTo(offsetX, offsetY);
			return widget;
		}
        catch (ServiceException e)
        {
        	// A ServiceException keeps its own detail and gains the widget type; any other
        	// exception is replaced by a new ServiceException.
        	throw e.addDetail("Could Not Create Widget :" + widgetType);
        } catch (Exception e) {
        	throw new ServiceException("Could Not Create Widget :" + widgetType);
        }
	}
	
	public static final TypedVector decodeParams(int valueIndex, TypedVector values) {
		// An index of -1 means the widget takes no settings, so init receives null.
		if (valueIndex != -1)
		{
			Object elem = values.getObject(valueIndex);
			// Settings may arrive still encoded as bytes or already decoded as a vector; anything
			// else fails the cast.
			if (elem instanceof byte[])					
			{
				return TylvCodec.decode((byte[])elem);
			}
			else
			{
				return (TypedVector) elem;
			}
		} else {
			return null;
		}
	}
	
	public static final BaseComponent createFontWidget(int top, Font labelFont, int labelColor, Font contentFont, int contentColor, TypedVector metadata, TypedVector values) {
		int widgetType = -1;
		try
		{
			widgetType = metadata.getInt(0);
			TypedVector descriptor = TylvCodec.decode(metadata.getBytes(1));
			int valueIndex = descriptor.getInt(2);
			TypedVector settings = decodeParams(valueIndex, values);
	
			BaseComponent widget = null;
			switch (widgetType)
			{
				case 1:
					widget = new WrappedTextItem(top, labelFont, labelColor, contentFont, contentColor);
					break;
				case 2:
					widget = new TextFieldWidget(top, labelFont, labelColor, contentFont, contentColor);
					break;
				case 0:
					widget = new ImageField(top, labelFont, labelColor, contentFont, contentColor);					
					break;
				case 11:
	            	widget = new SelectionList(top, labelFont, labelColor, contentFont, contentColor);
	            	break;	                	
	            case 12: 
	            	widget = new DateFieldItem(top, labelFont, labelColor, contentFont, contentColor);
	            	break;
				default:
					break;
			}
			// As in createWidget, an unknown type code fails here and is reported with its type.
			widget.init(descriptor, settings);
			return widget;
		}
        catch (ServiceException e)
        {
        	throw e.addDetail("Could Not Create Widget :" + widgetType);
        } catch (Exception e) {
        	throw new ServiceException("Could Not Create Widget :" + widgetType);
        }
	}
	
	public static final ScreenBase createSizedWidget(int row, int width, TypedVector metadata, TypedVector values) {
		int widgetType = -1;
		try
		{
			widgetType = metadata.getInt(0);
			TypedVector descriptor = TylvCodec.decode(metadata.getBytes(1));
			int paramIndex = descriptor.getInt(2);
			TypedVector settings = decodeParams(paramIndex, values);
		
			// Descriptor element 0 is a width percentage; multiplying before dividing keeps
			// integer precision, so width 240 at 50 gives 120, and width 175 at 33 gives 57.
			int availWidth = width * descriptor.getInt(0)/100;
	
			ScreenBase widget = null;
			switch (widgetType)
			{
				case 3:
					widget = new ListScreen(row, availWidth);
					break;
				case 10:
					widget = new ItemListPanel(row, availWidth);
					break;
				case 4:
					widget = new IconGrid(row, availWidth);
					break;
				case 7:
					widget = new ConnectingScreen(row, availWidth);
					break;
	            case 8: 
	            	widget = new PagedContentView(row, availWidth);
	            	break;
	            case 13:
	            	widget = new TableView(row, availWidth);
	            	break;
				case 15:
					widget = new CellGrid(row, availWidth);
					break;
				default:
					break;
				}
				// init gets the same descriptor and settings as in the other factories; the width
				// already went into the constructor.
				widget.init(descriptor, settings);
			return widget;
		}
        catch (ServiceException e)
        {
        	throw e.addDetail("Could Not Create Widget :" + widgetType);
        } catch (Exception e) {
        	throw new ServiceException("Could Not Create Widget :" + widgetType);
        }
	}
}
