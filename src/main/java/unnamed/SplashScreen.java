/*
 * Full-screen splash: paint() clears the whole MainCanvas to white, draws the image centred when
 * one is set, and flushes the canvas; pointer presses are not consumed and dispose() drops the
 * image reference.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends FormScreen {

    public Image image;

    public SplashScreen(Image image) {
        super(false);
        this.image = image;
        this.screenName = "Splash Screen";
    }

    public final void paint() {
        MainCanvas canvas  = MainCanvas.getInstance();
        Graphics   g       = canvas.graphics;

        // Fill entire canvas with white
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

        // Centre the splash image
        if (image != null) {
            // For a 240-pixel canvas and a 200-pixel image the x offset is 20; an image larger
            // than the canvas gets a negative offset and is cropped equally on both sides.
            g.drawImage(
                    image,
                    (canvas.getWidth()  - image.getWidth())  / 2,
                    (canvas.getHeight() - image.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }

        // Push to screen
        canvas.flushGraphics();
    }

    public final boolean handlePointerPressed(int pointerX, int pointerY) {
        return false;
    }

    public final void onHide() {
    }

    public final void dispose() {
        image = null;
    }

    @Override
    public final void collectValues() {
    }
}
