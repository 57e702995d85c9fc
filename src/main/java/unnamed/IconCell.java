/*
 * Draws one IconGrid icon at its stored position, reading the image, font and colour from the
 * grid, with an optional label centred under the image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IconCell
{
    public int x;
    public int y;
    /**
     * Absolute item number into the grid's images and labels arrays, not the cell's place on
     * screen.
     */
    public int index;
    private final IconGrid grid;
    
    public IconCell(final IconGrid grid, final int x, final int y, final int index) {
        this.grid = grid;
        this.x = x;
        this.y = y;
        this.index = index;
    }
    
    public final void paint(final Graphics graphics) {
        graphics.drawImage(IconGrid.getImages(this.grid)[this.index], this.x, this.y, 20);
        final int width = IconGrid.getImages(this.grid)[this.index].getWidth();
        final int height = IconGrid.getImages(this.grid)[this.index].getHeight();
        if (this.grid.labels != null) {
            graphics.setFont(IconGrid.getFont(this.grid));
            graphics.setColor(IconGrid.getColor(this.grid));
            // Labels no longer than AppSettings.timeoutSeconds are drawn whole, 5 pixels below the
            // image and centred on its width, with anchor 20 being TOP|LEFT. Otherwise, with a
            // limit of 10, a 14-character label shows its first 8 characters plus "..", centred by
            // the width of its first 9.
            if (this.grid.labels[this.index].length() <= AppSettings.timeoutSeconds) {
                graphics.drawString(this.grid.labels[this.index], this.x + (width - IconGrid.getFont(this.grid).stringWidth(this.grid.labels[this.index])) / 2, this.y + height + 5, 20);
            }
            else {
                // Long labels are shortened and end in "..".
                graphics.drawString(new StringBuffer().append(this.grid.labels[this.index].substring(0, AppSettings.timeoutSeconds - 2)).append("..").toString(), this.x + (width - IconGrid.getFont(this.grid).stringWidth(this.grid.labels[this.index].substring(0, AppSettings.timeoutSeconds - 1))) / 2, this.y + height + 5, 20);
            }
        }
    }
}
