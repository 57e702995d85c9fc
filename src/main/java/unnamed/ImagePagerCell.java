package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One grid slot. imageIndex is absolute into the pager's images and captions.
 */
public final class ImagePagerCell {
    public int x;
    public int y;
    public int imageIndex;
    private final ImagePager owner;

    public ImagePagerCell(ImagePager owner, int x, int y, int imageIndex) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.imageIndex = imageIndex;
    }

    public final void draw(Graphics gfx) {
        gfx.drawImage(ImagePager.imagesOf(this.owner)[this.imageIndex], this.x, this.y, Graphics.LEFT | Graphics.TOP);
        int imgW = ImagePager.imagesOf(this.owner)[this.imageIndex].getWidth();
        int imgH = ImagePager.imagesOf(this.owner)[this.imageIndex].getHeight();
        if (this.owner.captions != null) {
            gfx.setFont(ImagePager.fontOf(this.owner));
            gfx.setColor(ImagePager.colorOf(this.owner));
            // Caption width is capped by a run of AppSettings.timeoutSeconds "g" characters.
            // Longer captions keep that many characters minus 2, plus "..": with 8, a 10-character
            // caption keeps 6.
            String refStr = new String();
            for (int i = 0; i < AppSettings.timeoutSeconds; i++) {
                refStr = new StringBuffer().append(refStr).append("g").toString();
            }
            int refW = ImagePager.fontOf(this.owner).stringWidth(refStr);
            String caption = this.owner.captions[this.imageIndex];
            int captionW = ImagePager.fontOf(this.owner).stringWidth(caption);
            if (caption.length() >= refStr.length() || captionW > refW) {
                String truncated = new StringBuffer().append(this.owner.captions[this.imageIndex].substring(0, refStr.length() - 2)).append("..").toString();
                gfx.drawString(truncated, this.x + (((imgW - refW) + (captionW / 4)) / 2), this.y + imgH + 5, Graphics.LEFT | Graphics.TOP);
                return;
            }
            // Short captions are centred under the image, 5 px below it.
            gfx.drawString(this.owner.captions[this.imageIndex], this.x + ((imgW - ImagePager.fontOf(this.owner).stringWidth(this.owner.captions[this.imageIndex])) / 2), this.y + imgH + 5, Graphics.LEFT | Graphics.TOP);
        }
    }
}
