package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Upgrade step that reads the stored version record to choose between a full purge and a content
 * update.
 */
public final class UpgradeAction extends AppUpgrader
{

    public boolean cleanupNeeded;
    public boolean skipContentUpdate;

    public UpgradeAction()
    {
        readFileList("/listoffilestoberemoved.txt");
        cleanupNeeded = false;
        skipContentUpdate = true;
    }

    private void checkUpgradeRecord()
    {
        // attempt to load the version record
        TypedVector versionRecord = RecordStoreManager.getRecord(
                "app_upgrade_record_store", 0L);

        // A missing record is handled like an upgrade from 3.0 or 3.1: splash and full purge.
        if(versionRecord == null)
        {
            AppMidlet.splashEnabled = true;
            cleanupNeeded  = true;
        }
        else
        {
            // if we have a version specified lets do the necessary work
            String previousVersion = versionRecord.getString(0);
            String currentVersion = AppMidlet.instance
                    .getAppProperty("MIDlet-Version").trim();
            // Only 3.2 to 3.3 deletes and re-registers content records; every other path merges.
            if(previousVersion.equals("3.2") && currentVersion.equals("3.3"))
            {
                skipContentUpdate = false;
            }
            if(previousVersion.equals("3.0") || previousVersion.equals("3.1"))
            {
                AppMidlet.splashEnabled = true;
                cleanupNeeded  = true;
            }
        }
    }

    public final void cleanupCatalogs()
    {
        checkUpgradeRecord();
        if(cleanupNeeded)
        {
            purgeStores();
        }
        else
        {
            super.cleanupCatalogs();
        }
    }

    public final void removeListedFiles()
    {
        // After a purge, listed files are not removed and contents are not updated.
        if(cleanupNeeded)
        {
        }
        else
        {
            super.removeListedFiles();
            if(!skipContentUpdate)
                reregisterContents();
            else
                refreshContents();

        }
    }

    private void reregisterContents()
    {
        // Types and ids are paired by position, so both lists need the same length. Records are
        // keyed by the hashed id.
        String typeNamesJad = AppMidlet.instance.getAppProperty("dsdcontenttypes").trim();
        String[] contentTypes = AppSettings.splitString(typeNamesJad, ",");
        String regServiceIdsJad = AppMidlet.instance.getAppProperty("dsdcontentids").trim();
        String[] regServiceIds = AppSettings.splitString(regServiceIdsJad, ",");

        for(int i = 0; i < regServiceIds.length; i++)
        {
            String contentType = contentTypes[i];
            String contentId = regServiceIds[i];
            RecordStoreManager.deleteRecord(
                    contentType, AppSettings.hashString(contentId));
        }
    }

    /**
     * No old record returns the new contents. Otherwise a new item is kept only if its
     * detachedItemPk is in the old list. The same serviceStatus takes the new item and drops
     * screens and stores with its serviceprefix; a different status keeps the old item.
     */
    public final TypedVector mergeContents(String contentType, String contentId)
    {
        TypedVector newRecord = new TypedVector();
        TypedVector recordElement = null;
        TypedVector oldRecord = findRecord(contentType, contentId);
        TypedVector newOverviewRecord = loadRecord(contentType, contentId);
        TypedVector newContents = newOverviewRecord.getVector(2);
        // without an old record the new contents are used as they are
        if(oldRecord == null)
        {
            return newContents;
        }
        else
        {
            // otherwise we need to cycle the list and place items into the new
            // list that still exist
            TypedVector oldContents = oldRecord.getVector(2);

            for(int i = 0; i < newContents.size(); i++)
            {
                Hashtable newItem = (Hashtable) newContents.getVector(i).elementAt(3);
                String newPk = (String) newItem.get("detachedItemPk");
                String newStatus = (String) newItem.get("serviceStatus");

                for(int j = 0; j < oldContents.size(); j++)
                {
                    Hashtable oldItem = (Hashtable) oldContents.getVector(j).elementAt(3);
                    String oldPk = (String) oldItem.get("detachedItemPk");
                    String oldStatus = (String) oldItem.get("serviceStatus");

                    if(oldPk.equals(newPk)
                            && oldStatus.equals(newStatus))
                    {
                        recordElement = (TypedVector) newContents.elementAt(i);
                        newRecord.addElement(recordElement);
                        // since the item is still there and the status is the
                        // same
                        // purge anything with a same serviceprefix
                        Hashtable meta = (Hashtable) oldContents.getVector(j)
                                .elementAt(3);
                        String servicePrefix = (String) meta
                                .get("serviceprefix");
                        removeScreensWithPrefix(servicePrefix);
                        removeRecordStoresWithPrefix(servicePrefix);
                        break;
                    }
                    else if(oldPk.equals(newPk))
                    {
                        recordElement = (TypedVector) oldContents.elementAt(j);
                        newRecord.addElement(recordElement);
                        break;
                    }

                }

            }
        }
        return newRecord;
    }

    private void refreshContents()
    {
        String typeNamesJad = AppMidlet.instance.getAppProperty(
                "dsdcontenttypes").trim();
        String[] contentTypes = AppSettings.splitString(typeNamesJad, ",");
        String regServiceIdsJad = AppMidlet.instance.getAppProperty(
                "dsdcontentids").trim();
        String[] regServiceIds = AppSettings.splitString(regServiceIdsJad, ",");

        for(int i = 0; i < contentTypes.length; i++)
        {
            String contentType = contentTypes[i];
            String contentId = regServiceIds[i];
            TypedVector mergedRecord = mergeContents(contentType, contentId);
            super.updateRecord(contentType, contentId, mergedRecord);
        }
    }

    private void purgeStores()
    {
        // Screen records are deleted by hashed id first. Then every record store not named in
        // KEEP_LIST is deleted.
        TypedVector screenList = RecordStoreManager.getRecords(
                "screen", 0L);
        int ui;
        for(ui = 0; ui < screenList.size(); ui++)
        {
            TypedVector currentRecord = (TypedVector) screenList
                    .elementAt(ui);
            String id = (String) currentRecord.elementAt(0);
            System.out.println(id);
            RecordStoreManager.deleteRecord(
                    "screen", AppSettings
                            .hashString(id));
        }
        System.out.println("_________________Contents____________________");
        String contentStores[] = RecordStore.listRecordStores();
        for(ui = 0; ui < contentStores.length; ui++)
        {
            System.out.println(contentStores[ui]);
            if(!KEEP_LIST.contains(contentStores[ui]))
            {
                RecordStoreManager.deleteStore(contentStores[ui]);
            }

        }
    }

   
}
