/*
 * Holds one shared set of theme images, fonts and colors for the canvas, read lazily by position
 * from a TypedVector of resources. init must run once after MainCanvas exists, because it stores
 * the resources and the screen size that the paint calls and fallback images use; getInstance
 * returns null before that. Each getter loads its value on first use and keeps it. Image getters
 * fall back through lazyImage to a screen-wide solid strip when the resource bytes are missing.
 * createDefault builds a separate instance with fixed fonts, colors and blank images, and no
 * resources.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache {
	/**
	 * Set only by init; createDefault returns a new instance without storing it here.
	 */
	private static ImageCache instance;
	public Image headerImage;
	public int headerHeight;
	private int backgroundColor;
	public Font labelFont;
	public int labelColor;
	public Image contentImage;
	public Font valueFont;
	public int valueColor;
	private int backgroundColorValue;
	private int labelColorValue;
	public Font titleFont;
	public int titleColor;
	private int menuColor;
	private int valueColorValue;
	private int borderColor;
	public Image footerImage;
	public int footerHeight;
	public int screenWidth;
	public int screenHeight;
	private Image iconImage;
	private Image iconImage2;
	private Image iconImage3;
	private Image iconImage4;
	private Image iconImage5;
	private Image iconImage6;
	private Image iconImage7;
	private Image iconImage8;
	/**
	 * Positions read here: 1, 6, 17 and 19 to 26 as image bytes, 4, 8 and 12 as font styles, and
	 * the others as colors.
	 */
	private TypedVector resources;

	public static final ImageCache getInstance() {
		return ImageCache.instance;
	}

	public static final void init(final TypedVector appTheme) {
		// Later calls are ignored, so a second theme never replaces the first.
		if (ImageCache.instance == null) {
			ImageCache.instance = new ImageCache();
			ImageCache.instance.resources = appTheme;
			ImageCache.instance.backgroundColor = appTheme.getInt(3);
			appTheme.getInt(18);
			final MainCanvas inst = MainCanvas.getInstance();
			// Screen size is captured once here, and fallback strips and centering use it, so a
			// later size change is not picked up.
			ImageCache.instance.screenWidth = inst.getWidth();
			ImageCache.instance.screenHeight = inst.getHeight();
		}
	}

	private Image loadImage(final int i) {
		// Returns null when the resource has no bytes; otherwise the whole array is decoded, and
		// Image.createImage throws IllegalArgumentException for data it cannot decode.
		final byte[] data = this.resources.getBytes(i);
		if (data == null) {
			return null;
		}
		return Image.createImage(data, 0, data.length);
	}

	public final Image getContentImage() {
		// Fallback for the content image is a strip as tall as the screen, in color 7.
		this.contentImage = this.lazyImage(this.contentImage, 6, this.screenHeight, 7);
		return this.contentImage;
	}

	public final void clipAndPaint(final Graphics graphics, final int clipX, final int clipY,
			final int clipWidth, final int clipHeight) {
		// The clip stays set after painting, so later drawing on the same Graphics remains clipped
		// unless the caller resets it.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		this.paintContent(graphics);
	}

	public final void paintIcon(final Graphics graphics) {
		// Anchor 33 is HCENTER|BOTTOM, so the footer is centered on the bottom edge.
		graphics.drawImage(this.getFooterImage(), this.screenWidth / 2, this.screenHeight, 33);
	}

	public final void paintHeader(final Graphics graphics) {
		graphics.setColor(this.getBackgroundColorCached());
		// The fill height is the header image height, which may be the fallback strip height of
		// one and a half label font heights.
		graphics.fillRect(0, 0, this.screenWidth, this.getHeaderImage().getHeight());
		if (this.resources != null) {
			// Image 1 is decoded again on every paint rather than taken from headerImage.
			final Image image = this.loadImage(1);
			if (image != null) {
				graphics.drawImage(image, 0, 0, 20);
			}
		}
	}

	public final void paintContent(final Graphics graphics) {
		// Anchor 3 is HCENTER|VCENTER, so the image is centered on the middle of the screen.
		graphics.drawImage(this.getContentImage(), this.screenWidth / 2, this.screenHeight / 2, 3);
	}

	// Loads the image resource, falling back to a solid-color strip of the given height
	public final Image lazyImage(Image image, final int imageIndex, final int fallbackHeight, final int colorIndex) {
		// A non-null image is returned unchanged. Callers store the result back in their field,
		// and that is what keeps the load to one time.
		if (image == null) {
			image = this.loadImage(imageIndex);
		}
		if (image == null) {
			// Reached only when resource bytes are missing; for example, a footer with a 16-pixel
			// title font gets a screen-wide strip 24 pixels high.
			image = this.createSolidImage(fallbackHeight, this.resources.getInt(colorIndex));
		}
		return image;
	}

	private Image createSolidImage(final int h, final int c) {
		final int screenWidth = this.screenWidth;
		// Uses one int per pixel; with processAlpha false the alpha byte is ignored and the strip
		// is opaque.
		final int[] array = new int[screenWidth * h];
		for (int i = 0; i < array.length; ++i) {
			array[i] = c;
		}
		return Image.createRGBImage(array, screenWidth, h, false);
	}

	public final int getMenuColor() {
		// Zero means not yet read, so a theme color of 0 is fetched again on every call. The same
		// holds for each int getter below.
		if (this.menuColor == 0) {
			this.menuColor = this.resources.getInt(14);
		}
		return this.menuColor;
	}

	public final Font getTitleFont() {
		if (this.titleFont == null) {
			// Null means not yet loaded; the font comes from the style short at position 12
			// through AppSettings.getFontByStyle.
			this.titleFont = AppSettings.getFontByStyle(this.resources.getShort(12));
		}
		return this.titleFont;
	}

	public final int getTitleColor() {
		if (this.titleColor == 0) {
			this.titleColor = this.resources.getInt(13);
		}
		return this.titleColor;
	}

	public final int getValueColorCached() {
		if (this.valueColorValue == 0) {
			this.valueColorValue = this.resources.getInt(15);
		}
		return this.valueColorValue;
	}

	public final Font getLabelFont() {
		if (this.labelFont == null) {
			this.labelFont = AppSettings.getFontByStyle(this.resources.getShort(4));
		}
		return this.labelFont;
	}

	public final int getLabelColor() {
		if (this.labelColor == 0) {
			this.labelColor = this.resources.getInt(5);
		}
		return this.labelColor;
	}

	public final int getBackgroundColor() {
		if (this.backgroundColorValue == 0) {
			this.backgroundColorValue = this.resources.getInt(10);
		}
		return this.backgroundColorValue;
	}

	public final Font getValueFont() {
		if (this.valueFont == null) {
			this.valueFont = AppSettings.getFontByStyle(this.resources.getShort(8));
		}
		return this.valueFont;
	}

	public final int getValueColor() {
		if (this.valueColor == 0) {
			this.valueColor = this.resources.getInt(9);
		}
		return this.valueColor;
	}

	public final int getLabelColorCached() {
		if (this.labelColorValue == 0) {
			this.labelColorValue = this.resources.getInt(11);
		}
		return this.labelColorValue;
	}

	public final int getFooterHeightCached() {
		if (this.footerHeight == 0) {
			// The height is taken from the footer image, which is loaded or built on the first
			// call.
			this.footerHeight = this.getFooterImage().getHeight();
		}
		return this.footerHeight;
	}

	public final int getHeaderHeight() {
		if (this.headerHeight == 0) {
			this.headerHeight = this.getHeaderImage().getHeight();
		}
		return this.headerHeight;
	}

	public final int getBackgroundColorCached() {
		if (this.backgroundColor == 0) {
			this.backgroundColor = this.resources.getInt(3);
		}
		return this.backgroundColor;
	}

	public final Image getIcon1() {
		// When a resource has no bytes the field stays null, so every call tries the load again;
		// this holds for all eight icon getters.
		if (this.iconImage6 == null) {
			this.iconImage6 = this.loadImage(24);
		}
		return this.iconImage6;
	}

	public final Image getIcon2() {
		if (this.iconImage7 == null) {
			this.iconImage7 = this.loadImage(25);
		}
		return this.iconImage7;
	}

	public final Image getIcon3() {
		if (this.iconImage8 == null) {
			this.iconImage8 = this.loadImage(26);
		}
		return this.iconImage8;
	}

	public final Image getIcon5() {
		if (this.iconImage5 == null) {
			this.iconImage5 = this.loadImage(23);
		}
		return this.iconImage5;
	}

	public final Image getIcon4() {
		if (this.iconImage4 == null) {
			this.iconImage4 = this.loadImage(22);
		}
		return this.iconImage4;
	}

	public final Image getIcon6() {
		if (this.iconImage3 == null) {
			this.iconImage3 = this.loadImage(21);
		}
		return this.iconImage3;
	}

	public final Image getIcon7() {
		if (this.iconImage2 == null) {
			this.iconImage2 = this.loadImage(20);
		}
		return this.iconImage2;
	}

	public final Image getIcon8() {
		if (this.iconImage == null) {
			this.iconImage = this.loadImage(19);
		}
		return this.iconImage;
	}

	public final int getBorderColor() {
		if (this.borderColor == 0) {
			this.borderColor = this.resources.getInt(16);
		}
		return this.borderColor;
	}

	public static final ImageCache createDefault() {
		final ImageCache instance = new ImageCache();
		// Fields are set directly, so the getters that check them return these values without
		// reading the absent resources.
		instance.valueFont = AppSettings.getFontByStyle((short) 3);
		instance.valueColor = 255;
		instance.titleFont = AppSettings.getFontByStyle((short) 5);
		instance.titleColor = 16711680;
		final MainCanvas inst = MainCanvas.getInstance();
		// An opaque full-screen image of one fixed color serves as the content image.
		final int[] array = new int[inst.getWidth() * inst.getHeight()];
		for (int i = 0; i < array.length; ++i) {
			array[i] = -888888;
		}
		instance.contentImage = Image.createRGBImage(array, inst.getWidth(), inst.getHeight(), false
				);
		instance.backgroundColor = 8943462;
		// The label font is the same as the value font.
		instance.labelFont = instance.getValueFont();
		instance.labelColor = 255;
		// Image.createImage(width, height) gives a mutable image filled white; the footer and
		// header both get 319 by 31.
		instance.footerImage = Image.createImage(319, 31);
		instance.footerHeight = instance.getFooterImage().getHeight();
		instance.headerImage = Image.createImage(319, 31);
		instance.headerHeight = instance.getHeaderImage().getHeight();
		Image.createImage(319, 31);
		return instance;
	}

	public final int getFooterImageHeight() {
		// The fallback footer height is one and a half title font heights, using integer division:
		// a 15-pixel font gives 15 + 7 = 22.
		return this.getTitleFont().getHeight() + this.getTitleFont().getHeight() / 2;
	}

	public final int getHeaderImageHeight() {
		// The same rule, using the label font, sizes the header fallback.
		return this.getLabelFont().getHeight() + this.getLabelFont().getHeight() / 2;
	}

	private Image getFooterImage() {
		// The footer uses image 17, with color 18 for its fallback strip.
		this.footerImage = this
				.lazyImage(this.footerImage, 17, this.getFooterImageHeight(), 18);
		return this.footerImage;
	}

	private Image getHeaderImage() {
		// The header uses image 1, with color 3 for its fallback; paintHeader also draws image 1
		// again over this area.
		this.headerImage = this.lazyImage(this.headerImage, 1, this.getHeaderImageHeight(), 3);
		return this.headerImage;
	}
}
