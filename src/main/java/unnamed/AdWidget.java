package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Type 2 ads refresh from a background thread. That thread keeps going only while running is true
 * and it is still refreshThread, so a thread started in its place ends the one before it.
 */
public final class AdWidget extends LayoutBox implements Runnable { // content ad widget
    private Image adImage; // ad image
    private int adLocation;
    private short adType;
    private TypedVector adEntry; // typedvector of ad entry
    private boolean running; // is thread running
    private Thread refreshThread; // thread to handle ad refresh
    public TypedVector adSlot; // current ad, used to look up the ad entry

    /**
     * The fields are cleared first so a failed lookup leaves no ad from an earlier configuration.
     */
    public final void parseConfig(TypedVector adRequestData) {
        adImage = null;
        adSlot = null;
        adEntry = null;
        adType = adRequestData.getShort(3);
        adLocation = adRequestData.getInt(4);
        adImage = AdStore.instance.getAdImage(adType, adLocation);
        // currentAd is read right after getAdImage. Later focus and release calls look the entry
        // up again through adSlot.
        adSlot = AdStore.instance.currentAd;
        adEntry = AdStore.instance.getAdDetails(adSlot);
        // The widget stays active only when both the entry and the image were found.
        if (adEntry != null && adImage != null){
            addAdLocation(adEntry);
        }
        if (adEntry != null && adImage != null) {
            screenManager.showScreenAt("Open Ad", adEntry, -1, false);
        } else {
            active = false;
        }
        // Each call starts a new refresh thread, which ends the one before it.
        if (adType == 2) { // type 2 is refreshing ads. start thread
            running = true;
            refreshThread = new Thread(this);
            refreshThread.setPriority(2);
            refreshThread.start();
        }
    }

    // adds the ad location to the parameters of the entry
    private void addAdLocation(TypedVector adEntry) {
        Hashtable data = adEntry.getHashtable(2);
        // The location is stored as a string in the entry's own table, so 5 becomes "5".
        data.put("AD_LOCATION", new StringBuffer().append("").append(this.adLocation).toString());
        adEntry.setElementAt(data, 2);
    }

    // layout sets the widget height from the ad image
    public final void layout() {
        if (adImage != null) {
            height = adImage.getHeight();
        }
    }

    // thread task. causes ad to refresh again
    public final void run() {
        while (running && refreshThread == Thread.currentThread()) {
            try {
                // minCachedAds is in seconds. For example, 30 gives a 30000 ms sleep.
                Thread.sleep(AdStore.minCachedAds * 1000);
                // running is checked after the sleep and again after the fetch, so a hidden widget
                // does not repaint. The loop then ends.
                if (!running || refreshThread != Thread.currentThread()) continue;
                // The refresh always asks for type 2 at location 128, not the stored type and
                // location.
                adImage = AdStore.instance.getAdImage(2, 128);
                // The entry follows the ad now shown, so select, release and Open Ad open that ad.
                adSlot = AdStore.instance.currentAd;
                adEntry = AdStore.instance.getAdDetails(adSlot);
                if (adEntry != null) addAdLocation(adEntry);
                // The repaint is skipped while the canvas is handling a key. The next cycle tries
                // again.
                if (!running || MainCanvas.getInstance().handlingKey) continue;
                repaint();
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {}
        }
    }

    // draw ad
    public final void paintContent(Graphics g) {
        if (adImage != null) {
            g.drawImage(adImage, theme.screenWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // on key pressed event
    public final boolean onKeyPressed(int keyCode) {
        // Keys 8 and 13 open the ad, but only when an entry was found.
        if ((keyCode == 8 || keyCode == 13) && adEntry != null) {
            RequestDispatcher.dispatchRequest(adEntry);
            return true;
        }
        return false;
    }

    public final void applyConfig(TypedVector config) {
    }

    // reset ad state
    public final void onReset() {
        adImage = null;
    }

    // reloads the ad when the widget has a height
    public final void onReconfigure(TypedVector config) {
        super.onReconfigure(config);
        adEntry = null;
        // The ad is reloaded only if layout gave the widget a height earlier. Otherwise the entry
        // stays null and the widget becomes inactive.
        if (this.height != 0) {
            adImage = AdStore.instance.getAdImage(adType, adLocation);
            adSlot = AdStore.instance.currentAd;
            adEntry = AdStore.instance.getAdDetails(adSlot);
        }
        if (adEntry != null && adImage != null) {
            active = true;
            addAdLocation(adEntry);
            screenManager.showScreenAt("Open Ad", adEntry, -1, false);
        } else {
            active = false;
        }
        if (adType == 2) {
            running = true;
            refreshThread = new Thread(this);
            refreshThread.start();
        }
    }

    // stops the refresh thread
    public final void onHide() {
        // Stopping is cooperative. The thread ends after its current sleep, when it sees running
        // is false.
        if (refreshThread != null) {
            running = false;
            refreshThread = null;
        }
    }

    // restarts the refresh thread for refreshing ads
    public final void onShow() {
        if (adType == 2) {
            running = true;
            refreshThread = new Thread(this);
            refreshThread.start();
        }
    }

    // stops the refresh thread and drops the image
    public final void onDestroy() {
        if (refreshThread != null) {
            running = false;
            refreshThread = null;
        }
        adImage = null;
    }

    // draws a rectangle around the ad image when it is focused
    public final void paintFocus() {
        MainCanvas canvas = MainCanvas.getInstance();
        Graphics g = canvas.graphics;
        g.setColor(theme.getBorderColor());
        g.setStrokeStyle(1);
        g.setClip(left, top, width, height + 2);
        // This needs adImage to be set. The rectangle is centred horizontally on the image width.
        g.drawRect(left + (width - adImage.getWidth()) / 2, top, adImage.getWidth() - 1, height - 1);
        g.setStrokeStyle(0);
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.flushGraphics();
    }

    // when ad is unfocused, redraw image
    public final void paintUnfocus() {
        repaint();
    }

    // sets ad focus only if the ad entry can still be found
    public final void setFocused(boolean focus) {
        // The entry is looked up again because AdStore may no longer hold it. If it is gone, or
        // onReset dropped the image, the focus change is ignored.
        adEntry = AdStore.instance.getAdDetails(adSlot);
        if (adEntry != null && adImage != null) {
            super.setFocused(focus);
        }
    }

    // when ad is pressed, check that adEntry and the image are there, and if so, make it focused
    public final boolean pressAt(int x, int y) {
        adEntry = AdStore.instance.getAdDetails(adSlot);
        if (adEntry != null && adImage != null) {
            super.setFocused(true);
            return true;
        }
        return false;
    }

    // when ad is released, dispatches request to adEntry if it exists
    public final boolean releaseAt(int x, int y) {
        adEntry = AdStore.instance.getAdDetails(adSlot);
        if (adEntry != null) {
            RequestDispatcher.dispatchRequest(adEntry);
            return true;
        }
        return false;
    }
}
