/*
 * Keeps a persistent cache of ads in three in-memory index lists (type 1, type 2, and every other
 * type), while the full ad records live in the "ad" record store. Each index entry holds only an
 * ad id and a display-flag mask. Ads enter through storeAd, either directly or on a background
 * thread via saveAdAsync or processAd, and the newest one becomes the pending ad. getAdImage
 * serves the pending ad first if it matches; otherwise it rotates through the matching list using
 * a per-list cursor, and the lists and cursors are saved as the "ad_list" and "ad_index" records.
 * Each ad served adds a statistics entry to static queues, which spill into the "Ad_statistics"
 * record and are later encoded by serializePending. When RecordStoreManager.openStore("ad")
 * reports false, the constructor starts a background preload, and getAdImage waits for it before
 * touching the lists.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class AdCache
{
	/**
	 * Created eagerly, so the constructor's preload or index load runs when the class is first
	 * used.
	 */
	public static AdCache instance= new AdCache();

	/**
	 * Statistics entries for ads of every type except 2; static, so they are shared across the
	 * whole application.
	 */
	private static TypedVector statsQueue= new TypedVector();
	/**
	 * Statistics entries for type 2 ads; they reach statsQueue only through flushPendingStats or
	 * persistPendingStats.
	 */
	private static TypedVector tempStatsQueue= new TypedVector();
	public static String recordStoreName= "Ad_statistics";
	/**
	 * recordKey and recordId carry the same hash value, one as a long and one as an int, because
	 * saveRecordWithId takes both.
	 */
	public static long recordKey= recordStoreName.hashCode();
	public static final int recordId= recordStoreName.hashCode();
	/**
	 * Obtained when the class is initialised; persistPendingStats hands it back through
	 * attachStore.
	 */
	private static RecordStore statsStore= RecordStoreManager.detachStore(recordStoreName);

	public static int adLimitOne= 3;
	public static int adLimitTwo= 3;

	private TypedVector genericAds= new TypedVector();
	private TypedVector priorityAds= new TypedVector();
	private TypedVector bannerAds= new TypedVector();
	/**
	 * Rotation cursors, one per list. A value of -1 means nothing has been picked yet, so the
	 * first pick starts at entry 0.
	 */
	private int genericIndex= -1;
	private int priorityIndex= -1;
	private int bannerIndex= -1;
	/**
	 * The pending ad is the entry most recently added by storeAd. A pendingIndex of -1 means there
	 * is none.
	 */
	private int pendingType= -1;
	private int pendingFlags= -1;
	private int pendingIndex= -1;
	public TypedVector currentAd;
	/**
	 * Scratch cursor written by pickRotatingAd; pickAd copies it into the list's cursor only when
	 * a pick succeeds.
	 */
	public int lastIndex;
	/**
	 * Counts the list fallbacks made during one nextAdOfType search and is reset when the search
	 * ends.
	 */
	private int retryCount= 0;
	/**
	 * Non-null only while the preload task may still be running; releaseLoader clears it.
	 */
	private AsyncResult loader;

	/**
	 * Does exactly one of two things: starts the preload, which saves indexes itself, or reads the
	 * saved indexes.
	 */
	private AdCache()
	{
		if(!initLoader())
		{
			loadIndexes();
		}
	}

	/**
	 * Runs storeAd and then saveIndexes on a minimum-priority thread. Any exception or
	 * OutOfMemoryError ends the thread without a report, so that ad is not cached.
	 */
	public final void saveAdAsync(final TypedVector adInfo)
	{
		Thread thread= new Thread()
		{
			private final TypedVector ad;
			private final AdCache owner;

			{
				owner= AdCache.this;
				ad= adInfo;
			}

			public final void run()
			{
				try
				{
					owner.storeAd(ad);
					owner.saveIndexes();
				}
				catch (Exception e)
				{
				}
				catch (OutOfMemoryError e)
				{
				}
			}
		};
		thread.setPriority(1);
		thread.start();
	}

	/**
	 * Does not persist the lists; the caller must call saveIndexes afterwards, as the preload task
	 * does.
	 */
	public final void recordAd(TypedVector ad)
	{
		storeAd(ad);
	}

	/**
	 * Reads the ad's element 0 as its id, element 1 as its type and element 2 as its display
	 * flags.
	 */
	private synchronized void storeAd(TypedVector ad)
	{
		long adId= ad.getLong(0);
		short adType= ad.getShort(1);
		int flags= ad.getInt(2);
		int currentCount= genericAds.size() + priorityAds.size() + bannerAds.size();
		// Once the total reaches AppConfig.retryCount, one ad is evicted first. For example, with
		// a limit of 10 and 10 ads stored, the count stays at 10. Nothing is evicted if
		// nextAdOfType finds no ad.
		if(currentCount >= AppConfig.retryCount)
		{
			TypedVector oldestAd= nextAdOfType(adType);
			if(oldestAd != null)
			{
				removeAd(oldestAd);
			}
		}
		// The full record is keyed by its id. The index entry stores only the id and flags, in
		// that order, which is the layout findAdAt and indexOfAd read.
		RecordStoreManager.saveRecord("ad", ad.getLong(0), ad);
		TypedVector index= new TypedVector();
		index.addLong(adId);
		index.addInt(flags);
		if(adType == 1)
		{
			priorityAds.addElement(index);
			pendingIndex= priorityAds.size() - 1;
		}
		else if(adType == 2)
		{
			bannerAds.addElement(index);
			pendingIndex= bannerAds.size() - 1;
		}
		else
		{
			genericAds.addElement(index);
			pendingIndex= genericAds.size() - 1;
		}
		// Replaces any earlier pending ad, so only the latest stored ad can be served ahead of the
		// rotation.
		pendingType= adType;
		pendingFlags= flags;
	}

	/**
	 * Deletes the stored record before looking the ad up, so the record is gone even when the id
	 * is not in a list. Only types 1, 2 and 3 also update a list and its cursor.
	 */
	public final synchronized void removeAd(TypedVector adInfo)
	{
		short adType= adInfo.getShort(1);
		long adId= adInfo.getLong(0);
		RecordStoreManager.deleteRecord("ad", adId);
		if(adType == 1)
		{
			int position= indexOfAd(priorityAds, adId);
			if(position == -1)
			{
				return;
			}
			priorityAds.removeElementAt(position);
			// Shifts the cursor so the rotation resumes after the same ad. With cursor 3, removing
			// position 1 gives cursor 2, still on the same entry. Removing position 3 also gives
			// 2, so the next pick lands on the entry that moved into position 3.
			if(position <= priorityIndex)
			{
				priorityIndex--;
			}
			// The pending ad moves with the list too, and is dropped when it is the one removed.
			if((pendingType == 1) && (position <= pendingIndex))
			{
				pendingIndex= (position == pendingIndex) ? -1 : pendingIndex - 1;
			}
		}
		else if(adType == 2)
		{
			int position= indexOfAd(bannerAds, adId);
			if(position == -1)
			{
				return;
			}
			bannerAds.removeElementAt(position);
			if(position <= bannerIndex)
			{
				bannerIndex--;
			}
			if((pendingType == 2) && (position <= pendingIndex))
			{
				pendingIndex= (position == pendingIndex) ? -1 : pendingIndex - 1;
			}
		}
		else if(adType == 3)
		{
			int position= indexOfAd(genericAds, adId);
			if(position == -1)
			{
				return;
			}
			genericAds.removeElementAt(position);
			if(position <= genericIndex)
			{
				genericIndex--;
			}
			// The generic list's pending ad is marked by a pendingType other than 1 or 2. When
			// there is no pending ad, pendingIndex is -1 and this test fails.
			if((pendingType != 1) && (pendingType != 2) && (position <= pendingIndex))
			{
				pendingIndex= (position == pendingIndex) ? -1 : pendingIndex - 1;
			}
		}
	}

	/**
	 * Linear search that returns the first entry whose element 0 equals adId, or -1 if none does.
	 */
	private int indexOfAd(TypedVector vector, long adId)
	{
		for(int index= 0; index < vector.size(); index++)
		{
			TypedVector ad= vector.getVector(index);
			if(ad.getLong(0) == adId)
			{
				return index;
			}
		}
		return -1;
	}

	/**
	 * Returns null when no ad matches or when any step throws; the failure is swallowed.
	 */
	public final Image getAdImage(int adType, int displayPosition)
	{
		releaseLoader();
		// The lists, cursors and pending ad are read and changed under the lock the background save
		// takes. The wait above stays outside it, as the preload task takes the lock too.
		synchronized(this)
		{
		try
		{
			currentAd= null;
			// The pending ad is used only when its type equals adType and its flags share
			// a bit with displayPosition.
			if((pendingIndex != -1) && (pendingType == adType) && ((pendingFlags & displayPosition) != 0))
			{
				TypedVector indexEntry;
				if(adType == 1)
				{
					indexEntry= priorityAds.getVector(pendingIndex);
				}
				else if(adType == 2)
				{
					indexEntry= bannerAds.getVector(pendingIndex);
				}
				else
				{
					indexEntry= genericAds.getVector(pendingIndex);
				}
				currentAd= RecordStoreManager.getRecord("ad", indexEntry.getLong(0));
				pendingIndex= -1;
				pendingType= -1;
				pendingIndex= -1;
			}
			else
			{
				currentAd= pickAd(adType, displayPosition);
			}
			if(currentAd == null)
			{
				return null;
			}
			// Element 5 is a removal date, and a missing or zero date means the ad never expires.
			// An expired ad is removed and the indexes are saved, but it is still shown this one
			// time.
			Date removeAfter= currentAd.getDate(5);
			if((removeAfter != null) && (removeAfter.getTime() > 0L) &&
				(removeAfter.getTime() < System.currentTimeMillis()))
			{
				removeAd(currentAd);
				saveIndexes();
			}
			logEvent(currentAd.getLong(0), currentAd.getShort(1), displayPosition);
			// If element 6 equals 1, the image comes from AppConfig.loadImage using the string in
			// element 4. Otherwise it is decoded from the bytes in element 3.
			if(currentAd.getShort(6) == 1)
			{
				return AppConfig.loadImage(currentAd.getString(4));
			}
			byte[] adImageData= currentAd.getBytes(3);
			Image img= Image.createImage(adImageData, 0, adImageData.length);
			// Drops the byte array from currentAd once the Image is built.
			currentAd.setElementAt(null, 3);
			return img;
		}
		catch (Exception e)
		{
		}
		}
		return null;
	}

	/**
	 * Waits for the preload to finish and ignores any failure it had. It then drops the handle so
	 * later calls skip the wait.
	 */
	private void releaseLoader()
	{
		if(loader != null)
		{
			try
			{
				loader.await();
			}
			catch (Exception e)
			{
			}
			loader.reset();
			loader= null;
		}
	}

	public final void logEvent(long adId, short adType, int displayPosition)
	{
		logEventWithMessage(adId, adType, displayPosition, "-1");
	}

	/**
	 * Each entry pairs the ad id with "position:millis:message,". For example, position 4 at time
	 * 1000 with the default message gives "4:1000:-1,".
	 */
	public final void logEventWithMessage(long adId, short adType, int displayPosition, String eventMessage)
	{
		long timestamp= System.currentTimeMillis();
		StringBuffer buffer= new StringBuffer();
		buffer.append(displayPosition).append(":").append(timestamp).append(":").append(eventMessage).append(",");
		TypedVector statsEntry= new TypedVector();
		statsEntry.addLong(adId);
		statsEntry.addElement(buffer.toString());
		// Entries stay in memory until both queues together reach AppConfig.itemLimit; beyond that
		// they are appended to the stored record. Ad type 2 goes to the temporary queue.
		if((statsQueue.size() + tempStatsQueue.size()) < AppConfig.itemLimit)
		{
			if(adType == 2)
			{
				tempStatsQueue.addElement(statsEntry);
			}
			else
			{
				statsQueue.addElement(statsEntry);
			}
		}
		else
		{
			// Read-modify-write of the single spill record under recordId: stored entries are
			// loaded, one is appended, and the whole list is written back.
			TypedVector existingEvents= RecordStoreManager.getRecord(recordStoreName, recordId);
			if(existingEvents == null)
			{
				existingEvents= new TypedVector();
			}
			existingEvents.addElement(statsEntry);
			RecordStoreManager.saveRecordWithId(statsStore, recordKey, recordId, existingEvents);
		}
	}

	/**
	 * Returns the ad's element 7 as a vector, or null when the ad or that element is null.
	 */
	public final TypedVector getAdData(TypedVector ad)
	{
		if(ad == null)
		{
			return null;
		}
		if(ad.getVector(7) != null)
		{
			return ad.getVector(7);
		}
		return null;
	}

	/**
	 * Type 1 and type 2 use their own lists, and every other type uses the generic list. The
	 * cursor moves only on a hit, so a miss leaves the rotation where it was.
	 */
	private TypedVector pickAd(int adType, int displayPosition)
	{
		TypedVector adCandidate;
		if(adType == 1)
		{
			adCandidate= pickRotatingAd(priorityAds, priorityIndex, displayPosition);
			if(adCandidate != null)
			{
				priorityIndex= lastIndex;
			}
			return adCandidate;
		}
		if(adType == 2)
		{
			adCandidate= pickRotatingAd(bannerAds, bannerIndex, displayPosition);
			if(adCandidate != null)
			{
				bannerIndex= lastIndex;
			}
			return adCandidate;
		}
		adCandidate= pickRotatingAd(genericAds, genericIndex, displayPosition);
		if(adCandidate != null)
		{
			genericIndex= lastIndex;
		}
		return adCandidate;
	}

	/**
	 * Tries the list for the given type, then on a miss recurses through the cycle 1, 2, 3, 1. A
	 * type that is neither 1 nor 2 starts at the generic list. After three misses retryCount is 3,
	 * so the next frame skips the loop, resets the count and returns null. Each list is therefore
	 * tried at most once.
	 */
	private TypedVector nextAdOfType(int type)
	{
		TypedVector ad= null;
		while((ad == null) && (retryCount != 3))
		{
			if(type == 1)
			{
				ad= loadFirstAd(priorityAds);
				if(ad == null)
				{
					retryCount++;
					return nextAdOfType(2);
				}
			}
			else if(type == 2)
			{
				ad= loadFirstAd(bannerAds);
				if(ad == null)
				{
					retryCount++;
					return nextAdOfType(3);
				}
			}
			else
			{
				ad= loadFirstAd(genericAds);
				if(ad == null)
				{
					retryCount++;
					return nextAdOfType(1);
				}
			}
		}
		retryCount= 0;
		return ad;
	}

	/**
	 * Returns the stored record for the first entry whose id lies outside 100 to 200 inclusive, so
	 * ids in that range are never picked for eviction here.
	 */
	private TypedVector loadFirstAd(TypedVector adList)
	{
		TypedVector ad= null;
		for(int index= 0; index < adList.size(); index++)
		{
			long adId= adList.getVector(index).getLong(0);
			if((adId < 100L) || (adId > 200L))
			{
				ad= RecordStoreManager.getRecord("ad", adList.getVector(index).getLong(0));
				return ad;
			}
		}
		return ad;
	}

	// Walks the list round-robin from the entry after currentIndex until a matching ad is found or the list wraps.
	private TypedVector pickRotatingAd(TypedVector adList, int currentIndex, int displayPosition)
	{
		TypedVector ad= null;
		int startIndex= currentIndex;
		boolean iteratingFullList= false;
		if((adList == null) || (adList.size() == 0))
		{
			return null;
		}
		if(adList.size() == 1)
		{
			// The cursor pickAd commits is this list's, not one left by a pick on another list.
			lastIndex= 0;
			return findAdAt(adList, 0, displayPosition);
		}
		// The first step moves past the cursor, so with cursor -1 the search begins at entry 0.
		lastIndex= currentIndex;
		do
		{
			lastIndex++;
			if(lastIndex >= adList.size())
			{
				lastIndex= 0;
			}
			// Reaching the start position again marks a full lap, and the loop stops after
			// checking that entry.
			if(lastIndex == startIndex)
			{
				iteratingFullList= true;
			}
			// A start of -1 becomes 0 after the first step, so the lap ends back at entry 0. For
			// example, with 3 entries and cursor -1, entries 0, 1, 2 and then 0 again are checked.
			if(startIndex == -1)
			{
				startIndex++;
			}
			ad= findAdAt(adList, lastIndex, displayPosition);
			if(ad != null)
			{
				return ad;
			}
		} while(!iteratingFullList || (ad != null));
		return ad;
	}

	/**
	 * A list missing from the saved record is replaced by an empty one. If no cursor record
	 * exists, the cursors stay at -1.
	 */
	private void loadIndexes()
	{
		TypedVector indexes= RecordStoreManager.getRecord("ad_list", 1L);
		if(indexes != null)
		{
			genericAds= indexes.getVector(0);
			if(genericAds == null)
			{
				genericAds= new TypedVector();
			}
			priorityAds= indexes.getVector(1);
			if(priorityAds == null)
			{
				priorityAds= new TypedVector();
			}
			bannerAds= indexes.getVector(2);
			if(bannerAds == null)
			{
				bannerAds= new TypedVector();
			}
		}
		indexes= RecordStoreManager.getRecord("ad_index", 1L);
		if(indexes != null)
		{
			genericIndex= indexes.getInt(0);
			priorityIndex= indexes.getInt(1);
			bannerIndex= indexes.getInt(2);
		}
	}

	/**
	 * The element order (generic, priority, banner) must match the order loadIndexes reads back.
	 */
	public final synchronized void saveIndexes()
	{
		TypedVector indexes= new TypedVector();
		indexes.addElement(genericAds);
		indexes.addElement(priorityAds);
		indexes.addElement(bannerAds);
		RecordStoreManager.saveRecord("ad_list", 1L, indexes);
		indexes= new TypedVector();
		indexes.addInt(genericIndex);
		indexes.addInt(priorityIndex);
		indexes.addInt(bannerIndex);
		RecordStoreManager.saveRecord("ad_index", 1L, indexes);
	}

	/**
	 * Returns true only when it has started the preload, which tells the constructor to skip
	 * loadIndexes.
	 */
	private boolean initLoader()
	{
		if(RecordStoreManager.openStore("ad"))
		{
			return false;
		}
		loader= new AsyncResult();
		// The task saves the indexes after preloading, because recordAd does not.
		loader.execute(new Task()
		{
			private final AdCache owner;

			{
				owner= AdCache.this;
			}

			public final Object call()
				throws Exception
			{
				owner.loadPreloadedAds();
				owner.saveIndexes();
				return null;
			}
		});
		return true;
	}

	/**
	 * Moves any spilled entries into statsQueue and clears the stored record. It then puts Boolean
	 * true at the front, wraps the queue in a one-element vector and encodes it. If the store is
	 * not open, only in-memory entries are used. Returns null when there is nothing to send.
	 */
	public final byte[] serializePending()
	{
		try
		{
			if(statsStore.getNumRecords() != 0)
			{
				TypedVector nextBatch= RecordStoreManager.getRecord(recordStoreName, recordId);
				for(int index= 0; index < nextBatch.size(); index++)
				{
					statsQueue.addElement(nextBatch.getObject(index));
				}
				RecordStoreManager.clearStore(statsStore, recordId);
			}
		}
		catch (RecordStoreNotOpenException e)
		{
		}
		if(statsQueue.size() == 0)
		{
			return null;
		}
		statsQueue.insertElementAt(new Boolean(true), 0);
		TypedVector payload= new TypedVector();
		payload.addElement(statsQueue);
		return TylvCodec.encode(payload);
	}

	/**
	 * Action 1 stores the ad, action 3 removes it, and action 2 replaces it by removing it and
	 * then storing it again in the background. Any other action, or a null ad, does nothing.
	 */
	public final void processAd(TypedVector ad, int actionType)
	{
		if(ad != null)
		{
			if(actionType == 1)
			{
				saveAdAsync(ad);
			}
			else if(actionType == 3)
			{
				removeAd(ad);
			}
			else if(actionType == 2)
			{
				removeAd(ad);
				saveAdAsync(ad);
			}
		}
	}

	/**
	 * A missing resource leaves the cache unchanged. A decode error stops the load, but ads
	 * already recorded are kept.
	 */
	public final void loadPreloadedAds()
	{
		TypedVector decodedList= null;
		byte[] data= null;
		try
		{
			data= AppConfig.loadResource("/preloaded.ads");
		}
		catch (AppException e)
		{
		}
		if(data != null)
		{
			try
			{
				TypedVector payload= TylvCodec.decode(data);
				decodedList= payload.getVector(0);
				int count;
				for(count= 0; count < decodedList.size(); count++)
				{
					TypedVector ad= decodedList.getVector(count);
					recordAd(ad);
				}
				// Sets AppConfig.currentIndex to the space left after preloading: a limit of 10
				// with 4 ads loaded gives 6.
				AppConfig.currentIndex= AppConfig.retryCount - count;
			}
			catch (AppException ex)
			{
			}
		}
	}

	public final TypedVector findAdAt(TypedVector list, int index, int displayPosition)
	{
		TypedVector indexedAd= list.getVector(index);
		int flags= indexedAd.getInt(1);
		// Flags are a bit mask: flags 5 matches displayPosition 4 but not displayPosition 2.
		if((flags & displayPosition) != 0)
		{
			return RecordStoreManager.getRecord("ad", indexedAd.getLong(0));
		}
		return null;
	}

	/**
	 * Discards statsQueue and refills it with the type 2 entries, then empties the temporary
	 * queue.
	 */
	public static final void flushPendingStats()
	{
		statsQueue.removeAllElements();
		for(int index= 0; index < tempStatsQueue.size(); index++)
		{
			statsQueue.addElement(tempStatsQueue.getObject(index));
		}
		tempStatsQueue.removeAllElements();
	}

	/**
	 * Combines the in-memory queues with the spilled entries, writes all of statsQueue over the
	 * spill record, and then returns the store through attachStore.
	 */
	public static final void persistPendingStats()
	{
		if(tempStatsQueue.size() != 0)
		{
			for(int index= 0; index < tempStatsQueue.size(); index++)
			{
				statsQueue.addElement(tempStatsQueue.getObject(index));
			}
		}
		TypedVector existingEvents= RecordStoreManager.getRecord(recordStoreName, recordId);
		if(existingEvents != null)
		{
			for(int index= 0; index < existingEvents.size(); index++)
			{
				statsQueue.addElement(existingEvents.getObject(index));
			}
		}
		RecordStoreManager.saveRecordWithId(statsStore, recordKey, recordId, statsQueue);
		RecordStoreManager.attachStore(statsStore);
	}
}
