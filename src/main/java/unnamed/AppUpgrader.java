package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * On upgrade from one version to another, this AppUpgrader cleans up old data.
 */
public class AppUpgrader {
	/**
	 * Record key 0 of this store holds the last upgraded version at index 0 and the catalog prefix
	 * in use at that time at index 1.
	 */
	private static final String UPGRADE_RSNAME = "app_upgrade_record_store";
	/**
	 * Read once when the instance is built. Names listed here survive both prefix sweeps, and a
	 * missing resource gives an empty list, so nothing is protected.
	 */
	public TypedVector KEEP_LIST = readFileList("/listoffilesnottoberemoved.txt");

	/**
	 * saveUpgradeRecord must come after cleanupCatalogs, because cleanup reads the prefix saved by
	 * the previous run and saving first would replace it with the current one.
	 */
	public final void runUpgrade() {
		if (needsUpgrade()) {
			cleanupCatalogs();
			removeListedFiles();
			saveUpgradeRecord();
			onComplete();
		}

	}

	/**
	 * Override to clean up after the upgrade.
	 */
	public void onComplete() {
	}

	/**
	 * No upgrade record means a first install. Versions compare as dotted numbers (see isLater),
	 * and an equal or lower version returns false.
	 */
	public final boolean needsUpgrade() {
		TypedVector upgradeRecord = RecordStoreManager.getRecord(UPGRADE_RSNAME, 0L);
		if (upgradeRecord == null) {
			return true;
		}

		String oldVersion = upgradeRecord.getString(0);
		String newVersion = AppSettings.getProperty("MIDlet-Version").trim();

		if (isLater(newVersion, oldVersion)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares dotted versions part by part as numbers, so 1.10 is later than 1.9; a missing part
	 * counts as 0.
	 */
	public static boolean isLater(String version, String than) {
		String[] parts = AppSettings.splitString(version, ".");
		String[] thanParts = AppSettings.splitString(than, ".");
		for (int i = 0; i < parts.length || i < thanParts.length; i++) {
			int diff = (i < parts.length ? Integer.parseInt(parts[i]) : 0) - (i < thanParts.length ? Integer.parseInt(thanParts[i]) : 0);
			if (diff != 0) {
				return diff > 0;
			}
		}
		return false;
	}

	/**
	 * The prefix saved by the previous upgrade wins over the configured one. When both are absent,
	 * the sweeps are skipped but the home screen update still runs.
	 */
	public void cleanupCatalogs() {
		TypedVector upgradeRecord = RecordStoreManager.getRecord(UPGRADE_RSNAME, 0L);
		String catalogPrefix;
		if (upgradeRecord != null) {
			catalogPrefix = upgradeRecord.getString(1);
		} else {
			catalogPrefix = "";
		}
		if (catalogPrefix.equals("")) {
			// No stored prefix, fall back to the configured catalog prefix.
			catalogPrefix = AppSettings.getProperty("catalogPrefix");
		}
		// An empty prefix matches every name through startsWith, so only the keep list would stop
		// deletion.
		if (catalogPrefix != null) {
			removeScreensWithPrefix(catalogPrefix);
			removeRecordStoresWithPrefix(catalogPrefix);
		}
		updateHomeScreen(readFileList("/listofservicestoberemoved.txt"));

	}

	/**
	 * Element 3 of the record is a vector whose element 0 is the encoded screen message. Slot 2 of
	 * that message is replaced and the message is re-encoded. Nothing is stored when the record is
	 * neither in the store nor in resources.
	 */
	public final void updateRecord(String contentType, String contentId, TypedVector newChildren) {
		TypedVector showCatRecord = RecordStoreManager.getRecord(contentType, AppSettings.hashString(contentId));
		if (showCatRecord == null) {
			// not in the record store, so load it from resources.
			showCatRecord = AppSettings.loadContent(contentType, contentId);
		}
		if (showCatRecord != null) {
			TypedVector screenMessage = null;
			// If element 0 is not a byte array or fails to decode, it is used as an already
			// decoded message.
			try {
				byte[] messageBytes = (byte[]) showCatRecord.getVector(3).elementAt(0);
				screenMessage = TylvCodec.decode(messageBytes);
			} catch (Exception e) {
				screenMessage = showCatRecord.getVector(3).getVector(0);
			}
			screenMessage.setElementAt(newChildren, 2);
			showCatRecord.getVector(3).setElementAt(TylvCodec.encode(screenMessage), 0);
			AppSettings.storeRecord(showCatRecord);
		}
	}

	/**
	 * Always reads the resource copy, never the record store.
	 */
	public final TypedVector loadRecord(String contentType, String contentId) {

		TypedVector showCatRecord = AppSettings.loadContent(contentType, contentId);
		byte[] messageBytes = (byte[]) ((TypedVector) showCatRecord.elementAt(3)).elementAt(0);
		TypedVector homeScreenMessage = TylvCodec.decode(messageBytes);
		return homeScreenMessage;
	}

	/**
	 * Record store only. Returns null when the content has not been stored.
	 */
	public final TypedVector findRecord(String contentType, String contentId) {
		TypedVector showCatRecord = RecordStoreManager.getRecord(contentType, AppSettings.hashString(contentId));
		if (showCatRecord != null) {
			byte[] messageBytes = (byte[]) showCatRecord.getVector(3).elementAt(0);
			TypedVector screenMessage = TylvCodec.decode(messageBytes);
			return screenMessage;
		}
		return null;
	}

	/**
	 * Deletes every screen whose id starts with the prefix, unless it is in the keep list.
	 * 
	 * @param recordStorePrefix
	 */
	public final void removeScreensWithPrefix(String recordStorePrefix) {
		// Element 0 of each screen record is its id, and the id's hash is the record key. A failed
		// delete is ignored so the sweep goes on with the next screen.
		TypedVector screenRecords = RecordStoreManager.getRecords("screen", 0L);
		// if screen id starts with the prefix, remove that screen.
		for (int i = 0; i < screenRecords.size(); i++) {

			TypedVector screenRecord = (TypedVector) screenRecords.elementAt(i);
			String screenRecordStore = (String) screenRecord.elementAt(0);
			if (screenRecordStore.startsWith(recordStorePrefix) && !KEEP_LIST.contains(screenRecordStore)) {
				try {
					RecordStoreManager.deleteRecord("screen", AppSettings.hashString(screenRecordStore));
				} catch (Exception e) {
					// Ignored.
				}
			}
		}

	}

	/**
	 * 
	 * @param file
	 * @return vector object of all file names which are mentioned in that file.
	 */
	public final TypedVector readFileList(String file) {
		// Comma-separated resource, decoded with the platform default charset. Names must match
		// exactly, since the callers use contains.
		String fileList = null;
		byte[] bytes = null;

		try {
			bytes = AppSettings.readResource(file);
		} catch (ServiceException e) {
			// missing file gives an empty list.
			return new TypedVector();
		}

		fileList = new String(bytes);

		String[] fileListArr = AppSettings.splitString(fileList, ",");

		TypedVector fileListVector = new TypedVector();

		for (int i = 0; i < fileListArr.length; i++) {
			fileListVector.addElement(fileListArr[i]);
		}

		return fileListVector;
	}

	/**
	 * Deletes every record store whose name starts with the prefix, unless it is in the keep list.
	 * 
	 * @param recordStorePrefix
	 */
	public final void removeRecordStoresWithPrefix(String recordStorePrefix) {
		// Record stores are removed whole, not record by record.
		String[] recordStores = RecordStore.listRecordStores();

		for (int i = 0; i < recordStores.length; i++) {
			if (recordStores[i].startsWith(recordStorePrefix) && !KEEP_LIST.contains(recordStores[i])) {
				RecordStoreManager.deleteStore(recordStores[i]);
			}
		}
	}

	/**
	 * matches the service id with record item, if matches with servicesToRemove removes that particular service and corresponding screen and record
	 * stores.
	 * 
	 * @param servicesToRemove
	 * 
	 */
	public final void updateHomeScreen(TypedVector servicesToRemove) {
		// Home screen.
		String contentType = AppSettings.getProperty("homescreencontenttype").trim();
		String contentId = AppSettings.getProperty("homescreencontentid").trim();
		// With no stored home screen, the resource children are written unchanged, and servicesToRemove
		// is not applied on that path.
		TypedVector homepageScreenContent = findRecord(contentType, contentId);
		if (homepageScreenContent == null) {
			// No stored home screen. Just go with resource home screen.
			TypedVector homeScreen = loadRecord(contentType, contentId);
			updateRecord(contentType, contentId, homeScreen.getVector(AppSettings.childrenSlot));
		} else {

			// A stored home screen with no children slot is left untouched.
			TypedVector oldChildren = homepageScreenContent.getVector(AppSettings.childrenSlot);

			if (oldChildren != null) {

				TypedVector homeScreen = loadRecord(contentType, contentId);
				TypedVector resourceChildren = homeScreen.getVector(2);

				// Result order: old entries in their old order, using the resource copy when one
				// has the same title; then old entries with no resource match; then resource
				// entries not yet listed.
				TypedVector finalItemList = null;

				// entries listed in servicesToRemove are dropped together with their screens and
				// record stores.
				finalItemList = new TypedVector();
				TypedVector listedItems = new TypedVector(); // just to keep track.

				for (int i = 0; i < oldChildren.size(); i++) {
					TypedVector oldEntry = (TypedVector) oldChildren.getVector(i);
					String title = (String) oldEntry.elementAt(0);
					boolean listedForRemoval = servicesToRemove.contains(title);

					if (!listedForRemoval) {
						// An old entry with no resource match is not added here but by the first
						// collectNewItems pass.
						moveMatchingItem(resourceChildren, title, finalItemList, listedItems, oldEntry);
					} else {
						// listed for removal. delete records.
						removeServiceRecords(oldEntry);
					}

				}
				// Titles already in listedItems are skipped here, and their service data is
				// cleared again.
				collectNewItems(oldChildren, finalItemList, listedItems, servicesToRemove);
				// Add the remaining ones.
				collectNewItems(resourceChildren, finalItemList, listedItems, servicesToRemove);
				updateRecord(contentType, contentId, finalItemList);

			}
		}

	}

	/**
	 * Only the first entry with a given title is kept. Duplicates and titles listed for removal
	 * have their service screens and stores cleared.
	 */
	public final void collectNewItems(TypedVector source, TypedVector finalItemList, TypedVector listedItems, TypedVector servicesToRemove) {
		for (int i = 0; i < source.size(); i++) {
			TypedVector v = source.getVector(i);
			String listTitle = (String) v.elementAt(0);
			boolean listedForRemoval = servicesToRemove.contains(listTitle);
			if (!listedItems.contains(v.elementAt(0)) && !listedForRemoval) {
				finalItemList.addElement(v);
				listedItems.addElement(v.elementAt(0));
			} else {
				// already listed or listed for removal. delete records.
				removeServiceRecords(v);
			}
		}
	}

	/**
	 * Only the first resource entry with the title is used. Its service data is cleared even
	 * though the entry is kept.
	 */
	public final void moveMatchingItem(TypedVector source, String title, TypedVector finalItemList, TypedVector listedItems, TypedVector oldEntry) {
		for (int i = 0; i < source.size(); i++) {
			TypedVector sourceEntry = source.getVector(i);
			String listTitle = (String) sourceEntry.elementAt(0);
			if (listTitle.equals(title)) {
				finalItemList.addElement(sourceEntry);
				listedItems.addElement(listTitle);
				removeServiceRecords(sourceEntry);
				break;
			}
		}

	}

	/**
	 * removes the service/screen record store of old record.
	 * 
	 * @param oldRecord
	 */
	public final void removeServiceRecords(TypedVector oldRecord) {
		// Element 3 of an entry is a Hashtable, and "serviceprefix" is the prefix shared by that
		// service's screens and stores. Without it, nothing is removed.
		Hashtable properties = (Hashtable) oldRecord.elementAt(3);
		String serviceId = (String) properties.get("serviceprefix");
		if (serviceId != null) {
			removeScreensWithPrefix(serviceId);
			removeRecordStoresWithPrefix(serviceId);
		}
	}

	/**
	 * The layout must match what needsUpgrade and cleanupCatalogs read. An empty prefix makes the
	 * next run fall back to the configured property.
	 */
	public final void saveUpgradeRecord() {
		String newVersion = AppSettings.getProperty("MIDlet-Version").trim();
		TypedVector upgradeRecord = new TypedVector();
		upgradeRecord.addElement(newVersion);
		String catalogPrefix = AppSettings.getProperty("catalogPrefix");
		if (catalogPrefix != null) {
			upgradeRecord.addElement(catalogPrefix.trim());
		} else {
			upgradeRecord.addElement("");
		}
		RecordStoreManager.saveRecord(UPGRADE_RSNAME, 0L, upgradeRecord);
	}

	/**
	 * Exact-name deletion that ignores the keep list. Delete failures are not caught here, so an
	 * exception ends runUpgrade before saveUpgradeRecord and the upgrade runs again next start.
	 */
	public void removeListedFiles() {
		TypedVector deletFiles = readFileList("/listoffilestoberemoved.txt");
		TypedVector screenRecords = RecordStoreManager.getRecords("screen", 0L);

		for (int i = 0; i < screenRecords.size(); i++) {

			TypedVector screenRecord = (TypedVector) screenRecords.elementAt(i);
			String screenRecordStore = (String) screenRecord.elementAt(0);

			if (deletFiles.contains(screenRecordStore)) {
				RecordStoreManager.deleteRecord("screen", AppSettings.hashString(screenRecordStore));
			}
		}

		String[] recordStores = RecordStore.listRecordStores();

		for (int i = 0; i < recordStores.length; i++) {
			if (deletFiles.contains(recordStores[i])) {
				RecordStoreManager.deleteStore(recordStores[i]);
			}
		}
	}

}
