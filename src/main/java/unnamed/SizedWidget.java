package unnamed;

/**
 * top and height are fixed in the constructor, so layout does nothing.
 */
public abstract class SizedWidget extends Widget { // This class is extension of abstract class = Widget
    // widget whose top and height are given at construction
    // Constructor sets top and height
    public SizedWidget(int top, int height) {
 		this.top = top;
 		this.height = height;
 	}
    // focus shows the navigation bar, unfocus clears it
 	public void paintFocus() {
 		paintBar();
 	}
 	public void paintUnfocus() {
 		clearBar();
 	}
    // layout - Constructor has top and height
 	public final void layout() {
 	}
    // init - runs setup again when no specific config is given
 	public final void init(TypedVector config, TypedVector specificConfig) {
 		super.init(config, specificConfig);
 		// Here setup runs with null, so applyConfig in subclasses must accept null.
 		if (specificConfig == null) {
 			setup(specificConfig);
 		}
 	}
    // setup - sets up specific config
  	public final void setup(TypedVector vec) {
 		super.setup(vec);
 		// All four static direction flags are cleared after every setup, once applyConfig has run.
 		clearIcons();
 	}
    // clears 4 way directional icons
    public final void clearIcons() {
 		hasUpIcon = false;
 		hasDownIcon	= false;
 		hasLeftIcon = false;
 		hasRightIcon = false;
 	}
    // sets up widget config
    public void onReconfigure(TypedVector config) {
 		setup(config);
 	}
}
