package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List item that overlays text on an image.
 */
public final class ImageItem2 extends BaseItem {
    public Image image;
    private byte[] imageData;
    private TypedVector items;

    /**
     * Sets the item height from the image height.
     */

    public final void layout() {
        // The extra 20 leaves 10 pixels above the image (paintContent draws it at top + 10) and 10 below
        // it.
        height = image.getHeight() + 20;
    }

    /**
     * Draws the centred image and the text items laid over it.
     */

    public final void paintContent(Graphics graphics) {
        // The image is centred horizontally: a width of 240 and an image 200 wide give imageX = left
        // + 20.
        int imagePadding = width - image.getWidth(), imageX = left + imagePadding / 2, imageY = top + 10;
        graphics.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        if (items == null) {
            return;
        }
        Font textFont = null;
        for (int i = 0; i < items.size(); i++) {
            TypedVector textItem = items.getVector(i);
            // Text coordinates are relative to the image's top-left corner.
            int itemX = textItem.getInt(0), itemY = textItem.getInt(1);
            String itemText = textItem.getString(2);
            short itemFontId = textItem.getShort(3);
            int itemColor;
            // A font id of -1 means the default font and color
            if (itemFontId != -1) {
                textFont = AppSettings.getFontByStyle(itemFontId);
                itemColor = textItem.getInt(4);
            } else {
                UiTheme uiTheme = UiTheme.getInstance();
                textFont = uiTheme.getLabelFont();
                itemColor = uiTheme.getLabelColor();
            }
            graphics.setColor(itemColor);
            graphics.setFont(textFont);
            graphics.drawString(itemText, imageX + itemX, imageY + itemY, 0);
        }

    }

    public final void parseConfig(TypedVector content) {

    }

    /**
     * Loads the image bytes and the overlay text items.
     */

    public final void applyConfig(TypedVector content) {
        // Slot 0 holds the image bytes and slot 1 the text items. applyConfig must run before layout
        // or paint, which read image.
        imageData = content.getBytes(0);
        image = Image.createImage(imageData, 0, imageData.length);
        items = content.getVector(1);
    }
}
