/*
 * Full-screen canvas kept as one shared instance that passes key and pointer input to the current
 * FormScreen. It asks that screen to repaint when the screen is set, when the canvas is shown
 * again and when its size changes. Key handling is synchronized, and inKeyEvent is raised while
 * the screen handles a key.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
{
    private static GameScreen instance;
    public FormScreen screen;
    public Graphics graphics;
    /**
     * True only while keyPressed is passing a key to the screen; keyRepeated goes through
     * keyPressed, so repeated keys raise it too.
     */
    public boolean inKeyEvent;
    
    public static final GameScreen getInstance() {
        if (GameScreen.instance == null) {
            GameScreen.instance = new GameScreen();
        }
        return GameScreen.instance;
    }
    
    public final void setScreen(final FormScreen screen) {
        (this.screen = screen).paint();
    }
    
    public final synchronized void keyPressed(final int keyCode) {
        this.inKeyEvent = true;
        this.screen.handleKey(keyCode);
        this.inKeyEvent = false;
    }
    
    public final synchronized void keyRepeated(final int keyCode) {
        this.keyPressed(keyCode);
    }
    
    public final void pointerPressed(final int x, final int y) {
        this.screen.handlePointerPressed(x, y);
    }
    
    public final void pointerReleased(final int x, final int y) {
        this.screen.handlePointerReleased(x, y);
    }
    
    public final void pointerDragged(final int x, final int y) {
        this.screen.handlePointerDragged(x, y);
    }
    
    public final void sizeChanged(final int width, final int height) {
        if (this.screen != null) {
            this.screen.paint();
        }
    }
    
    private GameScreen() {
        // Passing false keeps key events delivered to keyPressed. The canvas Graphics is fetched
        // once here and kept in a public field.
        super(false);
        this.graphics = this.getGraphics();
        this.setFullScreenMode(true);
    }
    
    public final void showNotify() {
        if (this.screen != null) {
            this.screen.paint();
        }
    }
}
