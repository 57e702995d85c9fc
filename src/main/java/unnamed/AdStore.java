package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Manages local ad records in the "ad" RecordStore plus three in-memory
 * index lists (one per ad type) that drive round-robin ad display.
 *
 * Ad buckets:
 *   listAdsB / indexB  — type 1 ads
 *   listAdsC / indexC  — type 2 ads
 *   listAds  / indexA  — all other types
 *
 * Records whose ID lies in the range 100–200 are never picked for eviction
 * by loadFirstAd().
 *
 * Also keeps an impression log that is buffered in memory, or written to the
 * "Ad_statistics" RecordStore once the buffer is full, until it is uploaded.
 */
public final class AdStore {

    // -----------------------------------------------------------------------
    // Singleton instance (store-level)
    // -----------------------------------------------------------------------
    public static AdStore instance = new AdStore();

    // In-memory impression log that is flushed to the server
    private static TypedVector       pendingLog = new TypedVector();

    // Impressions of type-2 ads, held back until restoreLog()/persistLog()
    private static TypedVector       deferredLog = new TypedVector();
    public  static String            statsStoreName = "Ad_statistics";
    public  static long              statsKey       = statsStoreName.hashCode();
    public  static final int         statsRecordId  = statsStoreName.hashCode();

    // Statistics store (log entries that do not fit in memory go here)
    private static RecordStore       statsStore     = RecordStoreManager.detachStore(statsStoreName);

    // -----------------------------------------------------------------------
    // Runtime state
    // -----------------------------------------------------------------------

    public static int             minCachedAds = 3;
    public static int             maxCachedAds = 3;

    // --- In-memory ad index lists -----------------------------------------
    // Each entry is a TypedVector containing [adId (long), flags (int)]
    private TypedVector  listAds;                 // ads of any other type
    private TypedVector  listAdsB;                // type 1 ads
    private TypedVector  listAdsC;                // type 2 ads

    private int indexA;                           // current round-robin index into listAds
    private int indexB;                           // current round-robin index into listAdsB
    private int indexC;                           // current round-robin index into listAdsC

    public  TypedVector currentAd;        // the ad that was selected by getAdImage()
    public  int     lastPickIndex;        // last index pickFromList() selected

    private int retryCount;   // number of lists found empty while looking for an ad to evict
    private AsyncResult      loader;     // background preload task handle

    private AdStore() {
        indexA  = -1;
        indexB  = -1;
        indexC  = -1;

        retryCount = 0;
        listAds  = new TypedVector();
        listAdsB = new TypedVector();
        listAdsC = new TypedVector();

        if (!startLoader()) {
            loadIndex();
        }
    }

    // =========================================================================
    // PUBLIC API
    // =========================================================================

    /**
     * Persist a full ad record and add it to the index.
     * Runs on a low-priority background thread.
     */
    public final void storeAdAsync(final TypedVector entry) {
        Thread t = new Thread() {

            private final TypedVector adEntry;

            public final void run() {
                try {
                    insertAd(AdStore.this, adEntry);
                    saveIndex();
                } catch (Exception exception) {
                } catch (OutOfMemoryError error) {}
            }

            {
                adEntry = entry;
            }
        };
        t.setPriority(1);
        t.start();
    }

    /**
     * Synchronous variant of storeAdAsync() that does not save the index.
     */
    public final void addAd(TypedVector entry) {
        addAdEntry(entry);
    }

    /**
     * Write a full ad record to the RecordStore and register it in the
     * appropriate in-memory list.
     *
     * @param entry  [adId(long), adType(short), flags(int), …]
     */
    private synchronized void addAdEntry(TypedVector entry) {
        long adId   = entry.getLong(0);
        short adType = entry.getShort(1);
        int  adFlags = entry.getInt(2);

        // Enforce capacity: evict the first ad of the same type (or of another
        // type if none is found) if the combined pool has reached the maximum.
        int totalCached = listAds.size() + listAdsB.size() + listAdsC.size();
        if (totalCached >= AppSettings.retryCount) {
            TypedVector oldest = nextAdOfType(adType);
            if (oldest != null) {
                removeAd(oldest);
            }
        }

        // Persist the full ad record to the RecordStore
        RecordStoreManager.saveRecord("ad", entry.getLong(0), entry);

        // Register a lightweight [adId, flags] summary in the index list
        TypedVector summary = new TypedVector();
        summary.addLong(adId);
        summary.addInt(adFlags);

        if (adType == 1) {
            listAdsB.addElement(summary);
            lastIndex = listAdsB.size() - 1;
        } else if (adType == 2) {
            listAdsC.addElement(summary);
            lastIndex = listAdsC.size() - 1;
        } else {
            listAds.addElement(summary);
            lastIndex = listAds.size() - 1;
        }
        lastType = adType;
        lastFlags = adFlags;
    }

    /**
     * Remove an ad from both the RecordStore and the in-memory index.
     *
     * @param entry the ad record (must contain adId at [0] and type at [1])
     */
    public final synchronized void removeAd(TypedVector entry) {
        short adType = entry.getShort(1);
        long  adId   = entry.getLong(0);

        // Delete the full record from the RecordStore
        RecordStoreManager.deleteRecord("ad", adId);

        // Remove from the matching in-memory list and adjust the index
        if (adType == 1) {
            int pos = indexOfAd(listAdsB, adId);
            if (pos == -1) return;
            listAdsB.removeElementAt(pos);
            if (pos <= indexB) {
                indexB--;
            }
            // The most recently added ad moves with the list too, and is dropped when it is the one removed.
            if (lastType == 1 && pos <= lastIndex) {
                lastIndex = (pos == lastIndex) ? -1 : lastIndex - 1;
            }
        } else if (adType == 2) {
            int pos = indexOfAd(listAdsC, adId);
            if (pos == -1) return;
            listAdsC.removeElementAt(pos);
            if (pos <= indexC) {
                indexC--;
            }
            if (lastType == 2 && pos <= lastIndex) {
                lastIndex = (pos == lastIndex) ? -1 : lastIndex - 1;
            }
        } else if (adType == 3) {
            int pos = indexOfAd(listAds, adId);
            if (pos == -1) return;
            listAds.removeElementAt(pos);
            if (pos <= indexA) {
                indexA--;
            }
            if (lastType != 1 && lastType != 2 && pos <= lastIndex) {
                lastIndex = (pos == lastIndex) ? -1 : lastIndex - 1;
            }
        }
    }

    /**
     * Linear search for an ad by its recordId in the given list.
     *
     * @return index position, or -1 if not found
     */
    private int indexOfAd(TypedVector list, long adId) {
        for (int i = 0; i < list.size(); i++) {
            TypedVector item = list.getVector(i);
            if (item.getLong(0) == adId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Return an Image for the requested ad type and slot, and log the impression.
     *
     * The most recently added ad (lastIndex/lastType/lastFlags, set by
     * addAdEntry()) is shown first if its type and flags match the request.
     * Otherwise the method delegates to pickAd() for round-robin selection.
     *
     * @param type  adType to request
     * @param flags required visibility flags
     * @return the ad Image, or null on failure
     */
    public final Image getAdImage(int type, int flags) {
        closeLoader();
        // The lists, indices and last added ad are read and changed under the lock the background
        // store takes; the wait above stays outside it, as the preload task takes the lock too.
        synchronized (this) {
        try {
            currentAd = null;

            // Prefer the most recently added ad if it matches the request.
            if (lastIndex != -1 && lastType == type && (lastFlags & flags) != 0) {

                // Retrieve the summary entry from the appropriate index list
                TypedVector indexEntry;
                if (type == 1) {
                    indexEntry = listAdsB.getVector(lastIndex);
                } else if (type == 2) {
                    indexEntry = listAdsC.getVector(lastIndex);
                } else {
                    indexEntry = listAds.getVector(lastIndex);
                }

                // Load the full record
                currentAd = RecordStoreManager.getRecord("ad", indexEntry.getLong(0));

                // Reset the cached index so it is only used once.
                lastIndex = -1;
                lastType = -1;
                lastIndex = -1;

            } else {
                // No cached match — run round-robin pick
                currentAd = pickAd(type, flags);
            }

            if (currentAd == null) {
                return null;
            }

            // If the ad has an expiry date and it has passed, remove it from
            // storage (it is still shown this time).
            Date expiry = currentAd.getDate(5);
            if (expiry != null && expiry.getTime() > 0L
                    && expiry.getTime() < System.currentTimeMillis()) {

                removeAd(currentAd);
                saveIndex();
            }

            // Log the impression for server-side reporting
            logEvent(currentAd.getLong(0), currentAd.getShort(1), flags);

            // Return the image — either from raw bytes stored in the record
            // or loaded by name via AppSettings.
            if (currentAd.getShort(6) != 1) {
                byte[] bytes = currentAd.getBytes(3);
                Image  img   = Image.createImage(bytes, 0, bytes.length);

                // Release the byte array from the in-memory record to save heap
                currentAd.setElementAt(null, 3);
                return img;
            } else {
                // Image referenced by name — load via AppSettings
                return AppSettings.loadImage(currentAd.getString(4));
            }
        } catch (Exception e) {
            return null;
        }
    }
    }

    /**
     * Wait for the background preload task to finish before the ad
     * lists are used.
     */
    private void closeLoader() {
        if (loader != null) {
            try {
                loader.await();
            } catch (Exception e) {}
            loader.reset();
            loader = null;
        }
    }

    /**
     * Record an impression in the impression log.
     *
     * Each log entry is [adId (long), "<flags>:<timestamp>:<detail>," (String)].
     *
     * Once the in-memory lists hold AppSettings.batchSize entries, further
     * entries are written to the statistics RecordStore instead.
     *
     * @param adId    ad record ID
     * @param adType  ad type; type 2 goes to the deferred list
     * @param flags   display-slot flags
     */
    public final void logEvent(long adId, short adType, int flags) {
        logEventWithDetail(adId, adType, flags, "-1");
    }

    /**
     * Full variant that accepts an explicit detail string ("-1" for plain
     * impressions).
     */
    public final void logEventWithDetail(long adId, short adType, int flags, String detail) {
        long now = System.currentTimeMillis();

        // Build the detail string: "<flags>:<timestamp>:<detail>,"
        String logLine = new StringBuffer()
                .append(flags).append(":").append(now)
                .append(":").append(detail).append(",")
                .toString();

        TypedVector entry = new TypedVector();
        entry.addLong(adId);
        entry.addElement(logLine);

        if (AdStore.pendingLog.size() + AdStore.deferredLog.size() < AppSettings.batchSize) {
            // Buffer not yet full — collect in memory
            if (adType == 2) {
                // Type-2 ads are held in the deferred list
                AdStore.deferredLog.addElement(entry);
            } else {
                AdStore.pendingLog.addElement(entry);
            }
        } else {
            // Buffer full — merge with the persisted log and write to RecordStore
            TypedVector persisted = RecordStoreManager.getRecord(AdStore.statsStoreName, statsRecordId);
            if (persisted == null) {
                persisted = new TypedVector();
            }
            persisted.addElement(entry);
            RecordStoreManager.saveRecordWithId(AdStore.statsStore, AdStore.statsKey, statsRecordId, persisted);
        }
    }

    /**
     * Return the detail vector stored at index 7 of the ad record.
     *
     * @param entry full ad record
     * @return the detail vector, or null if not present
     */
    public final TypedVector getAdDetails(TypedVector entry) {
        if (entry == null) return null;
        TypedVector detail = entry.getVector(7);
        if (detail == null) return null;
        return detail;
    }

    // =========================================================================
    // INTERNAL SELECTION LOGIC
    // =========================================================================

    /**
     * Round-robin ad selection.
     *
     * Iterates the appropriate in-memory list starting after the last-used index,
     * wrapping around, until an ad matching the requested flags is found.
     *
     * @param type  ad type to select from
     * @param flags required visibility flags
     * @return loaded ad record, or null if none found
     */
    private TypedVector pickAd(int type, int flags) {
        TypedVector result;
        if (type == 1) {
            result = pickFromList(listAdsB, indexB, flags);
            if (result != null) indexB = lastPickIndex; // commit the selected index
        } else if (type == 2) {
            result = pickFromList(listAdsC, indexC, flags);
            if (result != null) indexC = lastPickIndex;
        } else {
            result = pickFromList(listAds, indexA, flags);
            if (result != null) indexA = lastPickIndex;
        }
        return result;
    }

    /**
     * Find an ad to evict, starting with the given type.
     * If a list yields nothing, the next type is tried (1 → 2 → 3 → 1);
     * the search gives up once three lists have come up empty.
     *
     * @param type  the type to start with
     * @return first valid ad record, or null after exhausting all fallbacks
     */
    private TypedVector nextAdOfType(int type) {
        TypedVector result = null;
        while (result == null && retryCount != 3) {
            if (type == 1) {
                result = loadFirstAd(listAdsB);
                if (result == null) {
                    retryCount++;
                    return nextAdOfType(2); // try type 2 next
                }
            } else if (type == 2) {
                result = loadFirstAd(listAdsC);
                if (result == null) {
                    retryCount++;
                    return nextAdOfType(3); // try the remaining types next
                }
            } else {
                result = loadFirstAd(listAds);
                if (result == null) {
                    retryCount++;
                    return nextAdOfType(1);
                }
                
            }
        }
        retryCount = 0;
        return result;
    }

    /**
     * Load the first ad in the list whose ID is NOT in the range 100–200.
     *
     * @return the full ad record, or null if every ad in the list is in that range
     */
    private TypedVector loadFirstAd(TypedVector list) {
        for (int i = 0; i < list.size(); i++) {
            long recordId = list.getVector(i).getLong(0);
            if (recordId >= 100L && recordId <= 200L) {
                continue; // skip IDs in the excluded range
            }
            // Return the first ad outside that range
            return RecordStoreManager.getRecord("ad", list.getVector(i).getLong(0));
        }
        return null;
    }

    /**
     * Round-robin walk of a single list looking for an ad that satisfies the flag filter.
     *
     * Starts at currentIndex+1 and wraps around to the beginning. Stops when it
     * completes a full revolution without a match.
     *
     * @param list          ad index list (listAds, listAdsB, or listAdsC)
     * @param currentIndex  last index used; -1 means "start from 0"
     * @param requiredFlags visibility flags the ad must have
     * @return full ad record, or null if no matching ad exists in this list
     */
    private TypedVector pickFromList(TypedVector list, int currentIndex, int requiredFlags) {
        TypedVector result = null;
        boolean wrapped = false;

        // Guard: null or empty list
        if (list == null || list.size() == 0) {
            return null;
        }
        // Shortcut: only one ad in list — return it if flags match
        if (list.size() == 1) {
            lastPickIndex = 0; // the index pickAd commits is this list's, not another list's
            return loadMatchingAd(list, 0, requiredFlags);
        }

        // Walk the list from the current position
        lastPickIndex = currentIndex;
        do {
            lastPickIndex++;
            // Wrap around to the start
            if (lastPickIndex >= list.size()) {
                lastPickIndex = 0;
            }
            // Completed a full lap — no match found
            if (lastPickIndex == currentIndex) {
                wrapped = true;
            }
            // A start index of -1 becomes 0, so the lap ends back at position 0
            if (currentIndex == -1) {
                currentIndex++;
            }
            result = loadMatchingAd(list, lastPickIndex, requiredFlags);
            if (result != null) {
                return result;
            }
        } while (!wrapped || result != null);

        return result;
    }

    // =========================================================================
    // INDEX PERSISTENCE
    // =========================================================================

    /**
     * Load the three ad buckets and their round-robin indices from their
     * respective RecordStore records on startup.
     *
     * Note: individual full records are NOT loaded here — only the summary
     * lists (id + flags) are held in memory. Full ad records are loaded on
     * demand.
     */
    private  void loadIndex() {
        TypedVector allIndices = RecordStoreManager.getRecord("ad_list", 1L);
        if (allIndices != null) {
            listAds  = allIndices.getVector(0);
            if (listAds == null) {
                listAds = new TypedVector();
            }
            listAdsB = allIndices.getVector(1);
            if (listAdsB == null) {
                listAdsB = new TypedVector();
            }
            listAdsC = allIndices.getVector(2);
            if (listAdsC == null) {
                listAdsC = new TypedVector();
            }
        }

        TypedVector positions = RecordStoreManager.getRecord("ad_index", 1L);
        if (positions != null) {
            indexA = positions.getInt(0);
            indexB = positions.getInt(1);
            indexC = positions.getInt(2);
        }
    }

    /**
     * Write the three ad bucket lists (listAds, listAdsB, listAdsC) and the
     * three round-robin indices to their respective RecordStore records so
     * the ad state survives a restart.
     */
    public final synchronized void saveIndex() {
        TypedVector indexLists = new TypedVector();
        indexLists.addElement(listAds);
        indexLists.addElement(listAdsB);
        indexLists.addElement(listAdsC);
        RecordStoreManager.saveRecord("ad_list", 1L, indexLists);

        TypedVector indexPositions = new TypedVector();
        indexPositions.addInt(indexA);
        indexPositions.addInt(indexB);
        indexPositions.addInt(indexC);
        RecordStoreManager.saveRecord("ad_index", 1L, indexPositions);
    }

    // =========================================================================
    // RECORDSTORE LOAD / LOG REPORTING
    // =========================================================================

    /**
     * Unless openStore("ad") returns true, start a background task that loads
     * the bundled ads and saves the index, and return true.
     *
     * Called from the constructor. When this returns false, the constructor
     * loads the saved index instead.
     */
    private boolean startLoader() {

        if (RecordStoreManager.openStore("ad")) {
            return false; // nothing to preload
        }

        loader = new AsyncResult();
        loader.execute(new ResultTask() {

            public final Object call() throws Exception {
                loadPreloadedAds();
                saveIndex();
                return null;
            }
        });
        return true;
    }

    /**
     * Drain the impression log and return its bytes for sending to the
     * server, or null if there is nothing to send.
     *
     * Entries persisted in the statistics RecordStore are first moved into
     * the in-memory log, so all outstanding entries are included.
     *
     * @return TylvCodec-encoded byte array
     *         (the log is prefixed with a Boolean(true) as first element)
     */
    public final byte[] flushLog() {
        try {
            // Drain any pending RecordStore entries into the in-memory vector
            if (statsStore.getNumRecords() != 0) {
                TypedVector persisted = RecordStoreManager.getRecord(statsStoreName, statsRecordId);
                for (int i = 0; i < persisted.size(); i++) {
                    pendingLog.addElement(persisted.getObject(i));
                }
                RecordStoreManager.clearStore(statsStore, statsRecordId);
            }
        } catch (RecordStoreNotOpenException e) {}

        if (pendingLog.size() == 0) {
            return null;
        }

        // Prepend a Boolean(true) marker, then encode.
        pendingLog.insertElementAt(new Boolean(true), 0);
        TypedVector outerRecord = new TypedVector();
        outerRecord.addElement(pendingLog);

        return TylvCodec.encode(outerRecord);
    }

    /**
     * Apply an action to an ad record.
     *
     * Actions:
     *   1 → store this ad
     *   2 → remove and store again
     *   3 → remove this ad from local storage
     *
     * @param adRecord  the full ad vector
     * @param action    the action code
     */
    public final void applyAdAction(TypedVector adRecord, int action) {
        if (adRecord != null) {
            if (action == 1) {
                storeAdAsync(adRecord);
            } else if (action == 3) {
                removeAd(adRecord);
            } else if (action == 2) {
                removeAd(adRecord);
                storeAdAsync(adRecord);
            }
        }
    }

    /**
     * Load bundled ads (embedded as "/preloaded.ads" resource) into
     * the RecordStore and index.
     *
     * The resource is TylvCodec-encoded; element 0 is a vector of full ad
     * records. If the resource is missing or cannot be decoded, the method
     * does nothing.
     *
     * Sets AppSettings.counter to AppSettings.retryCount minus the
     * number of ads loaded.
     */
    public final void loadPreloadedAds() {
        byte[] bytes  = null;
        try {
            bytes = AppSettings.readResource("/preloaded.ads");
        } catch (ServiceException e) {}

        if (bytes == null) {
            return; // resource not bundled — skip silently
        }

        try {
            TypedVector container = TylvCodec.decode(bytes);
            TypedVector adList    = container.getVector(0);
            int count;
            for (count = 0; count < adList.size(); count++) {
                addAd(adList.getVector(count));
            }
            AppSettings.counter = AppSettings.retryCount - count;
        } catch (ServiceException e) {
            // Decode failure — ignore
        }
    }

    // =========================================================================
    // HELPERS
    // =========================================================================

    /**
     * Load the full ad record for list position index and return it
     * only if its flags field matches requiredFlags.
     *
     * @param list          ad index list
     * @param index         position in the list
     * @param requiredFlags flags that must be present (bitmask AND)
     * @return full ad record, or null if flags do not match
     */
    public final TypedVector loadMatchingAd(TypedVector list, int index, int requiredFlags) {
        TypedVector indexEntry = list.getVector(index);
        int adFlags  = indexEntry.getInt(1);

        if ((adFlags & requiredFlags) != 0) {
            return RecordStoreManager.getRecord("ad", indexEntry.getLong(0));
        }
        return null;
    }

    /**
     * Replace the contents of the impression log with the deferred entries
     * and clear the deferred list.
     */
    public static final void restoreLog() {
        pendingLog.removeAllElements();
        for (int i = 0; i < deferredLog.size(); i++) {
            pendingLog.addElement(deferredLog.getObject(i));
        }
        deferredLog.removeAllElements();
    }

    public static final void persistLog() {
        if (deferredLog.size() != 0) {
            for (int i = 0; i < deferredLog.size(); i++) {
                pendingLog.addElement(deferredLog.getObject(i));
            }
        }

        TypedVector persisted = RecordStoreManager.getRecord(statsStoreName, statsRecordId);
        if (persisted != null) {
            for (int i = 0; i < persisted.size(); i++) {
                pendingLog.addElement(persisted.getObject(i));
            }
        }
        RecordStoreManager.saveRecordWithId(statsStore, statsKey, statsRecordId, pendingLog);
        RecordStoreManager.attachStore(statsStore);
    }

    public static final void insertAd(AdStore store, TypedVector entry) {
        store.addAdEntry(entry);
    }

    private int lastType = -1;              // adType of the most recently added ad
    private int lastFlags = -1;             // flags of the most recently added ad

    private int lastIndex = -1;             // list position of the most recently added ad
}
