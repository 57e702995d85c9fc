package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Single shared canvas. Input goes to the current screen, and painting uses the one Graphics
 * object taken when it is built.
 */
public final class MainCanvas extends GameCanvas implements Runnable
{
    private static MainCanvas instance;
    public Graphics graphics;
    public FormScreen screen;
    public boolean handlingKey;
	
	public static final MainCanvas getInstance()
	{
		if(instance == null)
			instance = new MainCanvas();

        return instance;
	}

    public final void setScreen(FormScreen screen)
    {
    	// The screen must not be null, because it is painted at once.
    	this.screen = screen;
    	this.screen.paint();
    }
	
    private MainCanvas()
    {
    	// False keeps key events coming to keyPressed instead of leaving them to getKeyStates
    	// polling.
    	super(false);
        // Full-screen mode first: a Graphics taken before it draws into the smaller buffer that
        // MicroEmulator replaces.
        setFullScreenMode(true);
        graphics = getGraphics();

    }

    public final void showNotify()
    {
        if(screen != null)
            screen.paint();
    }

    public final void sizeChanged(int i, int j)
    {
        if(screen != null)
            screen.paint();
    }

    public final synchronized void keyPressed(int i)
    {
        // handlingKey is true only while a key is being passed to the screen. Repeats take this
        // same path.
        handlingKey = true;
        screen.handleKey(i);
        handlingKey = false;
    }
    
    public final synchronized void keyRepeated(int i)
    {
        keyPressed(i);
    }

    /**
     * MicroEmulator's flushGraphics waits, off its event thread, for that thread to paint; it may be
     * waiting for this canvas in keyPressed while the caller paints holding it. A phone's returns
     * once the buffer is on screen: off a key, the paint is only asked for, on the event thread
     * (run): MicroEmulator's repaint from another thread can meet that thread clearing the paint it
     * merges into, and throws.
     */
    public final void flushGraphics()
    {
        if (handlingKey)
            super.flushGraphics();
        else
            AppMidlet.instance.display.callSerially(this);
    }

    public final void run()
    {
        repaint();
    }

    public final void pointerPressed(int x, int y)
    {
        screen.handlePointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y)
    {
        screen.handlePointerReleased(x, y);
    }

    public final void pointerDragged(int x, int y)
    {
        screen.handlePointerDragged(x, y);
    }
}
