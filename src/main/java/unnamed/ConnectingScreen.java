package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ConnectingScreen extends ScreenBase implements Runnable
{
	public static int scrollStep = 5;
	private String message;
	private Font font;
	private Image indicatorImage;
	private String serverUrl = AppSettings.defaultCommsScheme;
	private int fillWidth;
	private int fillColor;
	private int textColor;
	private int alignment;
	private int padding = 2;
	private int offset;
	private int barHeight;
	private String screenId;
	private String contentType;
	private String contentId;
	private Thread worker;
	private boolean running;

	public ConnectingScreen(
		int top,
		int height)
	{
		super(top,height);
	}

	public final void parseConfig(TypedVector items)
	{
		if (items.getShort(3) != -1)
		{
			font = AppSettings.getFontByStyle(items.getShort(3));
			textColor = items.getInt(4);
		}
		else
		{
			font = theme.getLabelFont();
			textColor = theme.getLabelColor();
		}

		message = "Connecting to Server...";

		if (items.getInt(5) != -1)
		{
			fillColor = items.getInt(5);
		}
		else
		{
			fillColor = theme.getSelectedColor();
		}

		alignment = items.getInt(6);

		// Load the indicator image (sc-indicator.png)
		try
		{
			indicatorImage = AppSettings.loadImage("sc-indicator.png");
		}
		catch (ServiceException e)
		{
			// Image failed to load, will skip rendering it
		}
	}

	public final void applyConfig(TypedVector items)
	{
		if (items == null)
		{
			return;
		}

		screenId = items.getString(0);
		contentType = items.getString(1);
		contentId = items.getString(2);
		String msg = items.getString(3);

		if (msg != null)
		{
			message = msg;
		}

		String url = items.getString(4);

		if (url != null)
		{
			serverUrl = url;
		}

		fillWidth = 0;

		worker = new Thread(this);
		running = true;
		worker.setPriority(Thread.NORM_PRIORITY);
		worker.start();
	}

	public final void paintContent(Graphics g)
	{
		theme.paintClipped(g, left, top, width, height);

		// Top of the screen area
		int levelY = top;

		// Height of one line of status text including padding
		int statusLineHeight = font.getHeight() + 2 * padding;
		int barY;

		// Y position of the progress bar
		if (alignment == 0)
		{
			barHeight = 14;
			int availableHeight = height - (barHeight + statusLineHeight);
			barY = levelY + (availableHeight / 2) + statusLineHeight;
		}
		else
		if (alignment == 2)
		{
			barHeight = 14;
			int availableHeight = height - (barHeight + statusLineHeight);
			barY =  levelY + (availableHeight / 2);
		}
		else
		{
			barHeight = font.getHeight() + 2 * padding;
			int availableHeight = height - barHeight;
			barY = levelY + (availableHeight / 2);
		}

		// Draw the small HTTPS indicator image above the progress bar
		if (serverUrl.indexOf("HTTPS") >= 0 && indicatorImage != null)
		{
			int indicatorY = barY;

			if (alignment == 0)
			{
				// Text above the bar - place indicator above the status line
				indicatorY = barY - statusLineHeight;
			}

			g.drawImage(indicatorImage, width - 5, indicatorY, Graphics.RIGHT | Graphics.BOTTOM);
		}

		// Draw a border (5 pixels of spacing from the screen edges)
		g.setColor(0,0,0);
		g.drawRect(5,barY,width - 10, barHeight);
		g.drawRect(6,barY + 1,width - 12, barHeight - 2);

		String color = formatHexColor(theme.getBackgroundColor());
		int red = Integer.valueOf(color.substring(0,2),16).intValue();
		int green = Integer.valueOf(color.substring(2,4),16).intValue();
		int blue = Integer.valueOf(color.substring(4,6),16).intValue();

		// Drawing the body of the bar according to theme colour
		for (int i = 0; i < barHeight - 2; ++i)
		{
			g.setColor(red,green,blue);
			g.drawLine(6,barY + 1 + i,width - 6 - 1,barY + 1 + i);

			if (i % 2 == 0)
			{
				if (red + 15 < 256)
				{
					red += 15;
				}

				if (green + 15 < 256)
				{
					green += 15;
				}

				if (blue + 15 < 256)
				{
					blue += 15;
				}
			}
		}

		g.setClip(6,barY + 1,width - 12, barHeight - 2);
		g.setColor(fillColor);

		// Draw the filled part of the progress bar
		g.fillRect(6,barY + 1,(fillWidth),barHeight / 5);
		g.setColor(fillColor);
		g.fillRect(6,barY + 1 + (barHeight / 5),(fillWidth),(barHeight / 2) - (barHeight / 5));
		g.setColor(fillColor);
		g.fillRect(6,barY + 1 + (barHeight / 2),(fillWidth),barHeight - 3);
		g.setFont(font);
		g.setColor(textColor);

		// Draw the message
		int fontHeight = font.getHeight();
		int originY = 0;

		// Y position used to draw the status line
		switch (alignment)
		{
			case 0:
				// Text above the progress bar
				barY -= computeOffset();
				break;

			case 1:
				// Text inside the progress bar
				barY += computeOffset();
				break;

			case 2:
				// Text below the progress bar
				barY += computeOffset() + barHeight;
				break;
		}

		g.setClip(6,barY - 1,width - 12, 2 * fontHeight);

		String[] lines = null;

		if (font.stringWidth(message) >= width - 12)
		{
			// Only one line, need to trim it with ellipsis
			lines = AppSettings.wrapText(message, 32, width - 12, font);
			lines[0] = lines[0].substring(0, lines[0].length() - 4) + "...";
			g.drawString(lines[0], 11, barY, Graphics.LEFT | Graphics.TOP);
		}
		else
		{
			lines = new String[]
			{
				null
			};
			lines[0] = message;

			if (lines.length % 2 != 0)
			{
				g.drawString(lines[(lines.length / 2)], (width - font.stringWidth(lines[(lines.length / 2)])) / 2, barY, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	private String formatHexColor(int value)
	{
		StringBuffer stringBuf = new StringBuffer("");
		String hexStr = Integer.toHexString(value);

		int charDiff = 6 - hexStr.length();

		for (int i = 0; i < charDiff; ++i)
		{
			stringBuf.append('0');
		}

		for (int i = 0; i < hexStr.length(); ++i)
		{
			stringBuf.append(hexStr.charAt(i));
		}

		return stringBuf.toString();
	}

	public final int computeOffset()
	{
		switch (alignment)
		{
			case 0:
				offset = font.getHeight() + 2 * padding;// Text above the bar: move up by one text line
				break;

			case 1:
				offset = (barHeight - font.getHeight()) / 2;
				break;

			case 2:
				offset = 2 * padding;
				break;
		}

		return offset;
	}

	public final boolean onKeyPressed(int key)
	{
		return false;
	}

	public final void run()
	{
		try
		{
			// With a target screen, fill the bar and then navigate to it
			if (screenId != null)
			{
				while (true)
				{
					if (AppSettings.forceOffline)
					{
						break;
					}

					if (fillWidth > width)
					{
						break;
					}

					if (!running)
					{
						return;
					}

					fillWidth += scrollStep;

					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException ie)
					{
					}

					repaint();
				}

				Hashtable params = new Hashtable();
				params.put("Screen Id", screenId);

				if (contentType != null)
				{
					params.put("Content Type", contentType);
				}

				if (contentId != null)
				{
					params.put("Content Id", contentId);
				}

				RequestDispatcher.dispatchRequest(RequestDispatcher.buildRequest(3, params));
				return;
			}

			while (true)
			{
				if (!running)
				{
					break;
				}

				if (AppSettings.locked || AppSettings.navigationEnabled)
				{
					break;
				}

				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException ie)
				{
				}

				if (fillWidth < AppSettings.percentWidth - 5 &&
					!AppSettings.locked &&
					!AppSettings.navigationEnabled)
				{
					fillWidth += scrollStep;

					if (AppSettings.forceOffline)
					{
						return;
					}

					repaint();
				}
			}

			if (AppSettings.navigationEnabled)
			{
				// Complete progress bar
				fillWidth = width - 12;
				repaint();

				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException ie)
				{
				}
			}
		}
		catch (Exception e)
		{
			// The worker simply stops on errors
		}
		catch (OutOfMemoryError oome)
		{
			// The worker simply stops on errors
		}
		finally
		{
			// Process finished
			AppSettings.idle = true;
		}
	}

	public final void repaint()
	{
		synchronized (MainCanvas.getInstance())
		{
			if (AppSettings.locked || !running)
			{
				return;
			}

			super.repaint();
		}
	}

	public final void onHide()
	{
		running = false;

		// Wait for the worker thread to end
		while (worker.isAlive())
		{

		}
	}

	public final void onShow()
	{
		worker = new Thread(this);
		running = true;
		worker.start();
	}

	public final void onDestroy()
	{
		running = false;
	}
}
