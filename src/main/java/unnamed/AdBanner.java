/*
 * Shows one ad image centred in a screen item and sends the ad's request when the item is selected
 * or released. parseConfig and onReconfigure read the image and the current ad from AdStore, add
 * the ad location to the ad's details and register them under "Open Ad". Without both details and
 * image, the item is made inactive. For type 2 ads, parseConfig, onReconfigure and onShow each
 * start a refresh thread that reloads the image. onHide and onDestroy stop that thread by clearing
 * refreshing and refreshThread, which run checks.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AdBanner extends BaseItem implements Runnable {
   public TypedVector adItem;
   private TypedVector adEntry;
   private short adType;
   private int adLocation;
   private boolean refreshing;
   private Thread refreshThread;
   private Image adImage;

   public final void parseConfig(TypedVector config) {
      this.adItem = null;
      this.adEntry = null;
      this.adImage = null;
      // Slot 3 of the config holds the ad type and slot 4 the location that is passed to AdStore
      // and later written as AD_LOCATION.
      this.adType = config.getShort(3);
      this.adLocation = config.getInt(4);
      this.adImage = AdStore.instance.getAdImage(this.adType, this.adLocation);
      this.adItem = AdStore.instance.currentAd;
      this.adEntry = AdStore.instance.getAdDetails(this.adItem);
      // The location is added before the entry is registered, so the "Open Ad" entry already
      // carries AD_LOCATION.
      if(this.adEntry != null && this.adImage != null) {
         this.addLocationParam(this.adEntry);
      }

      if(this.adEntry != null && this.adImage != null) {
         this.screenManager.showScreenAt("Open Ad", this.adEntry, -1, false);
      } else {
         this.active = false;
      }

      // Ads of type 2 rotate, so a background thread reloads them
      if(this.adType == (short)2) {
         this.refreshing = true;
         this.refreshThread = new Thread(this);
         // Priority 2 sits below the normal thread priority of 5, so reloading yields to the UI.
         // Threads started from onReconfigure and onShow keep the default priority.
         this.refreshThread.setPriority(2);
         this.refreshThread.start();
      }

   }

   /**
    * Slot 2 of an ad entry is its parameter table. For example, location 128 adds AD_LOCATION =
    * "128", and the table is written back into the same slot.
    */
   private void addLocationParam(TypedVector entry) {
      Hashtable params = entry.getHashtable(2);
      params.put("AD_LOCATION", "" + this.adLocation);
      entry.setElementAt(params, 2);
   }

   /**
    * Without an image the height stays as it was; a height of 0 makes onReconfigure skip the ad lookup.
    */
   public final void layout() {
      if(this.adImage != null) {
         // Only the height follows the image; width stays as set by the container.
         this.height = this.adImage.getHeight();
      }

   }

   /**
    * Loops until, at the top, refreshing is false or refreshThread is another thread (one started in
    * its place). Each pass sleeps minCachedAds seconds, then fetches an image with fixed type 2 and
    * location 128.
    */
   public final void run() {
      while(true) {
         if(this.refreshing && this.refreshThread == Thread.currentThread()) {
            try {
               // The wait grows with minCachedAds; for example, 5 gives 5000 ms between reloads.
               Thread.sleep((long)(AdStore.minCachedAds * 1000));
               // The check is repeated after the sleep, so a thread that was stopped or replaced
               // while sleeping goes back to the top and returns without touching any fields.
               if(!this.refreshing || this.refreshThread != Thread.currentThread()) {
                  continue;
               }

               this.adImage = AdStore.instance.getAdImage(2, 128);
               // The entry follows the ad now shown, so select, release and Open Ad open that ad.
               this.adItem = AdStore.instance.currentAd;
               this.adEntry = AdStore.instance.getAdDetails(this.adItem);
               if(this.adEntry != null) {
                  this.addLocationParam(this.adEntry);
               }
               // While a key is being handled, only the repaint is skipped; the new image appears
               // at the next repaint.
               if(!this.refreshing || MainCanvas.getInstance().handlingKey) {
                  continue;
               }

               this.repaint();
            } catch (Exception e) {
               ;
            } catch (OutOfMemoryError e) {
               ;
            }

            continue;
         }

         return;
      }
   }

   public final void paintContent(Graphics g) {
      if(this.adImage != null) {
         // Anchor 17 is HCENTER | TOP (1 + 16), so the x value is the image's centre and top is
         // its upper edge.
         g.drawImage(this.adImage, this.theme.screenWidth / 2, this.top, 17);
      }

   }

   public final boolean onKeyPressed(int keyCode) {
      if(keyCode == 8 || keyCode == 13) {
         if(this.adEntry != null) {
            // Returning true marks the key as consumed; any other key, or a missing entry, falls
            // through as unhandled.
            RequestDispatcher.dispatchRequest(this.adEntry);
            return true;
         }

         return false;
      }

      return false;
   }

   public final void applyConfig(TypedVector config) {
   }

   public final void onReset() {
      // With no image, setFocused and pressAt refuse until a reconfigure loads one again.
      this.adImage = null;
   }

   public final void onDestroy() {
      // The thread isn't interrupted; it notices the cleared flags at its next check, which can be
      // up to one sleep later.
      if(this.refreshThread != null) {
         this.refreshing = false;
         this.refreshThread = null;
      }

      this.adImage = null;
   }

   public final void onReconfigure(TypedVector config) {
      super.onReconfigure(config);
      // The entry is cleared first, so when the height is 0 no stale entry survives and the item
      // ends up inactive.
      this.adEntry = null;
      if(this.height != 0) {
         this.adImage = AdStore.instance.getAdImage(this.adType, this.adLocation);
         this.adItem = AdStore.instance.currentAd;
         this.adEntry = AdStore.instance.getAdDetails(this.adItem);
      }

      if(this.adEntry != null && this.adImage != null) {
         this.active = true;
         this.addLocationParam(this.adEntry);
         this.screenManager.showScreenAt("Open Ad", this.adEntry, -1, false);
      } else {
         this.active = false;
      }

      // A new thread is started on every call; an older one sees that refreshThread has changed
      // and exits at its next check.
      if(this.adType == (short)2) {
         this.refreshing = true;
         this.refreshThread = new Thread(this);
         this.refreshThread.start();
      }

   }

   public final void onHide() {
      if(this.refreshThread != null) {
         this.refreshing = false;
         this.refreshThread = null;
      }

   }

   public final void onShow() {
      // This pairs with onHide, which stops the thread, so a hidden ad stops reloading until it is
      // shown again.
      if(this.adType == (short)2) {
         this.refreshing = true;
         this.refreshThread = new Thread(this);
         this.refreshThread.start();
      }

   }

   public final void paintFocus() {
      MainCanvas canvas = MainCanvas.getInstance();
      Graphics g = canvas.graphics;
      g.setColor(this.theme.getBorderColor());
      g.setStrokeStyle(1);
      g.setClip(this.left, this.top, this.width, this.height + 2);
      // The border is centred on the image width and uses the item height. adImage must be
      // non-null here, which setFocused and pressAt ensure before focus is granted.
      g.drawRect(this.left + (this.width - this.adImage.getWidth()) / 2, this.top, this.adImage.getWidth() - 1, this.height - 1);
      g.setStrokeStyle(0);
      // The full-canvas clip is restored before flushing, so later painting isn't cut to this
      // item.
      g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
      canvas.flushGraphics();
   }

   public final void paintUnfocus() {
      // The whole item is repainted to erase the focus border.
      this.repaint();
   }

   /**
    * Focus changes only while the current ad still has data and an image (onReset drops it).
    */
   public final void setFocused(boolean focus) {
      this.adEntry = AdStore.instance.getAdDetails(this.adItem);
      if(this.adEntry != null && this.adImage != null) {
         super.setFocused(focus);
      }

   }

   public final boolean pressAt(int x, int y) {
      this.adEntry = AdStore.instance.getAdDetails(this.adItem);
      if(this.adEntry != null && this.adImage != null) {
         super.setFocused(true);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Releasing opens the ad directly, while a press only focuses it.
    */
   public final boolean releaseAt(int x, int y) {
      this.adEntry = AdStore.instance.getAdDetails(this.adItem);
      if(this.adEntry != null) {
         RequestDispatcher.dispatchRequest(this.adEntry);
         return true;
      } else {
         return false;
      }
   }
}
