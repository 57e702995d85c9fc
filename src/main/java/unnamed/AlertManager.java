/*
 * Keeps alerts in record stores named "alert_" plus the lowercased ALERT_TYPE, and keys each
 * record by a hash of field 1 of the alert bundle. saveAlert may empty that store first. It then
 * lists all alerts through listAlerts, which also deletes expired ones, and evicts the oldest by
 * sortByTime once AppSettings.retryLimit is reached. Alert settings live in a nested encoded
 * bundle that parseAlertData unpacks from field 3. buildAlertRecord turns a stored alert into a
 * four-field bundle for display.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class AlertManager {
  public static final Object alertTitleKey = "Alert Screen Title";
  public static final Object screenIdKey = "Screen Id";
  public static final Object noAlertMessageKey = "No Alert Message";

  /**
   * ALERT_TYPE and ALLOW_MULTIPLE_ALERTS must both be present in the decoded data, since their
   * values are dereferenced directly.
   */
  public static final void saveAlert(TypedVector paramBundles) {
    TypedVector records;
    Hashtable dataTable = parseAlertData(paramBundles.getVector(3));

    String alertType = (String)dataTable.get("ALERT_TYPE");
    String storeName = "alert_" + alertType.toLowerCase();
    boolean allowMultiple = ((String)dataTable.get("ALLOW_MULTIPLE_ALERTS")).toLowerCase().equals("true");

    if (!allowMultiple) {
      RecordStoreManager.clearStore(storeName, 0);
    }

    // Counts alerts across every alert store, so all types share the limit; at most one record is
    // evicted per save.
    records = listAlerts();

    if (records.size() >= AppSettings.retryLimit) {
      records = sortByTime(records);
      TypedVector rec = records.getVector(0);
      deleteAlert(rec);
    }

    // A ServiceException from the save is swallowed, so a failed save gives the caller no signal.
    try {
      RecordStoreManager.saveRecordWithId(storeName,
          AppSettings.hashString(paramBundles.getString(1)),
          0,
          paramBundles);
    }
    catch (ServiceException e) {}
  }

  public static final TypedVector listAlerts() {
    String[] recordStores = RecordStore.listRecordStores();

    TypedVector records = new TypedVector();

    // listRecordStores gives null when there are no record stores yet.
    for (int i = 0; recordStores != null && i < recordStores.length; i++) {
      // indexOf matches "alert_" anywhere in the store name, not only as a prefix.
      if (recordStores[i].indexOf("alert_") == -1) {
        continue;
      }

      TypedVector recordEntry = RecordStoreManager.getRecords(recordStores[i], 0);

      for (int j = 0; j < recordEntry.size(); j++) {
        records.addElement(recordEntry.getVector(j));
      }
    }

    records = removeExpiredAlerts(records);
    return records;
  }

  public static final TypedVector removeExpiredAlerts(TypedVector paramBundles) {
    TypedVector filteredBundles = new TypedVector();

    for (int i = 0; i < paramBundles.size(); i++) {
      TypedVector alertBundle = paramBundles.getVector(i);
      Hashtable dataTable = parseAlertData(alertBundle.getVector(3));

      // ALERT_EXPIRY_DATE is a millisecond time in decimal text; an expiry equal to the current
      // time is kept.
      long time = Long.parseLong((String)dataTable.get("ALERT_EXPIRY_DATE"));

      if (time < System.currentTimeMillis()) {
        // Because expired alerts are deleted here, merely listing alerts prunes the stores.
        deleteAlert(alertBundle);
      }
      else {
        filteredBundles.addElement(alertBundle);
      }
    }

    return filteredBundles;
  }

  private static void deleteAlert(TypedVector paramBundles) {
    Hashtable dataTable = parseAlertData(paramBundles.getVector(3));

    String alertType = (String)dataTable.get("ALERT_TYPE");
    String storeName = "alert_" + alertType.toLowerCase();

    RecordStoreManager.deleteRecord(storeName,
        AppSettings.hashString(paramBundles.getString(1)));
  }

  // Bubble sort in place by the time stored in field 1, oldest first
  private static TypedVector sortByTime(TypedVector paramBundles) {
    // sorted ends up true only when a whole pass makes no swap, and that ends the sort early.
    // The input vector itself is reordered.
    boolean sorted = true;
    TypedVector tempBundles = paramBundles;

    int size = tempBundles.size();

    for (int i = 0; i < size - 1; i++) {
      sorted = true;

      for (int j = 0; j < size - i - 1; j++) {
        TypedVector vector1 = tempBundles.getVector(j);
        TypedVector vector2 = tempBundles.getVector(j + 1);

        // Example: times 30, 10, 20 become 10, 20, 30 after the first pass; the second pass swaps
        // nothing and ends the loop.
        if (Long.parseLong(vector1.getString(1)) > Long.parseLong(vector2.getString(1))) {
          tempBundles.setElementAt(vector2, j);
          tempBundles.setElementAt(vector1, j + 1);

          sorted = false;
        }
      }

      if (sorted) {
        break;
      }
    }

    return paramBundles;
  }

  private static Hashtable parseAlertData(TypedVector paramBundles) {
    // The parameter is reused for the decoded bundle; the settings table is that bundle's field 1.
    paramBundles = TylvCodec.decode(paramBundles.getBytes(1));
    Hashtable dataTable = paramBundles.getHashtable(1);

    return dataTable;
  }

  public static final TypedVector buildAlertRecord(Hashtable paramHashtable, TypedVector bundles, int pageIndex) {
    TypedVector newBundle = new TypedVector();
    TypedVector alertBundle = TylvCodec.decode(bundles.getVector(3).getBytes(0));
    TypedVector pageBundle = TylvCodec.decode(bundles.getVector(3).getBytes(1));
    Hashtable pageTable = pageBundle.getHashtable(1);

    // Hashtable rejects null values, so paramHashtable must hold all three keys or put throws
    // NullPointerException.
    pageTable.put("ALERT_INDEX", new Integer(pageIndex));
    pageTable.put(alertTitleKey, paramHashtable.get(alertTitleKey));
    pageTable.put(screenIdKey, paramHashtable.get(screenIdKey));
    pageTable.put(noAlertMessageKey, paramHashtable.get(noAlertMessageKey));

    // Field 0 of the first decoded bundle becomes the action name; fields 1 and 2 of the result
    // stay null.
    String actionName = alertBundle.getString(0);
    newBundle.addElement(actionName);
    newBundle.addElement(null);
    newBundle.addElement(null);
    newBundle.addElement(pageTable);

    return newBundle;
  }
}
