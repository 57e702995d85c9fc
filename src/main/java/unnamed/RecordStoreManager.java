/*
 * Stores TylvCodec-encoded vectors in MIDP record stores, each record prefixed by two longs: a rid
 * used as a bit mask and a uid used as a key. Every public operation opens the store named by db,
 * or uses a RecordStore passed in, and works through the shared static store field. It then closes
 * the store in finally, so calls must not interleave, which the class-level synchronization
 * ensures. Lookups go through the single filter instance, whose matches method compares the two
 * longs with filterOwner and filterMask, set just before each enumeration. detachStore keeps a
 * store open across calls until attachStore returns it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordStoreManager  implements RecordFilter
{	
	// the singleton filter
	
	private static RecordStoreManager filter;
	private static long filterMask;
	private static long filterOwner;
	
	// the optionally owned store to apply the filter from
	
	private static RecordStore store;
	/**
	 * False while a caller-supplied RecordStore is in use, so closeStore leaves it open;
	 * closeStore resets it to true.
	 */
	private static boolean ownsStore;
	/**
	 * The stores handed out by detachStore and not yet given back: closeStore leaves them open, as
	 * MicroEmulator's record store closes on the first close whatever the number of opens, and
	 * openStoreFor hands them out again for their names.
	 */
	private static java.util.Vector heldStores = new java.util.Vector();
	
	
	static 
	{
		filter = new RecordStoreManager();		
		ownsStore = true;
	}
	
	
	/**
	 * Returns the payload of the first record with the uid, or null; finally closes the store even
	 * on the early return.
	 */
	public static final synchronized TypedVector getRecord(Object db,long uid)
	{
		Segment segment;
		
		try
		{
			openStoreFor(db);
			
			segment = findRecord(uid);
			
			if (segment == null) return null;
			
			return segment.payload;		
		}
		finally
		{			
			closeStore();
		}
	}

	
	public static final synchronized boolean deleteRecord(Object db,long uid)
	{
		int id;

		try
		{
			openStoreFor(db);
			
			// Only the first record with that uid is deleted.
			id = findRecordId(uid);
			
			if (id == -1) return false;
			
			store.deleteRecord(id);			
		}
		catch (Exception e)
		{
			throw new ServiceException(181,"Could not delete data. Please try again later.",1);
		}
		finally
		{
			closeStore();			
		}
		
		return true;
	}

	
	public static final synchronized boolean deleteRecords(Object db,TypedVector uids)
	{
		int id;		
		long uid;
		Enumeration enumeration;
		
		try
		{
			openStoreFor(db);
			
			enumeration = uids.elements();
			
			while (enumeration.hasMoreElements())
			{
				uid = ((Long)enumeration.nextElement()).longValue();
				
				id = findRecordId(uid);
				
				// Uids without a record are skipped; any store error stops the rest and becomes
				// error 181.
				if (id == -1) continue;
			
				store.deleteRecord(id);			
			}
		}
		catch (Exception e)
		{
			throw new ServiceException(181,"Could not delete data. Please try again later.",1);
		}
		finally
		{
			closeStore();			
		}
		
		return false;
	}
	
	
	public static final synchronized void deleteStores(String[] names)
	{
		for (int i = 0;i < names.length;i++)
		{
			try
			{
				RecordStoreManager.deleteStore(names[i]);
			}
			catch (Exception e)
			{				
			}			
		}		
	}

	
	public static final synchronized void deleteStore(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e)
		{
			throw new ServiceException(181,"Could not delete data. Please try again later.",1);
		}
	}


	/**
	 * Passing rid 0 keeps each existing record's rid, and new records get rid 0.
	 */
	public static final synchronized void saveRecordsWithIds(Object db,TypedVector uids,TypedVector models)
	{
		saveRecordsWithKeys(db,uids,0,models);
	}
	
	
	public static final synchronized void saveRecordWithId(Object db,long uid,long rid,TypedVector model)
	{
		Segment segment;
		
		try
		{
			openStoreFor(db);
			
			segment = findRecord(uid);
			
			// Updates the record when one with the uid exists, otherwise adds one.
			if (segment != null) updateRecord(rid,model,segment);
			else addRecord(uid,rid,model);
		}
		finally
		{
			closeStore();
		}
	}

	
	public static final synchronized void saveRecordsWithKeys(Object db,TypedVector uids,long rid,TypedVector models)
	{
		Segment segment;
		
		try
		{
			openStoreFor(db);
			
			Enumeration uidElements = uids.elements();
			Enumeration modelElements = models.elements();
			
			long uid;
			TypedVector model;
			
			while (uidElements.hasMoreElements())
			{
				uid = ((Long)uidElements.nextElement()).longValue();
				// uids and models are paired in order, so models needs at least as many elements
				// as uids.
				model = (TypedVector)(modelElements.nextElement());
								
				segment = findRecord(uid);
				
				if (segment != null) updateRecord(rid,model,segment);
				else addRecord(uid,rid,model);
			}
		}
		finally
		{
			closeStore();
		}
	}
	
	
	private static void updateRecord(long rid,TypedVector model,Segment segment)
	{
		int id;
		byte[] record;
		
		try
		{
			// A rid of 0 keeps the record's rid. The lookup uses segment.end, the uid, and if no
			// record is found nothing is written.
			if (rid != 0) segment.start = rid;
			
			segment.payload = model;
			
			id = findRecordId(segment.end);
			
			if (id == -1) return;
			
			record = serializeRecord(segment);
			
			store.setRecord(id,record,0,record.length);
		}
		catch (RecordStoreFullException e)
		{
			throw new ServiceException(180,"Device storage is full. Please delete some data and try again.",1);
		}
		catch (Exception e)
		{
			throw new ServiceException(181,"Could not update data. Please try again later.",1);
		}				
	}
	
	
	public static final synchronized void saveRecord(Object db,long uid,TypedVector model)
	{
		saveRecordWithId(db,uid,0,model);
	}
	
	
	public static final synchronized void insertRecordWithId(Object db,long uid,long rid,TypedVector model)
	{
		try
		{
			openStoreFor(db);
			
			addRecord(uid,rid,model);
		}
		finally
		{
			closeStore();			
		}
	}

	
	private static synchronized void addRecord(long uid,long rid,TypedVector model)
	{
		byte[] record;
		
		try
		{
			// An empty model is not written at all.
			if (model.size() == 0) return;
			
			record = serializeRecord(new Segment(rid,uid,model));
			
			store.addRecord(record,0,record.length);
		}
		catch (RecordStoreFullException e)
		{
			throw new ServiceException(180,"Device storage is full. Please delete some data and try again.",1);
		}
		catch (Exception e)
		{
			throw new ServiceException(181,"Could not update data. Please try again later.",1);
		}		
	}
		
	
	public static final synchronized void insertRecord(Object db,long uid,TypedVector model)
	{
		insertRecordWithId(db,uid,0,model);
	}
	
	
	public static final synchronized TypedVector getRecords(Object db,long id)
	{
		TypedVector ret;
		TypedVector records;
		
		try
		{		
			ret = new TypedVector();
			
			openStoreFor(db);
			
			// Owner 0 switches off the uid test, so id acts as the rid mask; an id of 0 or less
			// returns every record.
			records = filter.loadRecords(0,id);
			
			for (int i = 0;i < records.size();i++)
			{
				ret.addElement(((Segment)records.getObject(i)).payload);
			}
		}
		finally
		{
			closeStore();
		}
		
		return ret;
	}
	
	
	public static final synchronized void clearStore(Object db,long id)
	{
		RecordEnumeration enumeration;
		
		try
		{
			openStoreFor(db);
			
			// Deletes every record whose rid has all bits of id set; an id of 0 or less clears the
			// store.
			if (store.getNumRecords() == 0) return;
			
			filterMask = id;
			filterOwner = 0;
			
			enumeration = store.enumerateRecords(filter,null,false);
			
			while (enumeration.hasNextElement())
			{
				store.deleteRecord(enumeration.nextRecordId());
			}
		}
		catch (Exception e)
		{
			throw new ServiceException(181,"Could not delete data. Please try again later.",1);
		}
		finally
		{
			closeStore();
		}
	}
	

	/**
	 * Reports whether a store of that name exists by opening it without create; finally closes it
	 * again.
	 */
	public static final synchronized boolean openStore(String name)
	{		
		try
		{			
			store = RecordStore.openRecordStore(name,false);
			return true;			
		}
		catch (Exception e)
		{			
			return false;
		}
		finally
		{
			closeStore();
		}
	}

	
	/**
	 * Creates the store if it is absent and closes it at once.
	 */
	public static final synchronized void createStore(String name)
	{
		try
		{			
			store = RecordStore.openRecordStore(name,true);		
		}
		catch (RecordStoreFullException e)
		{
			throw new ServiceException(180,"Device storage is full. Please delete some data and try again.",1);
		}
		catch (Exception e)
		{
			throw new ServiceException(181,"Error in creating Record Store",1);
		}
		finally
		{
			closeStore();
		}
	}
	
	
	/**
	 * Opens directly, without create, so a missing store counts as 0 and is not created.
	 */
	public static final synchronized int countRecords(Object db)
	{
		try
		{
			store = RecordStore.openRecordStore((String)db,false);
			
			return store.getNumRecords();
		}
		catch (Exception e)
		{			
			return 0;
		}
		finally
		{
			closeStore();
		}
	}
	
	
	public synchronized boolean matches(byte[] block)
	{
		long rid;
		long uid;
		
		rid = 0;
		uid = 0;
		
		try
		{
			// Records shorter than two longs fail to read and never match.
			DataInputStream in = TylvCodec.openStream(block);
			
			rid = in.readLong();
			uid = in.readLong();
		}
		catch (Exception e)
		{
			return false;
		}

		// With an owner above 0 only an equal uid matches. Otherwise a mask of 0 or less matches
		// every record, and a positive mask needs all its bits in the rid. Example: mask 6 matches
		// rid 7 (7 & 6 = 6) but not rid 5 (5 & 6 = 4).
		if (filterOwner > 0)
		{
			if (uid == filterOwner) return true;
		}
		else
		{
			if (filterMask <= 0) return true;			
			if ((rid & filterMask) == filterMask) return true;
		}
		
		return false;
	}
	

	private static synchronized Segment findRecord(long uid)
	{
		TypedVector ret;
		
		// Searches with the uid as owner and mask 0, and uses only the first match.
		ret = filter.loadRecords(uid,0);
		
		if ((ret == null) || (ret.size() == 0)) return null;
		
		return (Segment)ret.getObject(0);
	}

	
	private synchronized TypedVector loadRecords(long uid,long id)
	{
		byte[] next;
		TypedVector ret;
		RecordEnumeration enumeration;
		
		ret = new TypedVector();
		
		try
		{
			// Both filter fields are set before enumerating, since matches reads them for every
			// record.
			filterMask = id;
			filterOwner = uid;
						
			if (store.getNumRecords() == 0) return ret;
				
			enumeration = store.enumerateRecords(filter,null,false);
	
			while (enumeration.hasNextElement())
			{
				next = enumeration.nextRecord();			
				ret.addElement(deserializeRecord(next));
			}			
					
			return ret;
		}
		catch (Exception e)
		{			
			// Any failure ends the scan and returns the records read so far.
			return ret;
		}					
	}
	

	private static void openStoreFor(Object db)
	{
		try
		{			
			// A string names a store: a held store of that name is reused, otherwise it is opened
			// and created if missing. Any other object must be a caller-owned RecordStore, which
			// closeStore then leaves open.
			if (db instanceof String)
			{
				store = heldStore((String)db);
				if (store == null) store = RecordStore.openRecordStore((String)db,true);				
			}
			else
			{
				store = (RecordStore)db;
				ownsStore = false;
			}
		}
		catch (Exception e)
		{
			throw new ServiceException(181,"Could not open Record Store.",1);			
		}
	}
	
	
	/**
	 * The held store of that name, or null: MicroEmulator's file record stores give a new object
	 * on every open, which would not see what is written through the held one, nor it through them.
	 */
	private static RecordStore heldStore(String name) throws Exception
	{
		for (int i = 0;i < heldStores.size();i++)
		{
			if (((RecordStore)heldStores.elementAt(i)).getName().equals(name)) return (RecordStore)heldStores.elementAt(i);
		}
		
		return null;
	}
	
	
	public static final synchronized RecordStore detachStore(String name)
	{
		openStoreFor(name);
		// Clearing the field and listing the store as held makes later closeStore calls leave it
		// open until attachStore.
		RecordStore ret = store;
		store = null;
		heldStores.addElement(ret);
		return ret;
	}

	
	private static void closeStore()
	{
		// Held and caller-owned stores stay open; the shared field is cleared either way.
		if ((store != null) && (ownsStore == true) && !heldStores.contains(store))
		{			
			try
			{
				store.closeRecordStore();			
			}
			catch (Exception e)
			{				
			}
		}
		
		store = null;
		ownsStore = true;
	}

	
	public static final synchronized void attachStore(RecordStore detached)
	{
		// Removing it from the held list first lets the following closeStore close it.
		heldStores.removeElement(detached);
		store = detached;
		closeStore();
	}
	
	
	private static synchronized int findRecordId(long uid) throws Exception
	{
		int ret;
		RecordEnumeration enumeration;

		ret = -1;
		// Only the owner is set; filterMask keeps its last value, which matches consults only when
		// uid is 0 or less.
		filterOwner = uid;
				
		if (store.getNumRecords() == 0) return ret;
				
		enumeration = store.enumerateRecords(filter,null,false);

		if (enumeration.hasNextElement()) ret = enumeration.nextRecordId();
				
		return ret;
	}
	
	
	private static synchronized byte[] serializeRecord(Segment segment) throws Exception
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		try
		{
			DataOutputStream out = new DataOutputStream(buffer);
			
			// Writes an 8-byte rid, then an 8-byte uid, then the encoded payload; matches and
			// deserializeRecord read them back in that order.
			out.writeLong(segment.start);
			out.writeLong(segment.end);
			out.write(TylvCodec.encode(segment.payload));
		
			return buffer.toByteArray();
		}
		
		finally
		{
			buffer.close();
		}
	}
	
	
	private synchronized Segment deserializeRecord(byte[] record) throws Exception
	{
		long start;
		long end;
				
		DataInputStream in = TylvCodec.openStream(record);
		
		try
		{
			start = in.readLong();		
			end = in.readLong();
			
			return new Segment(start,end,TylvCodec.decodeFrom(in));
		}
		
		finally
		{
			in.close();
		}
	}	
	
};
