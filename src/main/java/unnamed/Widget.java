package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Base for all widgets. Subclasses supply layout, paintContent, parseConfig and applyConfig. init
 * runs them in a fixed order: readConfig, then setup if extra parameters are given, then layout.
 */
public abstract class Widget { // Abstract class representing a generic UI widget
    // UI theme instance
    public UiTheme theme = UiTheme.getInstance();

    // Position and size of the widget
    public int left;
    public int top;
    public int width;
    public int height;

    // Focus and configuration
    public boolean active;
    public int style;
    public TypedVector config;

    // Flags for directional icons (navigation UI)
    public static boolean hasLeftIcon = false;
    public static boolean hasDownIcon = false;
    public static boolean hasRightIcon = false;
    public static boolean hasUpIcon = false;

    // Focus state
    public boolean focused = false;

    // Bar configuration
    private int barHeight = theme.getMenuIconHeight();
    private int barY = theme.screenHeight;

    // Screen manager
    public ScreenManager screenManager = ScreenManager.getInstance();

    // Constructor: initialize horizontal position and width
    public Widget() {
        left = 0;
        width = theme.screenWidth;
    }

    // Parse configuration vector to set widget properties
    public final void readConfig(TypedVector configVector) {
        // Any exception here, including one from the subclass parseConfig or a vector that is too
        // short, is rethrown as ServiceException 106.
        try {
            // Index 1 is read as a short and index 2 as an int. The widget is active only when the
            // short is exactly 1.
            active = configVector.getShort(1) == 1;         // Widget active state
            style = configVector.getInt(2);                   // Style value
            // config is only replaced when the last element is a TypedVector. Otherwise the
            // earlier value is kept.
            if (configVector.lastElement() instanceof TypedVector) {
                config = (TypedVector) configVector.lastElement(); // Optional additional config
            }
            parseConfig(configVector);                        // Parse the specific widget config
        } catch (Exception e) {
            throw new ServiceException(106, "Widget Configuration Mismatch ");
        }
    }

    // Initialize widget with configuration and optional extra parameters
    public void init(TypedVector configVector, TypedVector extraParams) {
        // readConfig comes before setup so applyConfig sees the parsed fields. layout runs last so
        // the size reflects both.
        readConfig(configVector);
        if (extraParams != null) {
            setup(extraParams);
        }
        layout();
    }

    // Setup additional widget-specific parameters
    public void setup(TypedVector configVector) {
        try {
            applyConfig(configVector);
        } catch (Exception e) {
            throw new ServiceException(106, "Widget Configuration Mismatch ");
        }
    }

    // Layout the widget (size, position)
    public abstract void layout();

    // Repaint widget on canvas
    public void repaint() {
        MainCanvas canvas = MainCanvas.getInstance();
        Graphics g = canvas.graphics;
        // Other threads that also lock the canvas, such as the ad refresh thread, cannot
        // interleave their drawing or flush with this one.
        synchronized (canvas) {
            theme.paintClipped(g, left, top, width, height);
            paintContent(g);                                // Paint widget-specific content
            // The clip is restored to the whole canvas so later drawing is not confined to this
            // widget.
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.flushGraphics();
        }
    }

    // Paint widget-specific content
    public abstract void paintContent(Graphics g);

    // Handle key events
    public boolean onKeyPressed(int keyCode) { return false; }
    public boolean onKeyReleased(int keyCode) { return false; }

    // Handle touch/mouse events
    public final boolean hitPressed(int x, int y) {
        // The bounds are strict, so a point on an edge misses. For example, left 0 and width 100
        // accept x from 1 to 99. pressAt runs only on a hit.
        return (left < x && x < left + width && top < y && y < top + height) && pressAt(x, y);
    }

    public final boolean hitReleased(int x, int y) {
        return (left < x && x < left + width && top < y && y < top + height) && releaseAt(x, y);
    }

    public final boolean hitDragged(int x, int y) {
        return (left < x && x < left + width && top < y && y < top + height) && dragAt(x, y);
    }

    // Actual press/release/drag actions
    public boolean pressAt(int x, int y) { return false; }
    public boolean releaseAt(int x, int y) { return false; }
    public boolean dragAt(int x, int y) { return false; }

    // Focus handling
    public void setFocused(boolean focus) {
        focused = focus;
        if (focused) {
            paintFocus();
        } else {
            paintUnfocus();
        }
    }

    // Configuration abstract methods
    public abstract void parseConfig(TypedVector configVector);
    public abstract void applyConfig(TypedVector configVector);

    // Paint functions
    public void paintFocus() {
        MainCanvas canvas = MainCanvas.getInstance();
        Graphics g = canvas.graphics;

        // Draw focus rectangle
        g.setColor(theme.getBorderColor());
        g.setStrokeStyle(Graphics.DOTTED);
        // The clip covers x from left to left + width - 4. The dotted rectangle runs from left + 4
        // to left + width - 6.
        g.setClip(left, top - 2, width - 4, height + 4);
        g.drawRect(left + 4, top - 1, width - 10, height + 1);
        g.setStrokeStyle(Graphics.SOLID);
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.flushGraphics();
    }

    public void paintUnfocus() {
        MainCanvas canvas = MainCanvas.getInstance();
        Graphics g = canvas.graphics;
        // The erased area reaches 2 pixels beyond the left, top and bottom edges, where paintFocus
        // drew outside the widget.
        theme.paintClipped(g, left - 2, top - 2, width + 4 + 1, height + 4);
        paintContent(g);
        canvas.flushGraphics();
        clearBar();
    }

    // Lifecycle methods (can be overridden)
    public void onHide() {}
    public void onShow() {}
    public void onReset() {}
    public void onReconfigure(TypedVector configVector) {
        if (configVector != null) setup(configVector);
    }
    public void onDestroy() {}
    public java.util.Hashtable getProperties() { return null; }
    // Validity check before a request is sent; a widget holding invalid input returns false
    public boolean isFocusable() { return true; }
    public int getWidgetHeight() { return height; }

    // Paint bottom navigation bar
    public final void paintBar() {
        clearBar();
        // This is the vertical middle of the bar. For example, barY 320 and barHeight 20 give 310.
        int centerY = barY - barHeight / 2;
        int leftIconWidth = theme.getLeftArrowImage().getWidth();
        int rightIconWidth = theme.getUpArrowImage().getWidth();
        MainCanvas canvas = MainCanvas.getInstance();

        canvas.graphics.setColor(theme.getTitleColor());
        canvas.graphics.setClip(theme.getCenteredX(), barY - barHeight, theme.getIconsWidth(), barHeight);

        // Draw directional icons if applicable
        if (hasLeftIcon) canvas.graphics.drawImage(theme.getLeftArrowImage(), theme.getCenteredX() + theme.getPadding(), centerY, Graphics.VCENTER | Graphics.LEFT);
        if (hasRightIcon) canvas.graphics.drawImage(theme.getRightArrowImage(), theme.getCenteredX() + leftIconWidth + rightIconWidth + 3 * theme.getPadding(), centerY, Graphics.VCENTER | Graphics.LEFT);

        // The up and down icons are centred on a middle column as wide as the up arrow image. That
        // column starts after the left icon and two paddings, and the right icon follows it after
        // one more padding.
        int centerX = theme.getCenteredX() + leftIconWidth + 2 * theme.getPadding() + rightIconWidth / 2;
        if (hasUpIcon) canvas.graphics.drawImage(theme.getUpArrowImage(), centerX, centerY - theme.getPadding(), Graphics.BOTTOM | Graphics.HCENTER);
        if (hasDownIcon) canvas.graphics.drawImage(theme.getDownArrowImage(), centerX, centerY + theme.getPadding(), Graphics.TOP | Graphics.HCENTER);

        canvas.graphics.setClip(0, 0, width, barHeight);
        canvas.flushGraphics();
    }

    // Clear the bottom navigation bar
    public final void clearBar() {
        MainCanvas canvas = MainCanvas.getInstance();
        canvas.graphics.setClip(theme.getCenteredX(), barY - barHeight, theme.getIconsWidth(), barHeight);
        theme.paintMenuIcon(canvas.graphics);
        canvas.graphics.setClip(0, 0, width, barHeight);
        canvas.flushGraphics();
    }
}
