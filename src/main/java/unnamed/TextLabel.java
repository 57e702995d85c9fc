package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLabel extends LayoutBox {
    private String text;
    private int textX;
    private int textY;
    private int alignment;

    public final void parseConfig(TypedVector config) {
        this.alignment = config.getInt(3);
        this.text = config.getString(4);
    }

    /**
     * Replaces only the text; layout must run again because x depends on text width.
     */
    public final void applyConfig(TypedVector config) {
        this.text = config.getString(0);
    }

    /**
     * Alignment 0 is left, 1 centred, 2 right; other values keep the old x. Height follows the
     * theme, with text centred: area 30, font 14 gives y 8.
     */
    public final void layout() {
        switch (this.alignment) {
            case 0:
                this.textX = 0;
                break;
            case 1:
                this.textX = (width - theme.getSmallFont().stringWidth(this.text)) / 2;
                break;
            case 2:
                this.textX = width - theme.getSmallFont().stringWidth(this.text);
                break;
        }
        this.textY = (theme.getTopBarHeight() - theme.getSmallFont().getHeight()) / 2;
        this.height = theme.getTopBarHeight();
    }

    public final void paintContent(Graphics gfx) {
        this.theme.paintBackground(gfx);
        gfx.setColor(this.theme.getSmallTextColor());
        gfx.setFont(this.theme.getSmallFont());
        gfx.drawString(this.text, this.textX, this.textY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Never consumes key releases.
     */
    public final boolean onKeyReleased(int key) {
        return false;
    }

    public final void onReconfigure(TypedVector config) {
        super.onReconfigure(config);
    }

    public final void onDestroy() {
        this.text = null;
    }
}
