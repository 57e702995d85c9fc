/*
 * Holds the application's global settings as static fields, together with static helpers for
 * records, resources, text and dates. MIDlet properties are read through getProperty. loadSettings
 * and loadAppProperties fill the fields from them, and applyConfigOverrides then writes fixed
 * tuning values into this class and several others. Content records are TypedVectors whose element
 * 3 is the data set, stored under hashString of an id; when no stored record exists, a bundled
 * ".cnt" resource is read instead. Stores written with update type 0 are remembered in storeNames
 * so that releaseStores can clear their records later.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class AppSettings {

	/**
	 * Store type passed when saving records of update type 0, and passed again to clearStore in
	 * releaseStores, so only those records are cleared.
	 */
	private final static int transientKey = Math.abs("transient".hashCode());
	
	public static String defaultCommsScheme = "HTTP";
	public static boolean gprsFlag = false;
    public static String startupId = "startup";
    public static int retryCount = 5;
    public static int batchSize = 50;
	public static int counter = 0;
	public static int timeoutSeconds = 7;
	public static long userId = 0;
	public static String deviceSoftwareClass = "";
	public static int maxPercent = 100;
	public static int percentWidth = 0;
	public static boolean navigationEnabled = true;
	public static boolean locked = false;
	public static boolean idle = true;    
	public static boolean forceOffline = false;

	public static String baseUrl = "www.appvendor.example/tp/tpdevice/appvendor/";
    public static String downloadUrl = "http://192.168.1.174:8080/dl";
    public static String secureFlagText = "false";
    public static boolean secureMode = false;
    public static String applicationId = "";
	public static String gprsApn=null;
	public static String deviceProfile="";
	public static String userAgent = "";	// Filled from loadProfile method.
	public static int platformVersion;
    public static String middletVersion="";
    public static String versionString;
	/**
	 * Names of the stores that received update-type-0 records, without duplicates; releaseStores
	 * clears these stores, empties the list and then sets the field to null.
	 */
	private static TypedVector storeNames = new TypedVector();
	/**
	 * Key looked up in the hashtable at index 3 of each list item to get the string that
	 * sortRecords compares.
	 */
	private static final Object sortKey = "SortKey";
	public static String deviceModel = "";      // Filled from loadSettings.
	/**
	 * While its running flag is set, invalidateCache may block on it before content is read.
	 */
	private static AsyncResult asyncResult = new AsyncResult();
	/**
	 * Maps a content id to its content type; invalidateCache waits only when this mapping matches
	 * the requested type.
	 */
	public static Hashtable contentIdMap = new Hashtable();
	public static int retryLimit = 5;
	public static String catalogPrefix = "cat";
	public static String currencyCode = "INR";
    public static byte screenMode   = 4;
    public static byte loadMode     = 1;
	/**
	 * Index, inside a slot data set, of the list that holds that slot's child items.
	 */
	public static int childrenSlot = 2;
	public static WscPublicKey publicKey;
	public static String keyId;

	// Application config
	public static final void loadSettings() {
        // Only the exact text "true" turns secure mode on, so "TRUE" or an absent value leaves it
        // off.
        if (secureFlagText.equals("true")) {
            secureMode = true;
        } else {
            secureMode = false;
        }
        // The profile and the public key are loaded before the model and the home screen values
        // are read.
        loadProfile();
        loadPublicKey();
        deviceModel = getProperty("DeviceModel");
        // getAppProperty returns null for an undefined property, so trim throws; the catch then
        // skips that assignment and every later one in this block.
        try {         
            ServiceActionHandler2.existingServicesType = getProperty("homescreencontenttype").trim();
            ServiceActionHandler2.existingServicesId   = getProperty("homescreencontentid").trim(); 
            ServiceActionHandler2.existingServicesCount = getProperty("dsdcontentindex").trim();
        }catch(Exception e){
            // Do nothing
        }
    }

    
    public static final String getProperty(String propertyName) {
        return AppMidlet.instance.getAppProperty(propertyName);
    }

	public static final void loadAppProperties() {
        String userid_Str;
        // userId changes only when the property is present; a malformed number throws
        // NumberFormatException, and nothing here catches it.
        if((userid_Str=getProperty("userId"))!=null){
            userId = Long.parseLong(userid_Str);
        }
		applicationId = getProperty("ApplicationId");
		middletVersion=getProperty("MIDlet-Version").trim();
		deviceSoftwareClass    = getProperty("DeviceSoftwareClass");
	    // Platform-Version must be present and numeric. For example, version 3 and MIDlet-Version
	    // "1.2" give versionString "3-1.2".
	    platformVersion = Integer.parseInt(getProperty("Platform-Version"));
		versionString = platformVersion+"-"+middletVersion;
		// The returned value is not kept.
		getProperty("smsDSCConstant");
	}
	
    /*
     * Load the public key from the resource bundle and record store. If 
     * one hasn't been downloaded yet, load the key from the resources.
     */
    private static void loadPublicKey() {
        // When openStore reports no stored key, the bundled key is read and saved, so the next
        // start takes the else branch instead.
        if (!RecordStoreManager.openStore("public_key_profile_store")) {
            try {
                byte[] modBytes = readResource("/rsapublickey.mod");
                byte[] expBytes = readResource("/rsapublickey.exp");
                publicKey = new WscPublicKey(modBytes, expBytes);
                InputStream is = new ByteArrayInputStream(readResource("/keyid.dat"));
                DataInputStream dis = new DataInputStream(is);
                // readUTF expects a two-byte length followed by modified UTF-8; a short or
                // malformed file raises IOException, which is wrapped below.
                keyId = dis.readUTF();
                storePublicKey(modBytes, expBytes, keyId);
            } catch (IOException ex) {
                throw new ServiceException(301L, ex.getMessage(), 1);
            }
        } else {
            // Reads the layout written by storePublicKey and applyKeyResponse under a fixed record
            // id: key id at 0, modulus at 1, exponent at 2.
            TypedVector record = RecordStoreManager.getRecord("public_key_profile_store", 1000L);
            byte[] modBytes = record.getBytes(1);
            byte[] expBytes = record.getBytes(2);
            keyId = record.getString(0);
            publicKey = new WscPublicKey(modBytes, expBytes);
        }
    }
    
    /*
     * Store the public key.
     */
    private static void storePublicKey(byte[] mod, byte[] exp, String str) {
        // Element order must match what loadPublicKey reads: key id, then modulus, then exponent.
        TypedVector record = new TypedVector();
        record.addElement(str);     
        record.addElement(mod);
        record.addElement(exp);
        RecordStoreManager.saveRecord("public_key_profile_store", 1000L, record);
    }
	
    /*
     * The key response data list holds the key id at 0 and the encrypted key data at 1.
     */
    public static final void applyKeyResponse(TypedVector data, byte[] clientKey) {
        // A null response is ignored, and the current key stays in use.
        if (data != null) {
            byte[] encryptedBytes = data.getBytes(1);
            // The clear bytes decode to a list with the modulus at 0 and the exponent at 1.
            byte[] clearBytes = CryptoUtils.decrypt(encryptedBytes, clientKey);
            TypedVector keyBits = TylvCodec.decode(clearBytes); 
            byte[] mod = keyBits.getBytes(0);
            byte[] exp = keyBits.getBytes(1);
            publicKey = new WscPublicKey(mod, exp);
            keyId = data.getString(0);
            // Tack the new key onto the data list and store in the record store.
            data.setElementAt(mod, 1);                          // replace encrypted byte array with the modulus
            // After this, the caller's list is changed in place to [key id, modulus, exponent],
            // the same layout loadPublicKey expects.
            data.addElement(exp);
            RecordStoreManager.saveRecord("public_key_profile_store", 1000L, data);
        }
    }
    
    private static void loadProfile(){
    	deviceProfile = getProperty("profile");
    	userAgent = getProperty("user-agent");
		try{
    		// The record holds the APN at 0 and a short flag at 1, and only the value 1 sets
    		// gprsFlag. A missing record or any failure leaves both fields at their earlier
    		// values.
    		TypedVector gprs_record = RecordStoreManager.getRecord("gprs_rec_store", 1000L);
    		gprsApn =gprs_record.getString(0);
    		short flg = gprs_record.getShort(1);
    		gprsFlag = flg==1 ? true : false;
    	}catch(Exception e){
    		// Do nothing
    	}
    }
    
	// Application config
	public static final void applyConfigOverrides() {
		try{			
            // With no property, catalogPrefix becomes null and startupId stays as it is. With
            // prefix "shop", "startup" becomes "shop-startup", and each further call adds the
            // prefix again.
            catalogPrefix = getProperty("catalogPrefix");
            if (catalogPrefix != null) {
                startupId = catalogPrefix + "-" + startupId;
            }
            // Every value parsed below is a fixed literal, so these assignments always set the
            // same numbers and strings in this class and the others.
            PopupMenu.menuKey = Integer.parseInt("0");
            TextInputWidget.clearKeyCode = Integer.parseInt("-8");
			maxPercent = Integer.parseInt("100");
	        timeoutSeconds = Integer.parseInt("10");
	        retryCount = Integer.parseInt("5");
	        batchSize = Integer.parseInt("50");
			AdStore.minCachedAds = Integer.parseInt("3");
			AdStore.maxCachedAds = Integer.parseInt("3");
	        NetworkService.maxRetries = Integer.parseInt("5");
	        ProgressScreen.animSpeed = Integer.parseInt("5");
	        MarqueeText.scrollDelay = Integer.parseInt("200");	        
	        PagedContentScreen.loadingText = "Loading......";
	        retryLimit = Integer.parseInt("5");
	        defaultCommsScheme = "HTTP";
	        baseUrl    = "www.appvendor.example/tp/tpdevice/appvendor/";
	        downloadUrl = "http://www.appvendor.example/appvendordl";
			currencyCode = "INR";
			
			NetworkService.retryCode = Short.parseShort("1");
	        screenMode = Byte.parseByte("0");
	        loadMode = Byte.parseByte("1");
	        // The parsed value is not kept.
	        Byte.parseByte("4");
		}catch(Exception e){
			// Do nothing
		}
	}

	/**
	 * Splits the text into paragraphs at newlines and each paragraph into words. Words are added
	 * greedily while the line is no wider than canvasWidth minus one; when a line overflows, its
	 * last word is pushed back to start the next line. A single word too wide for the line is
	 * split into pieces ending with "-". Each paragraph starts on a new line.
	 */
	public static final String[] wrapText(String text, int indent, int canvasWidth,
			                               Font font) {
		String str = "";

		// Initialize the array to which the split lines are added.
		TypedVector dl = new TypedVector();

		// A null text becomes a space, which trims to "", so splitString returns nothing and the
		// result is one empty line.
		if (text == null) {
			text = " ";
		}

		String origText = text.trim();
		String textToSplit[] = splitString(origText,"\n");
		
		if (textToSplit.length  == 0) {
			String[] splitArr = new String[1];
			splitArr[0] = origText;	// In case there are no lines
			return  splitArr;
		}
		
		for(int m= 0;m<textToSplit.length;m++){
			text = textToSplit[m];			
			int i = 0;
			String textToSplit2[] = splitString(text," ");
			
			// Emit lines until all words of this paragraph are used.
			while (true) {
				// Each added word carries a trailing space, and the line may end one word too
				// wide; the check below handles that.
				while (font.stringWidth(str) <= canvasWidth - 1 && i < textToSplit2.length) {
					str = str+ textToSplit2[i++]+" ";				
				}
				str = str.trim();			
				try{
					// With canvasWidth 100, words are added until the line measures 99 or more,
					// and then the last one is removed.
					if (font.stringWidth(str) >= canvasWidth - 1) {			
						//Removing the last word from src string and using again in next iteration.						
						StringBuffer sb = new StringBuffer(str);						
						int len = str.length() - 1;					
						// The trailing space was trimmed, so deleting back to the previous space
						// drops exactly the last word, and i is stepped back so that word begins
						// the next line.
						while(sb.charAt(len) != ' ') {							
							sb.deleteCharAt(len--);							
						}						
						i--;		
						str = sb.toString();												
					} 
				}catch(StringIndexOutOfBoundsException ex){
					// Reached when the line has no space, so the scan above ran past index 0; this
					// happens when one word is wider than the canvas. Characters are taken while
					// they fit beside a hyphen, the piece is emitted, and the rest is reduced
					// until it fits.
					do {				
						StringBuffer sb = new StringBuffer();		
						int counter = 0;	
						while (font.stringWidth(sb.toString()) < (canvasWidth - font.stringWidth("-")) && (counter < str.length()) ) {	
							sb.append(str.charAt(counter++));	
						}		
						sb.append("-");
						dl.addElement(sb.toString());

						str=str.substring(counter,str.length());
					} while ((font.stringWidth(str) >= (canvasWidth - 1))) ;
				}
			
				// Also emits whatever remains after the hyphenated pieces.
				dl.addElement(str.trim());			
				str = "";
	
				// The paragraph is done once every word index has been used.
				if (i == textToSplit2.length) {
					break;
				}	
			}
		}

		// Copy split words into string array.
		String[] splitWordArr = new String[dl.size()];

		dl.copyInto(splitWordArr);

		return splitWordArr;
	}

	/**
	 * Pieces between delimiters are trimmed, and empty ones are dropped, so "a  b" split on " "
	 * gives ["a", "b"]. The search restarts one character after each match.
	 */
	public static final String[] splitString(String text, String delim) {
		int end = 0;
		int start = 0;
		String word = null;
		TypedVector splitList = new TypedVector();

		while ((end = text.indexOf(delim, start)) != -1) {
			word = text.substring(start, end).trim();

			if (word.equals("") == false)
				splitList.addElement(word);

			start = end + 1;
		}

		word = text.substring(start).trim();

		if (word.equals("") == false)
			splitList.addElement(word);

		String[] splitArr = new String[splitList.size()];

		splitList.copyInto(splitArr);

		return splitArr;
	}
	
	/**
	 * The id is used as a path from the root of the application's resources; a load failure is
	 * rethrown with the id added to the message.
	 */
	public static final Image loadImage(String id) {
		try {
			String resURI = "/" + id;
			return Image.createImage(resURI);
		} catch (IOException e) {
			throw new ServiceException(301L,
					e.getMessage() + id, 1);
		}
	}

	public static final byte[] readResource(String resourceName) {
		// Lookups are always lowercase, so "/Foo.scr" looks for "/foo.scr".
		resourceName = resourceName.toLowerCase();
		// A class of the application's own: on a Java SE VM, Object's class finds no resource of the
		// application's.
		Class c = AppSettings.class;
		// getResourceAsStream returns null for a missing resource, so is.available() throws
		// NullPointerException, which becomes the "Missing Resource" error.
		InputStream is = c.getResourceAsStream(resourceName);
		byte[] bytes = null;

		try {
			// The buffer is sized from available() and filled by a single read call.
			bytes = new byte[is.available()];
			is.read(bytes);
		} catch (java.lang.NullPointerException npe ) {
		    throw new ServiceException(301L,
					"Missing Resource :"+resourceName, 1);
		} catch (IOException ioe) {
			throw new ServiceException(301L,
					"Missing Resource :"+resourceName, 1);
		} catch(Exception e) {
			throw new ServiceException(e.getMessage());
		}
		
		return bytes;
	}
	
	/**
	 * Maps style codes 0 to 5 to fixed face, style and size combinations; any other code returns
	 * null.
	 */
	public static final Font getFontByStyle(short fontStyle) {
		switch (fontStyle) {
		case 0:
			return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);

		case 1:
			return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
					Font.SIZE_SMALL);

		case 2:

			return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);

		case 3:

			return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM);
			
		case 4:

			return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_LARGE);

		case 5:

			return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_LARGE);

		default:
			return null;
		}
	}

	/**
	 * The hash is widened to long before negation, so Integer.MIN_VALUE gives 2147483648 rather
	 * than staying negative. The result is the record id used for every keyed lookup in this
	 * class.
	 */
	public static final long hashString(String id) {
		long hashCode = id.hashCode();
		
		return hashCode < 0 ? -hashCode : hashCode;
	}
	
	/**
	 * The update set holds the store name at 0, the record id at 1 and the update type at 2. A
	 * null store name means element 3 holds a list whose first entry is an item update for
	 * updateRecord. Type 2 stores nothing, type 0 saves with transientKey after registering the
	 * store, and any other type saves with store type 0.
	 */
	public static final void storeRecord(TypedVector updateDataSet) {
		int updateType = updateDataSet.getInt(2);
		String storeName = updateDataSet.getString(0);
		String recordId = updateDataSet.getString(1);
		
		if (storeName == null) {
			updateRecord(updateDataSet.getVector(3).getVector(0));
			return;
		}
		
		int storeType = 0;
		
		if (updateType == 2) {
			return;
		} else if (updateType == 0) {
			registerStore(updateDataSet.getString(0));
			storeType = transientKey;   // cleared by releaseStores
		} 
	
		RecordStoreManager.saveRecordWithId(storeName, hashString(recordId), storeType, updateDataSet);
	}

	/* 
	 * Add the update item to the appropriate record store and slot.
	 */
	public static final int updateRecord(TypedVector updateDataSet) {
		// The update set holds the screen id, store, item id, slot, new item and update type at 0
		// to 5, plus an optional insert position at 6. Type 0 adds or replaces, type 1 removes and
		// type 2 replaces. The return value is set only by a removal that finds the item;
		// otherwise it is -1.
		int itemPosition = -1;
		short screenId = updateDataSet.getShort(0);
		String storeName = updateDataSet.getString(1);
		String itemId = updateDataSet.getString(2);
		short slot = updateDataSet.getShort(3);
		TypedVector newItem = updateDataSet.getVector(4);
		short updateType = updateDataSet.getShort(5);
		int insertPosition = -1;

		if (updateDataSet.size() > 6)
			insertPosition = updateDataSet.getInt(6);

		TypedVector record = RecordStoreManager.getRecord(storeName,
				hashString(itemId));
		
		// If the store is empty, the bundled content replaces the stored lookup, so edits start
		// from the shipped data.
		int numRecords = RecordStoreManager.countRecords(storeName);
		
		if (numRecords == 0) {
			record = loadContent(storeName,itemId);
		}		
		if (record == null)
			return -1;

		// Record element 3 is the data set; each slot entry is decoded by WidgetBuilder.toDataSet,
		// and its children sit at childrenSlot.
		TypedVector dataSet = record.getVector(3);
		TypedVector slotDataSet = WidgetBuilder.toDataSet(slot, dataSet);
		TypedVector itemVector = slotDataSet.getVector(childrenSlot);        
		
        // No children ?
        if (itemVector == null || itemVector.size() == 0) {
        		// A missing or empty child list is replaced by a new list placed in the slot, so
        		// the cases below always have a list to edit.
        		itemVector = new TypedVector();
        		slotDataSet.setElementAt(itemVector, childrenSlot);
        }

		dataSet.setElementAt(slotDataSet, slot);

		// Items are matched by the "detachedItemPk" value in the hashtable at index 3 of each
		// item.
		Hashtable advanced = newItem.getHashtable(3);
		String detachedItemPk = (String) advanced.get("detachedItemPk");

		switch (updateType) {
		case 0:

			// This will add the new item at the given index.
			if (insertPosition != -1) {
				// An explicit position inserts the item without checking for an existing item with
				// the same key.
				itemVector.insertElementAt(newItem, insertPosition);
			} else {
				int existingIndex = findItemIndex(itemVector, detachedItemPk);

				if (existingIndex != -1) {
					itemVector.setElementAt(newItem, existingIndex); // Replace the item
				} else {
		            itemVector.addElement(newItem);
				}
			}

			break;

		case 1:

			// If this removal empties the list, an empty label is set to "No Item found."; the
			// label is at index 3 on screen 0 and at index 0 on every other screen.
			if (itemVector.size() == 1) {
				int labelIndex = 0;

				if (screenId == 0) {
					labelIndex = 3;
				}

				Object label = slotDataSet.elementAt(labelIndex);

				if (label == null || ((String) label).length() == 0)
					slotDataSet.setElementAt("No Item found.", labelIndex);
			}

			itemPosition = findItemIndex(itemVector, detachedItemPk);

			if (itemPosition != -1) {
				itemVector.removeElementAt(itemPosition);
			}

			break;

		case 2:

			// Replacement in place, found by the same key.
			int itemIndex = findItemIndex(itemVector, detachedItemPk);

			itemVector.setElementAt(newItem, itemIndex);
			break;
		}

		// The slot is stored encoded again, and the whole record is saved under the item id's
		// hash.
		dataSet.setElementAt(TylvCodec.encode(slotDataSet), slot);
		record.setElementAt(dataSet, 3);
		RecordStoreManager.saveRecord(storeName, hashString(itemId), record);

		return itemPosition;
	}

	/**
	 * Linear search that returns the first item whose key equals the given one, or -1 when none
	 * does.
	 */
	private static int findItemIndex(TypedVector itemVector, String detachedItemPk) {
		for (int i = 0; i < itemVector.size(); i++) {
			TypedVector item = itemVector.getVector(i);
			Hashtable advanced = item.getHashtable(3);
			String itemPk = (String) advanced.get("detachedItemPk");

			if (itemPk.equals(detachedItemPk)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Falls back to bundled content when nothing is stored. Returns null when neither source has a
	 * record or the record has no data set; otherwise returns the child list at index 2 of the
	 * chosen slot.
	 */
	public static final TypedVector getRecordItem(String contentType, String contentId, int recordIndex) {
		TypedVector record = null;
		TypedVector result = null;
		record = RecordStoreManager.getRecord(contentType,
				AppSettings.hashString(contentId));

		if (record == null) {
			record = AppSettings.loadContent(contentType, contentId);
		}

		if (record == null)
			return null;

		TypedVector dataSet = record.getVector(3);

		if (dataSet == null)
			return null;

		TypedVector itemSet = WidgetBuilder.toDataSet(recordIndex, dataSet);

		result = itemSet.getVector(2);
		return result;
	}

	/**
	 * Updates are stored in order, and those before a failure stay stored; the error detail names
	 * the record id of the failing update.
	 */
	public static final void saveRecords(TypedVector records) {
		TypedVector update = null;
        try {
    		for (int i = 0; i < records.size(); i++) {
    			update = records.getVector(i);
    			storeRecord(update);
    		}
        } catch (ServiceException se) {
            throw se.addDetail("Can not store Data  :"+update.getString(1));
        }
	}

	/**
	 * Linear scan that keeps storeNames free of duplicates.
	 */
	private static void registerStore(String storeName) {
		boolean found = false;

		for (int i = 0; i < storeNames.size(); i++) {
			String name = storeNames.getString(i);

			if (name.equals(storeName)) {
				found = true;
				break;
			}
		}

		if ( ! found) {
			storeNames.addElement(storeName);
		}
	}
	
	/**
	 * Clears only records saved with transientKey in each registered store.
	 */
	public static final void releaseStores() {
		for (int i = 0; i < storeNames.size(); i++) {
			String name = storeNames.getString(i);
			RecordStoreManager.clearStore(name, transientKey);
		}
		
		storeNames.removeAllElements();
		storeNames = null;
	}

	/**
	 * The record always holds three elements. contentType is kept only when contentId is non-null.
	 */
	public static final void storeStartupConfig(String screenId, String contentType, String contentId)
            throws ServiceException {
        // The layout is [screenId, contentType, contentId], or [screenId, null, null] when
        // contentId is null; it is saved in the "startupscreen" store under the hash of that same
        // name.
        TypedVector record = new TypedVector();

        record.addElement(screenId);
        if(contentId!=null){
            record.addElement(contentType);
            record.addElement(contentId);
        }else{
            record.addElement(null);
            record.addElement(null);
        }

        try {
            RecordStoreManager.saveRecord("startupscreen", hashString("startupscreen"), record);
        } catch (ServiceException se) {
            throw se.addDetail("Can not store Data Startup Configurtion");
        }
    }

	/**
	 * A null or empty source does nothing; keys already in the target are overwritten by the
	 * source values.
	 */
	public static final void copyHashtable(Hashtable source, Hashtable target) {
        if (source != null && source.size() != 0) {
            Enumeration keys = source.keys();  
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement(); 
                target.put(key, source.get(key));
            } 
        }  
    }
    
    /**
     * A new Random is seeded from the clock on each call, so calls within the same millisecond
     * return the same value. For a positive ceil the result is from 0 to ceil - 1, and a ceil of 0
     * throws ArithmeticException.
     */
    public static final int randomInt(int ceil) {
        Random rand = new Random(System.currentTimeMillis());
        
        return Math.abs(rand.nextInt()) % ceil;
    }

	public static final void setProgressWidth(int screenPercent) {
		// For example, 50 percent of a 240-pixel canvas stores 120.
		int width = percentOf(screenPercent, MainCanvas.getInstance().getWidth());
		percentWidth = width;
	}
	
	/**
	 * Opens the progress bar screen unless no screen is current or the progress bar is already
	 * showing. The action passed to it is [content type, content id, slot 0, list holding one
	 * encoded fetch action]. The fetch action carries the next screen id, content type, content
	 * id, label, comms scheme and optional image, in that order.
	 */
	public static final void showProgressBar(Hashtable eventProps) {
		try {
			FormScreen currentScreen = ScreenNavigator.instance.currentScreen();
			
            if (currentScreen != null && !currentScreen.screenName.equals("progressbar screen")) {
                // Clearing idle makes waitUntilReady block until other code sets it again.
                AppSettings.idle = false;
				AppSettings.locked = false;
				AppSettings.navigationEnabled = false;
                TypedVector action = new TypedVector();
    			
    			action.addElement("progressbar content type");
    			action.addElement("progressBar content id");
    			TypedVector beginFetchAction = new TypedVector();
    			short slot = 0;
                action.addElement(new Integer(slot));     //slot    
    			
    			// Begin fetch action Content properties.
    			beginFetchAction.addElement(eventProps.get("Next Screen Id"));
    			beginFetchAction.addElement(eventProps.get("Content Type"));
    			beginFetchAction.addElement(eventProps.get("Content Id"));
    			beginFetchAction.addElement(eventProps.get("Label"));
    			beginFetchAction.addElement(eventProps.get("Comms Scheme"));
    
    			// Either branch adds one entry, so the fetch action always has six positions, with
    			// null for a missing image.
    			if (eventProps.get("ProgressBarImage") != null) {
    				beginFetchAction.addElement(eventProps.get("ProgressBarImage"));
    			} else {
    				beginFetchAction.addElement(null);
    			}
    		
    			TypedVector beginFetchActions = new TypedVector();
    			beginFetchActions.addElement(TylvCodec.encode(beginFetchAction));
    			
    			// add the begin fetch action.
    			action.addElement(beginFetchActions);
    			
    			ScreenNavigator.instance.showScreen("progressbar screen", action);
    			
            }
		} catch (ServiceException e) {
            throw e.addDetail("Error while showing Screen :progressbar screen");
		} catch(Exception e) {
		    throw new ServiceException(e.getMessage());
        }
	}
	
	
	/**
	 * Convenience function to wait until the screen is idle, checking every 5 ms.
	 */
	public static final void waitUntilReady() {
	    // Polls every 5 ms with no time limit; it returns at once if already idle, and interrupts
	    // are ignored.
	    while (!idle) {
	        try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
	    }
	}
	
	public static final boolean isEmpty(String str){
		if(str == null || str.length() == 0){
			return true;
		}
		return false;
	}
	
    /**
     * Calendar months are zero-based, so +1 turns month index 2 into "03". Formats 1, 4, 6, 7, 8
     * and 9 join their parts with '/'. Format 2 joins year, raw month field, day, hour, minute and
     * second with no separators, and any other format returns "".
     */
    final public static String formatDate(Date date,int intDisplayFormat){ 
        Calendar calendar=Calendar.getInstance();
        calendar.setTime(date);
        StringBuffer strBuf = new StringBuffer();
        if(intDisplayFormat==1){//MM-DD-YY                
            strBuf.append(padTwoDigits(calendar.get(Calendar.MONTH)+1));
            strBuf.append('/');
            strBuf.append(padTwoDigits(calendar.get(Calendar.DATE)));
            strBuf.append('/');
            strBuf.append(padTwoDigits(calendar.get(Calendar.YEAR)%100));
        }else if(intDisplayFormat==7 || intDisplayFormat==6){//DD-MM-YY
            strBuf.append(padTwoDigits(calendar.get(Calendar.DATE)));
            strBuf.append('/');
            strBuf.append(padTwoDigits(calendar.get(Calendar.MONTH)+1));
            strBuf.append('/');
            if(intDisplayFormat==7){  //DDMMYY
                strBuf.append(padTwoDigits(calendar.get(Calendar.YEAR)%100));
            }else {//DDMMYYYY
                strBuf.append(calendar.get(Calendar.YEAR));
            }
        }else if(intDisplayFormat==2){
            strBuf.append(padTwoDigits(calendar.get(Calendar.YEAR)));
            strBuf.append(padTwoDigits(calendar.get(Calendar.MONTH)));
            strBuf.append(padTwoDigits(calendar.get(Calendar.DATE)));
            strBuf.append(padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)));
            strBuf.append(padTwoDigits(calendar.get(Calendar.MINUTE)));              
            strBuf.append(padTwoDigits(calendar.get(Calendar.SECOND)));
        }else if(intDisplayFormat==4){//MM-DD-YYYY
            strBuf.append(padTwoDigits(calendar.get(Calendar.MONTH)+1));
            strBuf.append('/');
            strBuf.append(padTwoDigits(calendar.get(Calendar.DATE)));
            strBuf.append('/');
            strBuf.append(calendar.get(Calendar.YEAR));
        }else if(intDisplayFormat==8){//MM - YYYY
            strBuf.append(padTwoDigits(calendar.get(Calendar.MONTH)+1));
            strBuf.append('/');
            strBuf.append(calendar.get(Calendar.YEAR));
        }else if(intDisplayFormat==8){//MM - YYYY
            strBuf.append(padTwoDigits(calendar.get(Calendar.MONTH)+1));
            strBuf.append('/');
            strBuf.append(calendar.get(Calendar.YEAR));
        }else if(intDisplayFormat==9){//YYYY - MM - DD
            strBuf.append(calendar.get(Calendar.YEAR));
            strBuf.append('/');
            strBuf.append(padTwoDigits(calendar.get(Calendar.MONTH)+1));
            strBuf.append('/');
            strBuf.append(padTwoDigits(calendar.get(Calendar.DATE)));
        }
        return strBuf.toString();
                 
    }   
   /**
    * Replaces dd, then MMM or MM, then yyyy or yy in the pattern. MMM is tested first so that
    * "MMM" becomes a month name instead of two digits followed by "M". For example, "dd-MMM-yy"
    * with day 7 and month index 0 begins "07-Jan-".
    */
   public static final String formatDatePattern(Date date, String pattern) {
       Calendar calendar = Calendar.getInstance();
       calendar.setTime(date);
       String month = null;             // need to convert the month 
                                        // to Jan, Feb, etc..
       String year = null;
       String day = null;
       String localFormat = pattern;
       // We have new substitutions.
       if (pattern.indexOf("dd") > -1) {
           day = padTwoDigits(calendar.get(Calendar.DATE));
           localFormat = replaceAll(localFormat, "dd", day);
       } 
       if (pattern.indexOf("MM") > -1) {
           if (pattern.indexOf("MMM") > -1) {
               String[] monthStrs = {"Jan", "Feb", "Mar","Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
               month = monthStrs[calendar.get(Calendar.MONTH)];
               localFormat = replaceAll(localFormat, "MMM", month);
           } else {
              month = padTwoDigits(calendar.get(Calendar.MONTH)+1);
              localFormat = replaceAll(localFormat, "MM", month); 
           }
       } 
       if (pattern.indexOf("yy") > -1) {
           // First handle 4 digit year
           if (pattern.indexOf("yyyy") > -1) {
               // padTwoDigits leaves a four-digit year unchanged, so this inserts the full year.
               year = padTwoDigits(calendar.get(Calendar.YEAR));
               localFormat = replaceAll(localFormat, "yyyy", year);
           } else {
               // Handle two digit
               year = padTwoDigits(calendar.get(Calendar.YEAR)%100);
               localFormat = replaceAll(localFormat, "yy", year);
           }
       } 
       return localFormat;
   }
   
   /**
    * Replaces matches left to right without overlap, so replacing "aa" with "b" in "aaa" gives
    * "ba".
    */
   public static final String replaceAll(String source, String pattern, String replacement) {
       StringBuffer sBuf = new StringBuffer();
       int i = source.indexOf(pattern);
       int startindex = 0;
       int patlen = pattern.length();
       
       while (i != -1) {
           String temp = source.substring(startindex, i);
           sBuf.append(temp).append(replacement);
           startindex = i + patlen;
           i = source.indexOf(pattern, startindex);
       }
       String temp = source.substring(startindex, source.length());
       sBuf.append(temp);

       return sBuf.toString();   
   }
   
    /**
     * Numbers below 10 gain a leading zero, so 7 gives "07"; longer values are returned as they
     * are.
     */
    private static String padTwoDigits(int a){//if single digit number is given prefix 0        
        String str;
        str=String.valueOf(a);
        if(str.length() < 2){
            str='0'+str;
        }
        return str;
    }

    /**
     * Reads a digit string laid out as formatDate format 2 writes it: year at 0 to 4, zero-based
     * month at 4 to 6, day at 6 to 8, hour at 8 to 10, minute at 10 to 12. The month gets +1, so
     * "01" prints as "02". Formats 5 and 6 put the day first, 3 and 4 put the month first, and 4
     * and 6 add the year.
     */
    public static final String formatDateString(String str,int iDateFormat,boolean showTime){
        StringBuffer strBuf = null;
        if(iDateFormat==5 || iDateFormat==6){//DD-MM-YY
            strBuf = new StringBuffer(padTwoDigits(Integer.parseInt(str.substring(6,8))));
            strBuf.append('/');
            strBuf.append(padTwoDigits(Integer.parseInt(str.substring(4,6))+1));
        }else if(iDateFormat==3 || iDateFormat==4){//MM-DD-YY
            strBuf = new StringBuffer(padTwoDigits(Integer.parseInt(str.substring(4,6))+1));
            strBuf.append('/');
            strBuf.append(padTwoDigits(Integer.parseInt(str.substring(6,8))));   
        }
        if(iDateFormat==6 || iDateFormat==4){// DD/MM/YYYY || MM/DD/YYYY
            strBuf.append('/');
            strBuf.append(str.substring(0,4));//YYYY
        }                   
         if(showTime){
            strBuf.append(' ');
            strBuf.append(str.substring(8,10));//HH
            strBuf.append(':');
            strBuf.append(str.substring(10,12));//MM
        }
        
        return strBuf.toString();    
    }                

	/**
	 * Uses each element's toString; on a tie the first of the longest wins, and an empty list
	 * gives "".
	 */
	public static final String longestString(TypedVector strVec) {
               
        String str = "";
        for(int i=0; i<strVec.size(); i++) {
            String dStr = strVec.getObject(i).toString();
            if(dStr.length()>str.length()) {
                
                 str = dStr;
            }
           
        }
        return str;
   }

	/**
	 * Reads "/name.scr" and decodes it; a failure in either step adds the file name to the error.
	 */
	public static final TypedVector loadScreen(String name) {
		String path = null;
        byte screenImage[] = null;
		TypedVector dataSet = null;

        try {
    		path = "/" + name + ".scr";
            screenImage = readResource(path);
        } catch (ServiceException e) {
            throw e.addDetail(e.getMessage() + name + ".scr");
        }

		if (screenImage != null) {
            try {                    
                dataSet = TylvCodec.decode(screenImage);
            } catch (ServiceException e) {
                throw e.addDetail(e.getMessage() + name + ".scr");
            }
		}
                                
		return dataSet;
	}

	/**
	 * A missing "/name_id.cnt" resource is not an error here and yields null, but a resource that
	 * fails to decode throws.
	 */
	public static final TypedVector loadContent(String name, String id) {
		String path = null;
		byte screenImage[] = null;
		TypedVector dataSet = null;

        try {
    		path = "/" + name + "_" + id + ".cnt";
            screenImage = readResource(path);
        } catch (ServiceException e) {
            // screenImage will remain null.
        }

		if (screenImage != null) {
            try {         
                dataSet = TylvCodec.decode(screenImage);    
		    } catch (ServiceException e) {
                throw e.addDetail("Can not store Data " + name + "_" + id+ ".cnt");
            }		    
        }
		
		return dataSet;
	}
	
	/**
	 * Blocks only while an async load is running for a content id mapped to this same type, then
	 * resets it; otherwise it returns at once.
	 */
	public static final void invalidateCache(String contentType, String contentId) throws ServiceException, Exception {
		if (asyncResult.running) {
			if (contentType.equals((String) AppSettings.contentIdMap.get(contentId))) {
				asyncResult.await();
				asyncResult.reset();

				return;
			}
		}
	}
	
    /**
     * Interrupts are ignored, so the call may return early.
     */
    public final static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ie) {
            // Do nothing.
        }
    }
    
    /**
     * Code 1000 marks a user cancel, and handleError treats that code differently.
     */
    public final static void checkCancelled() throws ServiceException {
        if (BlockingRequestAction.isInProgress()) {
            BlockingRequestAction.allow();
            throw new ServiceException(1000L, "");
        }
    }
    
    /**
     * A code-1000 cancel is rethrown or ignored without calling deny. Any other throwable calls
     * deny first; then, if rethrow is set, Errors and ServiceExceptions are rethrown as they are,
     * and everything else is wrapped using describeCause.
     */
    public final static void handleError(Throwable th, boolean rethrow) throws ServiceException {
        ServiceException se1 = th instanceof ServiceException ? (ServiceException) th : null;
        Error err1 = th instanceof Error ? (Error) th : null;
        if (se1 != null && se1.code == 1000L) {
            if (rethrow) {
                throw se1;
            }
            return;
        }
        BlockingRequestAction.deny();
        if (!rethrow) { return; }
        if      (err1 != null) { throw err1; }
        else if (se1 != null)  { throw se1; }
        else                   { throw new ServiceException(ServiceException.describeCause(th)); }
    }

    /**
     * An empty array returns false.
     */
    public final static boolean hasNonNull(String[] strs) {
        for (int i = 0; i < strs.length; i++) {
            if (strs[i] != null) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The folder is joined to the name directly, so it must end with "/".
     */
    public static final TypedVector loadResourceRecord(String resFolder, String resName) {
        try {
            String resPath = "/" + resFolder + resName;
            byte[] resBytes = readResource(resPath);
            return TylvCodec.decode(resBytes);
        } catch (ServiceException se) {
            throw se.addDetail("Missing Resource :"+resFolder+resName);
        }
    }
    
    /**
     * Bubble-sorts the item list at index 2 of the record set by each item's sortKey string, using
     * String.compareTo, so "10" comes before "9" in ascending order. "ASC" and "DESC" are the only
     * orders that move items. A pair is compared only when both items have the key.
     */
    public final static void sortRecords(TypedVector recordSet, String order) {
        TypedVector list = recordSet.getVector(2);
        TypedVector itemData1;
        TypedVector itemData2;
        int len = list.size();
        String prop1 = null;
        String prop2 = null;
        for (int outer = 0; outer < len - 1; outer++) {
            boolean swapped = false;
            for (int inner = 0; inner < len - 1 - outer; inner++) {
                itemData1 = list.getVector(inner);
                itemData2 = list.getVector(inner + 1);
                prop1 = (String) itemData1.getHashtable(3).get(sortKey);
                prop2 = (String) itemData2.getHashtable(3).get(sortKey);
                if (prop1 != null && prop2 != null) {
                    if (order.equals("ASC") && (prop1.compareTo(prop2) > 0)) {
                        swapElements(list.getVector(inner), list.getVector(inner + 1), list);
                    }
                    if (order.equals("DESC") && (prop1.compareTo(prop2) < 0)) {
                        swapElements(list.getVector(inner), list.getVector(inner + 1), list);
                    }
                    swapped = true;
                }
            }
            if ( ! swapped) {
                break;
            }
        }
    }

    /**
     * Positions come from indexOf, which gives the first matching element.
     */
    private static void swapElements(Object item1, Object item2, TypedVector container) { 
        int idx1 = container.indexOf(item1);
        int idx2 = container.indexOf(item2);
        container.setElementAt(item2, idx1);
        container.setElementAt(item1, idx2);
    }
    
    /**
     * Keeps order and null entries.
     */
    public final static TypedVector toVector(String[] array) {
        TypedVector vector = new TypedVector();
        for (int i = 0; i < array.length; i++) {
            vector.addElement(array[i]);
        }
        return vector;
    }

	/**
	 * Waits for a pending async load of the same content, then tries the store and falls back to
	 * bundled content; returns null when neither has it.
	 */
	public static final TypedVector loadItem(Hashtable dest) throws ServiceException, Exception {		
		String contentType = (String) dest.get("Content Type");
		String contentId = (String) dest.get("Content Id");
		TypedVector dataSet = null;

		invalidateCache(contentType, contentId);
		
		if (RecordStoreManager.openStore(contentType)) {
			dataSet = RecordStoreManager.getRecord(contentType, hashString(contentId));
		}

		if (dataSet == null) {
			dataSet = loadContent(contentType, contentId);
		}

		return dataSet;
	}

    public final static int percentOf(int percentage, int value) {
        // Integer division truncates, so 33 percent of 10 gives 3.
        return (percentage * value) / 100;
    }
    
    /**
     * Precedence: a UsePKI value of "true" or "" forces secure, and any other UsePKI value forces
     * plain. Without UsePKI, a GPRS APN or flag uses the scheme, secure when it contains "HTTPS".
     * Otherwise the global secureMode decides. A missing scheme defaults to defaultCommsScheme.
     */
    public final static boolean usesHttps(Hashtable map) {
        String commsScheme = (String) map.get("Comms Scheme");
        
        if (commsScheme == null) {
            commsScheme = AppSettings.defaultCommsScheme;
        }

        String forceHttpsFlag = (String) map.get("UsePKI");
        boolean generallyUsesHttps = commsScheme.indexOf("HTTPS") != -1;
        if (forceHttpsFlag != null) {
            if (forceHttpsFlag.equals("true") || forceHttpsFlag.equals("")) {
                return true;                     // if the flag is set, then use secure, regardless of the global secure mode.
            } else {
                return false;                    // if flag set to false, don't use secure regardless of the global secure mode.
            }
        } else if (gprsApn != null || gprsFlag) {
            return generallyUsesHttps; // if using gprsApn ignore secureMode
        } else {
            return secureMode;                  // if the flag hasn't been set use the global secure mode
        }                                        
    }

    /**
     * Splits the label on spaces, so runs of spaces collapse. Any word starting with "#" is
     * replaced by the value of a key that matches its start; after a replacement, later keys are
     * tested against the new text. For example, "Pay #amt now" with {"#amt": "50"} gives "Pay 50
     * now " with a trailing space.
     */
    public final static String joinWithSubstitutions(TypedVector args) {
        String temp = "";
        String content1 = args.getString(0);                                // label with keys
        Hashtable substitutions1 = args.getHashtable(1);                    // label values
        String[] splits1 = AppSettings.splitString(content1, " ");
        for (int i = 0; i < splits1.length; i++) {               
            if (splits1[i].startsWith("#")) {
                Enumeration keys = substitutions1.keys();
                while (keys.hasMoreElements()) {
                    String key1 = (String) keys.nextElement();
                    if (splits1[i].regionMatches(false, 0, key1, 0, key1.length())) {
                        splits1[i] = (String) substitutions1.get(key1);
                    }
                }
            }
            temp = temp.concat(splits1[i] + " ");
        }
        return temp;
    }

    /**
     * Edits the array in place, setting to null every key that starts with "ad" or with
     * "app_upgrade_record_store".
     */
    public final static void filterAdKeys(String[] allKeys) {
        for (int i = 0; i < allKeys.length; i++) {
            if (allKeys[i].indexOf("ad") == 0) {
                allKeys[i] = null;
            } else if (allKeys[i].indexOf("app_upgrade_record_store") == 0) {
                allKeys[i] = null;
            }
        }
    }

    /**
     * All three properties must be numeric strings or parsing throws; only a nonzero id and type
     * are logged, with the slot passed as text.
     */
    public final static void showAd(Hashtable eventProps, int slot) {
        long adId = Long.parseLong((String) eventProps.get("AD_ID"));
        short adType = Short.parseShort((String) eventProps.get("AD_TYPE"));
        int position = Integer.parseInt((String) eventProps.get("AD_LOCATION"));
        if (adId != 0 && adType != 0) {
            AdStore.instance.logEventWithDetail(adId, adType, position, slot + "");
        }        
    }

    /**
     * Makes lines[line - 1] end with "...", after appending the first word of lines[line] when
     * that line exists. Characters are then cut from the end until the text plus "..." is narrower
     * than canvasWidth. The ellipsis is added even when the full text already fits. If nothing
     * fits, the line ends as its first character plus "...".
     */
    public final static void truncateLast(int line, int canvasWidth, String[] lines, Font fnt) {
        int wordIndex = line;
        line -= 1;
        if (line < 0) {
            line = 0;
        }
        boolean nextWord = true;
        // A line index past the end appends no word and reads only the last line.
        if (wordIndex >= lines.length) {
            nextWord = false;
            wordIndex = lines.length - 1;
        }
        String nextWordStr = "";
        character_loop: {
            if (lines[wordIndex].indexOf(' ') != -1) {
                nextWordStr = lines[wordIndex].substring(0, lines[wordIndex].indexOf(' '));
            } else {
                nextWordStr = lines[wordIndex];
            }
            if (nextWord) { lines[line] = lines[line].concat(" " + nextWordStr); }
            for (int i = lines[line].length(); i > 0; i--) {
                lines[line] = lines[line].substring(0, i).concat("...");
                if (fnt.stringWidth(lines[line]) < canvasWidth) {
                    break character_loop;
                }
            }
        }
    }

}
