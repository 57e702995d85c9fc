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
        // The extra 20 leaves 10 pixels above the image (paint draws it at y + 10) and 10 below
        // it.
        height = image.getHeight() + 20;
    }

    /**
     * Draws the centred image and the text items laid over it.
     */

    public final void paint(Graphics graphics) {
        // The image is centred horizontally: a width of 240 and an image 200 wide give imageX = x
        // + 20.
        int imagePadding = width - image.getWidth(), imageX = x + imagePadding / 2, imageY = y + 10;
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
            int itemFontId = textItem.getShort(3), itemColor;
            // A font id of -1 means the default font and color
            if (itemFontId != -1) {
                textFont = AppConfig.getFont(itemFontId);
                itemColor = textItem.getInt(4);
            } else {
                ImageCache sk = ImageCache.getInstance();
                textFont = sk.getValueFont();
                itemColor = sk.getFooterHeight();
            }
            graphics.setColor(itemColor);
            graphics.setFont(textFont);
            graphics.drawString(itemText, imageX + itemX, imageY + itemY, 0);
        }

    }

    public final void loadContent(TypedVector content) {

    }

    /**
     * Loads the image bytes and the overlay text items.
     */

    public final void loadItems(TypedVector content) {
        // Slot 0 holds the image bytes and slot 1 the text items. loadItems must run before layout
        // or paint, which read image.
        imageData = content.getBytes(0);
        image = Image.createImage(imageData, 0, imageData.length);
        items = content.getVector(1);
    }
}
