/*
 * Persists alerts in one record store per type, named "alert_" plus the lowercased ALERT_TYPE,
 * with each record keyed by a hash of the entry's element 1. saveAlert may first clear its type's
 * store. It then loads every alert, which also deletes expired ones from storage, and drops the
 * entry with the smallest element 1 once the count reaches AppSettings.retryLimit. Properties are
 * always read by TylvCodec-decoding the bytes in element 1 of the entry's element 3.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class AlertStore
{
	public static final Object alertTitleKey = "Alert Screen Title";
	public static final Object screenIdKey = "Screen Id";
	public static final Object noAlertMessageKey = "No Alert Message";

	public static final void saveAlert(TypedVector alertEntry)
	{
		Hashtable alertProps = readAlertProps(alertEntry.getVector(3));
		String type = (String)alertProps.get("ALERT_TYPE");
		String recordName = (new StringBuffer()).append("alert_").append(type.toLowerCase()).toString();
		boolean allowMultipleAlerts = ((String)alertProps.get("ALLOW_MULTIPLE_ALERTS")).toLowerCase().equals("true");

		// When ALLOW_MULTIPLE_ALERTS is anything other than "true", ignoring case, this type's
		// store is emptied first, so only the new alert of that type remains.
		if (!allowMultipleAlerts)
		{
			// Delete all of the alert of this type when multiple alerts not allowed
			RecordStoreManager.clearStore(recordName, 0L);
		}

		TypedVector alertList = loadAlerts();

		// Drop the oldest alert when the limit is reached
		if (alertList.size() >= AppSettings.retryLimit)
		{
			alertList = sortByTime(alertList);
			deleteAlert(alertList.getVector(0));
		}

		try
		{
			// A ServiceException from the save is swallowed, so the caller gets no sign of
			// failure.
			RecordStoreManager.saveRecordWithId(recordName, AppSettings.hashString(alertEntry.getString(1)), 0L, alertEntry);
		}
		catch (ServiceException ae)
		{
		}
	}

	public static final TypedVector loadAlerts()
	{
		String[] stores = RecordStore.listRecordStores();
		TypedVector result = new TypedVector();

		// listRecordStores gives null when there are no record stores yet.
		for (int i = 0; stores != null && i < stores.length; ++i)
		{
			// Any store whose name contains "alert_" anywhere is read, not only those that start
			// with it.
			if (stores[i].indexOf("alert_") != -1)
			{
				TypedVector storeRecords = RecordStoreManager.getRecords(stores[i], 0L);

				for (int n = 0; n < storeRecords.size(); ++n)
				{
					result.addElement(storeRecords.getVector(n));
				}
			}
		}

		return removeExpired(result);
	}

	public static final TypedVector removeExpired(TypedVector allAlerts)
	{
		TypedVector result = new TypedVector();

		for (int i = 0; i < allAlerts.size(); ++i)
		{
			TypedVector alert = allAlerts.getVector(i);
			Hashtable properties = readAlertProps(alert.getVector(3));
			long expiryTime = Long.parseLong((String)properties.get("ALERT_EXPIRY_DATE"));

			// Expired alerts are removed from their record store here, so loading alerts also has
			// a write side effect.
			if (expiryTime < System.currentTimeMillis())
			{
				deleteAlert(alert);
			}
			else
			{
				result.addElement(alert);
			}
		}

		return result;
	}

	private static void deleteAlert(TypedVector alertEntry)
	{
		Hashtable alertProps = readAlertProps(alertEntry.getVector(3));
		String type = (String)alertProps.get("ALERT_TYPE");
		String recordName = (new StringBuffer()).append("alert_").append(type.toLowerCase()).toString();

		RecordStoreManager.deleteRecord(recordName, AppSettings.hashString(alertEntry.getString(1)));
	}

	/**
	 * Sorts in place, ascending by element 1 parsed as a long, and stops after a pass with no
	 * swaps. For example, 30,10,20 becomes 10,20,30 after the first pass, and the second pass ends
	 * the loop.
	 */
	private static TypedVector sortByTime(TypedVector allAlerts)
	{
		int timeIndex = 1;
		int numItems = allAlerts.size();

		for (int i = 0; i < numItems - 1; i++)
		{
			boolean isSorted = true;

			for (int j = 0; j < numItems - i - 1; j++)
			{
				TypedVector item1 = allAlerts.getVector(j);
				TypedVector item2 = allAlerts.getVector(j + 1);

				if (Long.parseLong(item1.getString(timeIndex)) > Long.parseLong(item2.getString(timeIndex)))
				{
					isSorted = false;
					allAlerts.setElementAt(item2, j);
					allAlerts.setElementAt(item1, j + 1);
				}
			}

			if (isSorted)
			{
				break;
			}
		}

		return allAlerts;
	}

	private static Hashtable readAlertProps(TypedVector tylvBytes)
	{
		TypedVector tylvFormat = TylvCodec.decode(tylvBytes.getBytes(1));

		return tylvFormat.getHashtable(1);
	}

	/**
	 * Each of the three screen keys must be present in params, because Hashtable.put throws
	 * NullPointerException on a null value.
	 */
	public static final TypedVector buildAlertEntry(Hashtable params, TypedVector content, int index)
	{
		TypedVector headerVector = TylvCodec.decode(content.getVector(3).getBytes(0));
		TypedVector bodyVector = TylvCodec.decode(content.getVector(3).getBytes(1));
		Hashtable bodyProps = bodyVector.getHashtable(1);
		bodyProps.put("ALERT_INDEX", new Integer(index));
		bodyProps.put(alertTitleKey, params.get(alertTitleKey));
		bodyProps.put(screenIdKey, params.get(screenIdKey));
		bodyProps.put(noAlertMessageKey, params.get(noAlertMessageKey));
		String requestId = headerVector.getString(0);
		// The resulting entry is laid out as [request id from the header, null, null, body
		// properties].
		TypedVector alertEntry = new TypedVector();
		alertEntry.addElement(requestId);
		alertEntry.addElement(null);
		alertEntry.addElement(null);
		alertEntry.addElement(bodyProps);

		return alertEntry;
	}
}
