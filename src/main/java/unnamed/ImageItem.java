/*
 * Shows a decoded image centred horizontally, and draws text labels over it at offsets from the
 * image's top-left corner. applyConfig must run before layout or paint: it decodes the bytes at
 * index 0 into the image and keeps the label list from index 1.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends LayoutBox 
{	
	private byte[] imageData;
	public Image image;
	private TypedVector labels;
		
	public final void layout()
	{
		// Adds 10 pixels of padding above and below the image.
		height = image.getHeight() + 20;
	}
	
	
	public final void paintContent(Graphics g)
	{	
		int imageX;
		int imageY;
		
		imageX = left + (width - image.getWidth()) / 2;
		imageY = top + 10;
		
		g.drawImage(image,imageX,imageY,Graphics.TOP | Graphics.LEFT);
	
		if (labels == null) return;
		
		TypedVector item;
		int ix;
		int iy;
		String text;
		short fontStyle;
		Font font = null;
		int color;
		
		for (int i = 0;i < labels.size();i++)
		{
			// Each label holds x, y, text and font style, plus a colour when the style is not -1;
			// style -1 uses the theme's label font and colour.
			item = labels.getVector(i);
			ix = item.getInt(0);
			iy = item.getInt(1);
			text = item.getString(2);
			fontStyle = item.getShort(3);
			
			if (fontStyle != -1)
			{
				font = AppSettings.getFontByStyle(fontStyle);
				color = item.getInt(4);
			}
			else
			{
				font = UiTheme.getInstance().getLabelFont();
				color = UiTheme.getInstance().getLabelColor();
			}
			
			g.setColor(color);
			g.setFont(font);
			g.drawString(text,imageX + ix,imageY + iy,0);
			
		}
	}

	
	public final void parseConfig(TypedVector data)
	{		
	}
		
	
	public final void applyConfig(TypedVector data)
	{
		imageData = data.getBytes(0);
		
		image = Image.createImage(imageData,0,imageData.length);
		
		labels = data.getVector(1);
	}
	
};
