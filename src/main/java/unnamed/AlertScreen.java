/*
 * Shows a modal alert over the bottom of the screen with a title bar, wrapped message lines and a
 * popup menu of one or two buttons. The constructor turns the item vector into text lines.
 * initAlert reads the screen type and header alignment from the parameter table and builds the
 * buttons from RequestDispatcher requests. paint lays the box out upward from the screen bottom,
 * and a pointer release in the bottom strip dispatches the stored save or discard request.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AlertScreen extends FormScreen
{
	
	
	private TypedVector saveCommands;
	private TypedVector discardCommands;
	private String alertTitle;
	private int headerAlignment;
	private String[] lines;
	private Hashtable params;
	private int screenType;
	
	public AlertScreen(String title, Hashtable ht,TypedVector items)
	{
		super(true);
		
		TypedVector textLines = buildTextLines(items);
		
		initAlert(title,ht,textLines);
	}
	
	
	/**
	 * Element 4 of items, when not null, already holds the wrapped lines. Otherwise the label at
	 * element 2 is wrapped to the screen width less a 6-pixel margin, with 32 passed as wrapText's
	 * second argument.
	 */
	private TypedVector buildTextLines(TypedVector items)
	{
		Object o = items.elementAt(4);
		
		TypedVector textLines;
		
		if (o != null)
		{
			textLines = (TypedVector)o;
		}
		else
		{
			int labelWidth = (width - 6);
			UiTheme theme = UiTheme.getInstance();
			String label = items.getString(2);
			String[] lines = AppSettings.wrapText(label,32,labelWidth,theme.getLabelFont());
			textLines = AppSettings.toVector(lines);
		}
		
		return textLines;
	}
	
	private void initAlert(String title,Hashtable ht,TypedVector items)
	{
		alertTitle = title;
		screenName = "Alert Screen";
		this.params=ht;
		
		// Both parameters must be present as decimal strings; a missing key reaches parseInt as
		// null and it throws.
		screenType = Integer.parseInt((String)params.get("Alert Screen Type"));
		
		softKeyBar = UiTheme.getInstance();
		
		headerAlignment = Integer.parseInt((String)params.get("Header Alignment"));
		
		lines = toLines(items);
		
		TypedVector buttons = new TypedVector();
		
		String label = null;
		TypedVector commands = null;
		label= null;
		commands = null;
		
		
		
		// Type 1 and any unknown type give a single Discard button (request 31). Type 2 puts a
		// Save button (request 32) ahead of Discard. Type 3 gives a single OK button whose request
		// 33 carries the parameter table.
		switch(screenType)
		{
		case 1:
			label = "Discard";
			commands = RequestDispatcher.buildRequest(31,null);
			
			break;
			
		case 2:
			label = "Discard";
			String addButton = "Save";
			TypedVector command1 = RequestDispatcher.buildRequest(32,null);
			
			commands = RequestDispatcher.buildRequest(31,null);
			
			// Each button is a two-element vector of label then request; a null request adds no
			// button.
			if (command1 != null)
			{
				TypedVector button = new TypedVector();
				button.addElement(addButton);
				button.addElement(command1);
				saveCommands = command1;
				buttons.addElement(button);
			}
			
			break;
		
		case 3:
			label = "OK";
			commands = RequestDispatcher.buildRequest(33,ht);
			
			break;
		default:
			label = "Discard";
			commands = RequestDispatcher.buildRequest(31,null);
			break;
	
		}
		if (commands != null)
		{
			TypedVector button = new TypedVector();
			
			button.addElement(label);
			
			button.addElement(commands);
			
			// For type 3 this field holds the OK request rather than a discard request.
			discardCommands = commands;
			
			buttons.addElement(button);
		}
		
		
		
		popup = new PopupMenu(this,buttons);		
		
	}
	
	
	
	private String[] toLines(TypedVector vector)
	{
		String[] lines = new String[vector.size()];
		
		for (int i = 0;i < vector.size();i++) lines[i] = vector.getString(i);
		
		return lines;
	}
	
	
	public final void paint()
	{
		MainCanvas screen = MainCanvas.getInstance();
		Graphics graphics = screen.graphics;
		
		// The box grows upward from the bottom by one label line per message line plus one, two
		// more label lines and the menu icon height. Example: 3 lines, 12-pixel font, 20-pixel
		// icon gives top = H - (4*12 + 20 + 24) = H - 92.
		int top = screen.getHeight() - ((lines.length - 1 + 2) * softKeyBar.getLabelFont().getHeight() + softKeyBar.getMenuIconHeight() + 2 * softKeyBar.getLabelFont().getHeight());
		int bottom = screen.getHeight();

		graphics.setClip(2,top,width - 2,bottom);
				
		// draw the title box
		
		graphics.setColor(0x000000);
		graphics.drawRect(3,top + 1,width - 3,height);
		
		graphics.setColor(softKeyBar.getMenuSelectionColor());
		graphics.fillRect(3,top + 1,width - 3,height);
				
		// draw the title
		
		int x;
		int y;		
		x = 0;
 		graphics.setColor(softKeyBar.getTitleColor());
 		graphics.setFont(softKeyBar.getSmallFont());
 		
 		y = top + 3;
		
		// Alignment 1 centres the title, 2 right-aligns it, and any other value leaves it at x 0.
		switch (headerAlignment)
 		{
 			case 1 :
 			{
 				x = (width - softKeyBar.getSmallFont().stringWidth(alertTitle)) / 2;
 				break;
 			}
 			case 2 :
 			{
 				x = width - softKeyBar.getSmallFont().stringWidth(alertTitle);
 				break;
 			}
 		}
 		graphics.drawString(alertTitle,x,y,Graphics.TOP | Graphics.LEFT);
 		
 		
 		graphics.setColor(softKeyBar.getTitleColor());
 		graphics.setFont(softKeyBar.getLabelFont());
 		
 		// Message text starts two label lines plus 5 pixels below the box top, below the title.
 		y = top + softKeyBar.getLabelFont().getHeight() + softKeyBar.getLabelFont().getHeight() + 5;
 	
 		for (int i = 0;i < lines.length;i++)
		{
 			graphics.drawString(lines[i],4,y,Graphics.TOP | Graphics.LEFT);
 			y += softKeyBar.getLabelFont().getHeight();
		}
		
		softKeyBar.paintMenuIcon(graphics);
			
		// and the popup menu
	
		popup.paintMenu();
		
		screen.flushGraphics();
		
	}
	
	
	public final void onHide() 
	{	
	}
	
	
	/**
	 * Only the line array is dropped; the popup and the stored requests stay referenced.
	 */
	public final void dispose()
	{
		lines = null;
	}

	
	public final boolean handlePointerPressed(int x, int y)
	{
		
		return false;
		
		
	}	
	
	public final boolean handlePointerReleased(int x, int y)
	{
		Font titleFont = softKeyBar.getTitleFont();
		int saveWidth=titleFont.stringWidth("Save");
		int discardWidth=titleFont.stringWidth("Discard");
		
		int py=0;
		int px=0;
		
		// Only releases in the bottom strip, one title-font line high, count. The left part
		// dispatches save and the right part discard.
		py = (height - 3) - titleFont.getHeight() ;
		px = 0;
		if (y > py)
		{
			
			// The save zone reaches 2 pixels past the title-font width of "Save"; the discard zone
			// is the last "Discard"-width pixels at the right edge; releases between them return
			// false.
			if (x < saveWidth + 2)
			{
				RequestDispatcher.dispatchRequest(saveCommands);
				return true;
			}
			else if (x > width - discardWidth )
			{
				RequestDispatcher.dispatchRequest(discardCommands);
				return true;
			}
		}
		return false;
		
	}
	
	
	
	
	
	public final void close()
	{
		ScreenNavigator.instance.switchScreen(this);
	}

	public final void collectValues()
	{
	}
	
}
