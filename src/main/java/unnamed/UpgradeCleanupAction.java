/*
 * Decides whether stored data needs a full reset after an upgrade, and then either wipes record
 * stores or runs the base-class steps. An upgrade is flagged when no upgrade record exists or its
 * version is 3.0 or 3.1. migrateContent sets that flag, so it must run before removeFilesToRemove,
 * which reads it. Without an upgrade, detached items of each content type listed in the
 * dsdcontenttypes and dsdcontentids app properties are merged with the saved copy.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class UpgradeCleanupAction extends UpgradeCleaner {
	public boolean upgradeNeeded;

	public UpgradeCleanupAction() {
		this.readFileList("/listoffilestoberemoved.txt");
		this.upgradeNeeded = false;
	}

	private void checkUpgradeRecord() {
		final TypedVector upgradeRecord;
		// A missing record counts as an upgrade and also enables the splash.
		if ((upgradeRecord = RecordStoreManager.getRecord("app_upgrade_record_store", 0L)) == null) {
			AppMidlet.splashEnabled = true;
			this.upgradeNeeded = true;
			return;
		}
		final String lastVersion = upgradeRecord.getString(0);
		if (lastVersion.equals("3.0") || lastVersion.equals("3.1")) {
			AppMidlet.splashEnabled = true;
			this.upgradeNeeded = true;
		}
	}

	public final void migrateContent() {
		// This flag also decides whether removeFilesToRemove does anything, so this call must come
		// first.
		this.checkUpgradeRecord();
		if (this.upgradeNeeded) {
			this.removeStaleStores();
			return;
		}
		super.migrateContent();
	}

	public final void removeFilesToRemove() {
		if (!this.upgradeNeeded) {
			super.removeFilesToRemove();
			this.processDsdContent();
		}
	}

	public final TypedVector collectDetached(final String cType, final String cachedContentId) {
		// New items are matched to saved ones by detachedItemPk. A match with the same
		// serviceStatus keeps the new item and removes the screens and stores under its
		// serviceprefix; a match with a different status keeps the saved item. New items with no
		// saved match are dropped. With no saved entry, the new list is returned whole.
		final TypedVector returnVector = new TypedVector();
		final TypedVector existing = this.findEntry(cType, cachedContentId);
		final TypedVector saveEntry = this.readEntry(cType, cachedContentId);
		final TypedVector newRoot = saveEntry.getVector(2);
		if (existing == null) {
			return newRoot;
		}
		final TypedVector existingRoot = existing.getVector(2);
		for (int i = 0; i < newRoot.size(); ++i) {
			final TypedVector e2 = newRoot.getVector(i);
			final Hashtable item = (Hashtable) e2.elementAt(3);
			final String detachedItemPk = (String) item.get("detachedItemPk");
			final String servicestatus = (String) item.get("serviceStatus");
			for (int j = 0; j < existingRoot.size(); ++j) {
				final TypedVector oldEntry = existingRoot.getVector(j);
				final Hashtable olditem = (Hashtable) oldEntry.elementAt(3);
				final String oldpk = (String) olditem.get("detachedItemPk");
				final String oldstatus = (String) olditem.get("serviceStatus");
				if (oldpk.equals(detachedItemPk) && oldstatus.equals(servicestatus)) {
					returnVector.addElement(newRoot.elementAt(i));
					final Hashtable prefix = ((Hashtable) newRoot.getVector(i).elementAt(3));
					final String servicePrefix = (String) prefix.get("serviceprefix");
					this.removeScreenPrefix(servicePrefix);
					this.removeStoresWithPrefix(servicePrefix);
					break;
				}
				if (oldpk.equals(detachedItemPk)) {
					returnVector.addElement(existingRoot.elementAt(j));
					break;
				}
			}
		}
		return returnVector;
	}

	private void processDsdContent() {
		// Types and ids are paired by position in the two comma lists; for example, "a,b" and
		// "1,2" give (a,1) and (b,2).
		final String dsdcontentTypes = AppMidlet.instance.getAppProperty("dsdcontenttypes").trim();
		final String dsdcontentIds = AppMidlet.instance.getAppProperty("dsdcontentids").trim();
		final String[] cTtypes = AppSettings.splitString(dsdcontentTypes.trim(), ",");
		final String[] cTIds = AppSettings.splitString(dsdcontentIds.trim(), ",");
		for (int y = 0; y < cTtypes.length; ++y) {
			final String cType = cTtypes[y];
			final String cId = cTIds[y];
			final TypedVector newEntry = this.collectDetached(cType, cId);
			super.updateEntry(cType, cId, newEntry);
		}
	}

	private void removeStaleStores() {
		// Each screen record is deleted by the hash of its name, and then each record store not in
		// protectedFiles is deleted; names are printed to the console along the way.
		final TypedVector screenstores = RecordStoreManager.getRecords("screen", 0L);
		for (int i = 0; i < screenstores.size(); ++i) {
			final TypedVector screenId = (TypedVector) screenstores.elementAt(i);
			final String screenName = (String) screenId.elementAt(0);
			System.out.println(screenName);
			RecordStoreManager.deleteRecord("screen", AppSettings.hashString(screenName));
		}
		System.out.println("_________________Contents____________________");
		final String[] names = RecordStore.listRecordStores();
		for (int j = 0; j < names.length; ++j) {
			System.out.println(names[j]);
			if (!protectedFiles.contains(names[j])) {
				RecordStoreManager.deleteStore(names[j]);
			}
		}
	}
}
