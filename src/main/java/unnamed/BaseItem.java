package unnamed;

/**
 * Base widget for items whose content is applied from a data vector.
 */
public abstract class BaseItem extends Widget {
    /**
     * Applies the given content when it is not null.
     */

    public void onReconfigure(TypedVector data) {
        if (data != null) {
            setup(data);
        }
    }

    /**
     * Updates the widget's vertical position relative to an anchor: top-aligned for type 0,
     * bottom-aligned otherwise.
     */

    public final void alignTo(int aligntype, int y1) {
        // Type 0 puts the top edge at y1. Any other type puts the bottom edge there: y1 100 with
        // height 30 gives y 70.
        if (aligntype == 0) {
            top = y1;
        } else {
            top = y1 - height;
        }
    }

}
