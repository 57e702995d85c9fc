/*
 * Loads, edits and stores content records, each a four-element vector of tag, name, a type or data
 * slot and an item list. loadContent looks a record up in the record store by the hash of its
 * name, falls back to a bundled resource decoded with TylvCodec, or builds an empty type-1 record,
 * then decodes any item still held as bytes. processOrphans, replaceOrphan and removeContentEntry
 * load a record this way and edit the entries of its first item's list. They match entries by the
 * "Identity" key in each entry's table at index 3, then write the record back or delete it.
 */
package unnamed;

import java.util.Hashtable;

public final class ContentHelper 
{
	/**
	 * Each of the three application properties must be defined, since its value is trimmed before
	 * it is stored in ServiceActionHandler2's static fields.
	 */
	public static final void loadContentInfo()
	{
		ServiceActionHandler2.existingServicesType = AppMidlet.instance.getAppProperty("dsdcontenttype").trim();
		System.out.println(AppMidlet.instance.getAppProperty("dsdcontenttype").trim());
		ServiceActionHandler2.existingServicesId = AppMidlet.instance.getAppProperty("dsdcontentid").trim();
		ServiceActionHandler2.existingServicesCount = AppMidlet.instance.getAppProperty("dsdcontentindex").trim();
	}
	

	public static final TypedVector newContentWithData(String tag,String name,byte[] data,Hashtable info)
	{
		TypedVector ret;
		
		ret = new TypedVector();
		ret.addElement(tag);
		ret.addElement(name);
		ret.addElement(data);
		ret.addElement(info);
		
		return ret;
	}	

	
	/**
	 * Items sit at index 2, the slot replaceOrphan and removeContentEntry read each entry list
	 * from.
	 */
	public static final TypedVector newContentWithItems(String tag,String name,TypedVector items)
	{
		TypedVector ret;
		
		ret = new TypedVector();
		ret.addElement(tag);
		ret.addElement(name);
		ret.addElement(items);
		ret.addElement(null);
		
		return ret;
	}
	
	/**
	 * Index 2 holds the int type and index 3 the items, the layout loadContent reads its items
	 * from.
	 */
	public static final TypedVector newContentWithType(String tag,String name,int type,TypedVector items)
	{
		TypedVector ret;
		
		ret = new TypedVector();
		ret.addElement(tag);
		ret.addElement(name);
		ret.addInt(type);
		ret.addElement(items);
		
		return ret;
	}
	
	
	public static final TypedVector loadContent(String tag,String name)
	{		
		TypedVector ret;
		byte[] data;
		TypedVector con;
		
		ret = RecordStoreManager.getRecord(tag,AppSettings.hashString(name));
		
		if (ret == null)
		{			
			data = null;
			try
			{
				// A missing or unreadable resource ends in the ignored ServiceException, leaving
				// data null so an empty record is built.
				data = AppSettings.readResource("/" + tag + "_" + name + ".cnt");
			}
			catch (ServiceException e)
			{				
			}
			
			if (data != null)
			{
				try
				{
					con = TylvCodec.decode(data);
					
					ret = con;
					
					AppSettings.storeRecord(ret);
				}
				catch (ServiceException e)
				{
					throw e.addDetail("Error in getting content of " + tag + ":" + name + " from jar");
				}
			}
			else
			{
				// An empty type-1 record with no items; it is returned but not stored.
				ret = new TypedVector();
				ret.addElement(tag);
				ret.addElement(name);
				ret.addInt(1);
				ret.addElement(new TypedVector());
			}
		}
		
		// return un-encoded elements
		
		TypedVector items;
		TypedVector items2;
		Object o;
		
		// Items may be kept as encoded byte arrays; each is decoded here, and a new list replaces
		// index 3 so callers see only vectors.
		items = ret.getVector(3);
		items2 = new TypedVector();
		for (int p = 0;p < items.size();p++)
		{
			o = items.elementAt(p);
			
			if (o instanceof byte[])
			{
				items2.addElement(TylvCodec.decode((byte[])o));
			}
			else
			{
				items2.addElement(items.elementAt(p));
			}
		}
		
		ret.setElementAt(items2,3);
		
		return ret;
	}

	

	public static final void processOrphans(TypedVector items)
	{
		TypedVector orphan;
		String s;
		String ORPHAN;
		
		ORPHAN = "Orphan";
		s = null;
				
		for (int i = 0;i < items.size();i++)
		{
			orphan = items.getVector(i);
			
			s = orphan.getString(0);
		
			// Matching is case-insensitive, and everything through the first "orphan" in the tag
			// is cut away. For example, tag "xOrphanNews" becomes "News", and the entry is merged
			// into that record. Entries without the marker are stored as they are.
			if (s.toLowerCase().indexOf(ORPHAN.toLowerCase()) != -1)
			{
				s = s.substring(s.toLowerCase().indexOf(ORPHAN.toLowerCase()) + ORPHAN.length());
				orphan.setElementAt(s,0);
				
				ContentHelper.replaceOrphan(orphan);
			}	
			else
			{
				AppSettings.storeRecord(orphan);
			}
		}
	}
	
	
	public static final void replaceOrphan(TypedVector orphan)
	{
		Hashtable ht;
		String tag;
		String name;
		TypedVector container;
		TypedVector con;
		TypedVector items;
		TypedVector substitution;
		
		container = null;			
		tag = orphan.elementAt(0).toString();
		name = orphan.elementAt(1).toString();
			
		// The orphan's first item may still be encoded; the substitute entry is the first element
		// of that item's list at index 2.
		if (orphan.getVector(3).elementAt(0) instanceof byte[]) container = TylvCodec.decode(orphan.getVector(3).getBytes(0));
		else container = orphan.getVector(3).getVector(0);
						
		substitution = container.getVector(2).getVector(0);
		
		con = loadContent(tag,name);
		
		items = con.getVector(3);
		
		TypedVector ci = null;
		
		// A record whose first item or its list is missing or of another type throws here, and a
		// fresh empty container item then takes its place.
		try
		{
			ci = items.getVector(0).getVector(2);
		}
		catch (Exception e)
		{
			ci = null;
		}
		
		if (ci == null)
		{
			TypedVector container2 = ContentHelper.newContentWithItems(null,"",new TypedVector());
			items = new TypedVector();
			items.addElement(container2);
			ci = items.getVector(0).getVector(2);
		}
			
		TypedVector item;
		
		int i = 0;
		
		// The first entry with the same Identity is replaced and the loop breaks; if none matches,
		// i ends equal to the size and the substitute is appended.
		for (i = 0;i < ci.size();i++)
		{
			item = ci.getVector(i);

			ht = item.getHashtable(3);
			
			if ((ht.get("Identity")).equals(substitution.getHashtable(3).get("Identity")))	
			{
				ci.setElementAt(substitution,i);
				break;
			}
		}
		
		if (i == ci.size()) ci.addElement(substitution);
		
		// The record is rebuilt as type 1 around the edited item list and stored.
		con = ContentHelper.newContentWithType(tag,name,1,items);
		
		AppSettings.storeRecord(con);
	}
	
	
	public static final int removeContentEntry(String identity,String tag,String name)
	{
		TypedVector con;		
		TypedVector items;
		String id;
		TypedVector ci = null;
		
		con = ContentHelper.loadContent(tag,name);

		items = con.getVector(3);
		ci = items.getVector(0).getVector(2);

		// Only the first entry with a matching Identity is removed, after an attempt to delete the
		// record keyed by the hash of its Content Id; failures of that delete are ignored.
		for (int i = 0;i < ci.size();i++)
		{
			id = (String)ci.getVector(i).getHashtable(3).get("Identity");
			
			if (id.equals(identity))
			{			
				try
				{
					RecordStoreManager.deleteRecord(tag,AppSettings.hashString((String)ci.getVector(i).getHashtable(3).get("Content Id")));
				}
				catch (Exception e)
				{				
				}
				
				ci.removeElementAt(i);
				break;
			}
		}
		
		// With no entries left the whole record is deleted and 0 returned; otherwise the shortened
		// record is stored and the remaining count returned.
		if (ci.size() == 0)
		{
			RecordStoreManager.deleteRecord(tag,AppSettings.hashString(name));
			return 0;
		}
		else
		{						
			con = ContentHelper.newContentWithType(tag,name,1,items);		
			AppSettings.storeRecord(con);			
			return ci.size();			
		}		
	}
	
	
	public static final void copyItems(TypedVector src,TypedVector dst)
	{
		for (int i = 0;i < src.size();i++) dst.addElement(src.getObject(i));
	}	
	
	
	/**
	 * Returns the index of the first entry whose table at index 3 has the given detachedItemPk, or
	 * -1. Every entry checked must carry that key.
	 */
	public static final int indexOfDetachedItem(TypedVector src,String key)
	{
		Hashtable ht;
		
		for (int i = 0;i < src.size();i++)
		{
			ht = src.getVector(i).getHashtable(3);
			if (ht.get("detachedItemPk").equals(key)) return i;			
		}
		
		return -1;
	}
}
