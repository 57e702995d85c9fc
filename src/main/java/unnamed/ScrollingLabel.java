package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingLabel extends BaseItem implements Runnable
{
	public static int scrollInterval = 100;

	private String text;
	private Font font;
	private int textColor, backgroundColor;

	private String visibleText;
	private StringBuffer scrollBuffer;
	private boolean scrolling;
	private Thread scrollThread;

	private int textX;

	public final void parseConfig( TypedVector content )
	{
		// Font and text color are set together. A font index of -1 takes both from Theme, so color
		// 4 is ignored in that case.
		if ( content.getShort( 3 ) != -1 )
		{
			this.font = AppSettings.getFontByStyle( content.getShort( 3 ) );
			this.textColor = content.getInt( 4 );
		}
		else
		{
			this.font = theme.getLabelFont();
			this.textColor = theme.getLabelColor();
		}
		if ( content.getInt( 5 ) != -1 )
		{
			this.backgroundColor = content.getInt( 5 );
		}
		else
		{
			this.backgroundColor = theme.getHighlightColor();
		}
	}

	public final void layout()
	{
		if ( text == null || text == "" )
		{
			return;
		}
		// Text is drawn at top + 2, so this adds 2 pixels of padding above and below.
		this.height = this.font.getHeight() + 4;
	}

	public final void applyConfig( TypedVector items )
	{
		this.text = items.getString( 0 );
		// The next scroll starts from the new text, not from the earlier one.
		this.visibleText = null;
	}

	public final void paintContent( Graphics g )
	{
		if ( text == null || text == "" )
		{
			return;
		}

		// check if string is too wide for screen
		if ( font.stringWidth( text ) <= width )
		{
			visibleText = text;
		}
		else if ( !scrolling )
		{
			// scrolling is set before the thread starts, so the next paint does not start a second
			// thread.
			scrollThread = new Thread( this );
			scrolling = true;
			// background thread: never do regular JME calls
			scrollThread.start();
		}

		g.setColor( backgroundColor );
		g.fillRect( left, top, width, height );

		if ( visibleText != null )
		{
			g.setColor( textColor );
			g.setFont( font );
			g.setClip( left + 2, top, width - 2, height );
			if ( font.stringWidth( text ) <= width )
			{
				// Centred text: with width 100 and text 60 wide, textX is left + 20.
				textX = left + ( width - font.stringWidth( text ) ) / 2;
			}
			else
			{
				textX = left + 2;
			}
			g.drawString( visibleText, textX, top + 2, Graphics.LEFT | Graphics.TOP );
		}

	}

	public final boolean onKeyPressed( int keyCode )
	{
		return false;
	}

	public final void run()
	{
		try
		{
			if ( visibleText != null )
			{
				// The text gets five trailing spaces as a gap between repeats. It is then padded
				// to at least the item width.
				scrollBuffer = new StringBuffer( visibleText );
			}
			else
			{
				scrollBuffer = new StringBuffer( text + "     " );
			}
			while ( font.stringWidth( scrollBuffer.toString() ) < width )
			{
				// pad with spaces up to the item width
				scrollBuffer.append( " " );
			}
			while ( scrolling )
			{
				// The buffer rotates one character left per step, e.g. "abc  " becomes "bc  a".
				char c = scrollBuffer.charAt( 0 );
				scrollBuffer.deleteCharAt( 0 );
				scrollBuffer.append( c );

				visibleText = scrollBuffer.toString();

				try
				{
					// scroll one character each interval
					Thread.sleep( scrollInterval );
				}
				catch ( InterruptedException ie )
				{
				}

				// repaint unless a key event is being handled
				if ( scrolling && !MainCanvas.getInstance().handlingKey )
				{
					repaint();
				}
			}
		}
		catch ( Exception e )
		{
		}
		catch ( OutOfMemoryError e )
		{
		}
	}

	public final void onHide()
	{
		// interrupt scroll thread and wait for death
		scrolling = false;
		// onHide stops scrolling and onShow starts it. The wait busy-spins until run exits, which
		// takes about one scrollInterval plus a paint.
		if ( scrollThread != null )
		{
			while ( scrollThread.isAlive() )
			{
				// twiddle thumbs and wait for thread to die...
			}
		}
	}

	public final void onShow()
	{
		if ( text != null )
		{
			// check if off screen
			if ( font.stringWidth( text ) >= width )
			{
				// start scroll thread
				if ( !scrolling )
				{
					scrollThread = new Thread( this );
					scrolling = true;
					// background thread: never do regular JME calls
					scrollThread.start();
				}
			}
		}
	}

	public final void onReset()
	{
		text = null;
	}

	public final void onDestroy()
	{
		// interrupt scroll thread and wait for death
		scrolling = false;
		if ( scrollThread != null )
		{
			while ( scrollThread.isAlive() )
			{
				// twiddle thumbs and wait for thread to die...
			}
			scrollThread = null;
		}
	}
}
