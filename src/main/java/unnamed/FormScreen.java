package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * A screen built from widgets in three bands: top items stacked down from y 0, bottom items
 * stacked up from the soft-key footer, and middle items in the gap between them. focusIndex points
 * into components, and -1 means no enabled widget has been found.
 */
public class FormScreen {

    // <fields>
    public String screenName;
    public boolean isModal;
    public String parentId, parentType;
    public int parentIndex;

    public Widget[] components;

    private int focusIndex = -1;
    public final int width, height;
    public Hashtable formData = new Hashtable();
    private TypedVector topItems = new TypedVector();
    private TypedVector middleItems = new TypedVector();
    private TypedVector bottomItems = new TypedVector();
    public ImageCache softKeyBar;
    private TypedVector contentData = null;
    public OptionMenu adManager;

    // <methods>
    private FormScreen() {
        GameScreen screen = GameScreen.getInstance();

        this.width = screen.getWidth();
        this.height = screen.getHeight();
    }

    /**
     * Slots in baseInfo: 0 is the name, 1 is the modal flag (1 means modal), 2 is the ad vector,
     * and 3, 4 and 5 are the top, middle and bottom item lists. Slots in prevInfo: parent id,
     * parent type, parent index and content data. this(true) makes this the controller's current
     * screen before any slot is read.
     */
    public FormScreen(TypedVector baseInfo, TypedVector prevInfo) {
        this(true);
        try {
            softKeyBar = ImageCache.getInstance();
            this.screenName = baseInfo.getString(0);
            this.isModal = baseInfo.getShort(1) == 1;

            if (prevInfo != null) {
                this.parentId = prevInfo.getString(0);
                this.parentType = prevInfo.getString(1);
                this.parentIndex = prevInfo.getInt(2);
                this.contentData = prevInfo.getVector(3);
            }
            TypedVector adVector = baseInfo.getVector(2);
            adManager = new OptionMenu(this, adVector);
            if (baseInfo.getVector(3) != null) {
                this.topItems = baseInfo.getVector(3);
            }
            if (baseInfo.getVector(4) != null) {
                this.middleItems = baseInfo.getVector(4);
            }
            if (baseInfo.getVector(5) != null) {
                this.bottomItems = baseInfo.getVector(5);
            }
            // One slot per item. Top and middle items fill from the front and bottom items from
            // the back, so every slot is written exactly once.
            components = new Widget[this.topItems.size() + this.middleItems.size() + this.bottomItems.size()];
            layoutComponents();
            findFocusIndex();
        } catch (AppException aex) {
            throw (aex.addCause("Error in Initializing Screen" + baseInfo.getString(0)));
        } catch (Exception ex) {
            throw new AppException("Error in Initializing Screen" + baseInfo.getString(0));
        }
    }

    public FormScreen(boolean setCurrent) {
        this();
        if (setCurrent) {
            ScreenController.getInstance().currentScreen = this;
        }
    }

    /**
     * Scans circularly from the current focus (or 0) for the first enabled widget, wrapping once.
     * With 4 widgets, focus 2 and widget 2 disabled, it checks 2, 3, 0, 1. If none is enabled,
     * focusIndex is left as it was.
     */
    private void findFocusIndex() {
        int index = focusIndex == -1 ? 0 : focusIndex;
        for (int i = 0; i < components.length; i++) {
            if (index >= components.length) {
                index = index - components.length;
            }
            if (components[index].enabled) {
                focusIndex = index;
                break;
            }
            index++;
        }

    }

    private void layoutComponents() {

        // Top items are placed 2 px apart. Heights 20 and 30 give y 0 and 22, and offset ends at
        // 54.
        int pptr = 0;
        int offset = 0;
        Widget component;
        for (int i = 0; i < topItems.size(); i++) {
            component = WidgetFactory.createWidget(0, offset, topItems.getVector(i), contentData, this);
            offset += component.getHeight2() + 2;
            components[pptr++] = component;
        }
        // Bottom items are walked last to first, and each gets bottomOffset before it is reduced
        // by that item's height. With height 320 and a 40 px footer, the first one gets 280.
        int bottomPtr = components.length - 1;
        int bottomOffset = height - softKeyBar.getFooterHeightCached();
        for (int i = bottomItems.size() - 1; i >= 0; i--) {
            component = WidgetFactory.createWidget(1, bottomOffset, bottomItems.getVector(i), contentData, this);
            bottomOffset -= component.getHeight2();
            components[bottomPtr--] = component;
        }
        // middle items share the space left between the top and bottom items
        int popheight = bottomOffset - offset;

        int x = offset;
        for (int i = 0; i < middleItems.size(); i++) {
            // Each middle widget is created with the full gap height and placed directly below the
            // previous middle widget.
            component = WidgetFactory.createSizedWidget(x, popheight, middleItems.getVector(i), contentData);
            x += component.getHeight2();
            components[pptr++] = component;
        }

    }

    /**
     * Holds the GameScreen lock, the same one paintWithBuffer takes, so widget redraws can't
     * interleave with a full paint. Order: background, soft keys, widgets each clipped to their
     * own bounds, then focus, then the ad menu on top.
     */
    public void paint() {
        GameScreen screen = GameScreen.getInstance();
        synchronized (screen) {
            Graphics g = screen.graphics;

            softKeyBar.clipAndPaint(g, 0, 0, width, height);
            paintSoftKeys();

            g.setClip(0, 0, width, height - softKeyBar.getFooterHeightCached());
            for (int i = 0; i < components.length; i++) {
                try {
                    g.setClip(components[i].x, components[i].y, components[i].width, components[i].height);
                    components[i].paint(g);
                    g.setClip(0, 0, screen.getWidth(), screen.getHeight());
                } catch (Exception e) {
                    // Any failure inside a widget's paint is reported with the widget's class.
                    throw new AppException(180L, "Error in paint of " + components[i].getClass(), 1);
                }
            }

            if (focusIndex != -1) {
                components[focusIndex].setFocused(true);
            }
            if (adManager.optionCount() != 0) {
                adManager.paint();
            }

        }
    }

    public final synchronized void paintSoftKeys() {
        GameScreen screen = GameScreen.getInstance();
        Graphics g = screen.graphics;
        g.setClip(0, height - softKeyBar.getFooterHeightCached(), width, softKeyBar.getFooterHeightCached());
        softKeyBar.paintIcon(g);
    }

    /**
     * Order of handling: ad menu, the focused widget's raw key, its game action, then UP/DOWN
     * focus moves that skip disabled widgets. A move is reported as handled even when this screen
     * is not the navigator's current one; in that case the old widget loses focus but focusIndex
     * stays.
     */
    public final boolean handleKey(int key) {
        if (adManager != null && adManager.optionCount() != 0) {
            if (adManager.handleKey(key)) {
                return true;
            }
        }


        GameScreen screen = GameScreen.getInstance();
        if (components != null && focusIndex != -1) {
            if (components[focusIndex].onKeyReleased(key) || handleFocusedKey(screen.getGameAction(key))) {
                return true;
            }
        }

        if (components != null) {
            int code = screen.getGameAction(key);
            switch (code) {
                case GameScreen.UP:
                    for (int i = focusIndex - 1; i >= 0; i--) {
                        if (components[i].enabled) {
                            components[focusIndex].setFocused(false);
                            if (ScreenNavigator.instance.getCurrent().equals(this)) {
                                components[i].setFocused(true);
                                focusIndex = i;
                            }
                            return true;
                        }
                    }

                    break;
                case GameScreen.DOWN:
                    for (int i = focusIndex + 1; i <= components.length - 1; i++) {
                        if (components[i].enabled) {
                            components[focusIndex].setFocused(false);
                            if (ScreenNavigator.instance.getCurrent().equals(this)) {
                                components[i].setFocused(true);
                                focusIndex = i;
                            }
                            return true;
                        }
                    }

                    break;
            }
        }
        return false;
    }

    public final boolean handleFocusedKey(int key) {
        return components[focusIndex].onKey(key);
    }

    public boolean handlePointerPressed(int x, int y) {
        if (adManager != null && adManager.optionCount() != 0) {
            if (adManager.handlePress(x, y)) {
                return true;
            }
        }
        // The first widget that accepts the press becomes the focus index. setFocused is not
        // called here.
        for (int i = 0; i < components.length; i++) {
            if (components[i].onPress(x, y)) {
                focusIndex = i;
                return true;
            }
        }
        return false;
    }

    public boolean handlePointerDragged(int x, int y) {
        if (adManager.optionCount() != 0) {
            if (adManager.handleClick(x, y)) {
                return true;
            }
        }
        for (int i = 0; i < components.length; i++) {
            if (components[i].onDrag(x, y)) {
                return true;
            }
        }
        return false;
    }

    public final boolean handlePointerReleased(int x, int y) {
        if (adManager.optionCount() != 0) {
            if (adManager.handleRelease(x, y)) {
                return true;
            }
        }
        for (int i = 0; i < components.length; i++) {
            if (components[i].onRelease(x, y)) {
                return true;
            }
        }
        return false;
    }

    public void onHide() {
        if (components != null) {
            for (int i = 0; i < components.length; i++) {
                components[i].onShow();
            }
        }
    }

    public final void onShow() {
        if (adManager.optionCount() != 0) {
            adManager.collapse();
        }
        for (int i = 0; i < components.length; i++) {
            components[i].onHide();
        }
    }

    /**
     * After this, components and formData are null, so the screen must not be painted or given
     * input again.
     */
    public void dispose() {

        for (int i = 0; i < components.length; i++) {
            components[i].onUpdate();
        }

        components = null;
        formData.clear();
        formData = null;
    }

    public final void onStart() {
        for (int i = 0; i < components.length; i++) {
            components[i].onLoad();
        }
    }

    /**
     * Slot 3 of data holds widget content indexed by widget id. byte[] entries are
     * TylvCodec-decoded first. An id of -1, or no content, sends null. Focus is recomputed because
     * enabled states may change.
     */
    public final void setData(TypedVector data) {
        if (adManager.optionCount() != 0) {
            adManager.removeOption("Open Ad");
        }
        TypedVector screenContent = null;
        if (data != null) {
            screenContent = data.getVector(3);
        }
        for (int i = 0; i < components.length; i++) {
            int id = components[i].id;
            if (id != -1 && screenContent != null) {
                Object cData = screenContent.getObject(id);
                if (cData instanceof byte[]) {
                    components[i].onData(TylvCodec.decode((byte[]) cData));
                } else {
                    components[i].onData((TypedVector) cData);
                }
            } else {
                components[i].onData(null);
            }
        }
        findFocusIndex();
    }

    public void collectData() {
        // Rebuilt from scratch, so keys from an earlier call don't linger.
        formData.clear();
        for (int i = 0; i < components.length; i++) {
            Hashtable dataHT = components[i].getData();
            if (dataHT != null) {
                AppConfig.copyTable(dataHT, formData);
            }
        }
    }

    /**
     * False as soon as any widget is not visible. With no widgets it is true.
     */
    public final boolean isValid() {
        if (components != null) {
            for (int i = 0; i < components.length; i++) {
                if (!components[i].isVisible()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Requires the same screen name plus equal parentId and parentType, where two nulls count as
     * equal.
     */
    public final boolean isSameScreen(FormScreen screen) {
        boolean b2;
        boolean b3;
        if (parentId != null && screen.parentId != null) {
            b2 = parentId.equals(screen.parentId);
        } else {
            b2 = parentId == null && screen.parentId == null;
        }

        if (parentType != null && screen.parentType != null) {
            b3 = parentType.equals(screen.parentType);
        } else {
            b3 = parentType == null && screen.parentType == null;
        }
        return equals(screen) && b3 && b2;
    }

    /**
     * Compares screen names only. A non-FormScreen argument throws ClassCastException.
     */
    public final boolean equals(Object object) {
        FormScreen contentScreen =
                (FormScreen) object;

        return screenName.equals(contentScreen.screenName);


    }

    public final void openDialog(String itemName, TypedVector contentVector, int focusNumber) {
        adManager.insertOption(itemName, contentVector, focusNumber);
    }

    public final void openAd(String itemName) {
        adManager.removeOption(itemName);
    }

    /**
     * Null when there are no widgets or no focus.
     */
    public final Widget getFocused() {
        if (components != null && focusIndex != -1) {
            return components[focusIndex];
        }
        return null;
    }
}
