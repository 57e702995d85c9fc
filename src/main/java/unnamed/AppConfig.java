/*
 * Central holder for application settings and shared helpers, all kept in static fields and
 * methods. loadAppProperties fills settings from MIDlet properties, then reads GPRS settings and
 * sets up the public key from the record store or bundled resources. applyCatalogConfig can later
 * replace defaults with fixed values, including fields of other classes. The record-store helpers
 * edit content records keyed by the hash of a content id and decode their widgets. Text wrapping,
 * date formatting, resource loading and item sorting are used by screens.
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

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared by every caller, so changing a field here changes it for the
 * whole application.
 */
public class AppConfig {

	// record key of entries that closeStores removes again
	private static final int transientHash;
	public static String defaultCommsScheme;
	public static String startupScreen;
	public static String serverUrl;
	public static boolean gprsEnabled;
	public static String downloadUrl;
	public static int retryCount;
	public static int itemLimit;
	public static int currentIndex;

	public static String applicationId;
	public static String catalogPrefix;
	public static int timeoutSeconds;
	public static int maxItems;
	public static String currency;

	public static int contentWidth;
	public static boolean canNavigate;
	public static boolean progressVisible;
	public static boolean ready;

	public static boolean dirty;
	public static WscPublicKey publicKey;
	public static String usePkiString;
	public static boolean usePki;
	public static String keyId;
	public static String gprsProxy;

	public static int platformVersion;
	public static String clientVersion;
	public static String deviceSoftwareClass;
	public static long userId;
	public static String midletVersion;
	public static String profileName;
	public static String userAgent;
	/**
	 * Names of stores that applyStoreCommand registered in mode 0, with no duplicates; closeStores
	 * clears their transient records and then drops the list.
	 */
	private static TypedVector cachedStores;
	/**
	 * Key looked up in each item's attribute table (element 3) by sortItems.
	 */
	private static final Object sortKeyName;
	public static String deviceModel;
	/**
	 * Shared handle for pending work; clearCachedContent waits on it when its running flag is set.
	 */
	private static AsyncResult storeManager;
	/**
	 * Maps a content id to its content type; clearCachedContent compares the requested type
	 * against this entry.
	 */
	public static Hashtable contentTypes;
	public static int maxRetries;
	/**
	 * Position of the item list inside a decoded widget parameter vector, used by
	 * updateCatalogItem.
	 */
	public static int itemListIndex;

	static {
		// Math.abs keeps the record key non-negative, and String.hashCode is fixed by the
		// language, so the key is the same on every run.
		transientHash = Math.abs("transient".hashCode());
		defaultCommsScheme = "HTTP";
		gprsEnabled = false;
		startupScreen = "startup";
		retryCount = 5;
		itemLimit = 50;
		maxItems = 100;
		timeoutSeconds = 7;
		deviceSoftwareClass = "";
		canNavigate = true;
		ready = true;
		dirty = false;
		// These addresses hold until applyCatalogConfig replaces them with its fixed values.
		serverUrl = "localhost:8080/tp/tpdevice/appvendor/";
		downloadUrl = "http://203.0.113.174:8080/dl";
		usePkiString = "false";
		usePki = false;
		applicationId = "";
		gprsProxy = null;
		profileName = "";
		userAgent = "";
		midletVersion = "";
		cachedStores = new TypedVector();
		sortKeyName = "SortKey";
		deviceModel = "";
		storeManager = new AsyncResult();
		contentTypes = new Hashtable();
		maxRetries = 5;
		catalogPrefix = "cat";
		currency = "INR";
		itemListIndex = 2;
	}

	public AppConfig() {
	}

	/**
	 * Needs MainMidlet.instance to be set. A missing userId leaves userId at 0. A missing
	 * MIDlet-Version or Platform-Version makes trim or parseInt throw, so those two properties are
	 * required.
	 */
	public static final void loadAppProperties() {
		String userIdValue;
		if ((userIdValue = MainMidlet.instance.getAppProperty("userId")) != null) {
			userId = Long.parseLong(userIdValue);
		}
		applicationId = MainMidlet.instance.getAppProperty("ApplicationId");
		midletVersion = MainMidlet.instance.getAppProperty("MIDlet-Version")
				.trim();
		deviceSoftwareClass = MainMidlet.instance
				.getAppProperty("DeviceSoftwareClass");
		platformVersion = Integer.parseInt(MainMidlet.instance
				.getAppProperty("Platform-Version"));
		// For example, platformVersion 3 and midletVersion "1.2" give "3-1.2".
		clientVersion = new StringBuffer().append(platformVersion)
				.append("-").append(midletVersion).toString();
		MainMidlet.instance.getAppProperty("MIDlet-Version");
		MainMidlet.instance.getAppProperty("smsDSCConstant");
		// Only an exact "true" turns PKI on; any other value turns it off.
		if (usePkiString.equals("true")) {
			usePki = true;
		} else {
			usePki = false;
		}
		// GPRS settings are read first, then the public key, which may create the key record on a
		// first run.
		loadGprsSettings();
		initPublicKey();
		deviceModel = MainMidlet.instance.getAppProperty("DeviceModel");
		// If a home-screen property is missing, trim throws and the catch returns. Fields assigned
		// before the failing one keep their new values, and the later ones stay unchanged.
		try {
			ServiceActionHandler2.existingServicesType = MainMidlet.instance
					.getAppProperty("homescreencontenttype").trim();
			ServiceActionHandler2.existingServicesId = MainMidlet.instance
					.getAppProperty("homescreencontentid").trim();
			ServiceActionHandler2.existingServicesCount = MainMidlet.instance
					.getAppProperty("dsdcontentindex").trim();
		} catch (final Exception exception) {
			return;
		}
	}

	/**
	 * When openStore returns false, the key parts are read from bundled resources and saved as
	 * record 1000. Otherwise they are read back from that record, whose layout is [keyId, modulus,
	 * exponent].
	 */
	private static void initPublicKey() {
		if (!RecordStoreManager.openStore("public_key_profile_store")) {
			try {
				final byte[] modulus;
				final byte[] exponent;
				modulus = loadResource("/rsapublickey.mod");
				exponent = loadResource("/rsapublickey.exp");
				publicKey = new WscPublicKey(modulus, exponent);
				final DataInputStream dataInputStream;
				dataInputStream = new DataInputStream(new ByteArrayInputStream(
						loadResource("/keyid.dat")));
				// keyid.dat holds one string in the modified-UTF format that
				// DataInputStream.readUTF expects.
				keyId = dataInputStream.readUTF();
				storeKeyRecord(modulus, exponent, keyId);
			} catch (final IOException ex) {
				// Any IO failure while reading the bundled key surfaces as AppException code 301.
				throw new AppException(301L, ex.getMessage(), 1);
			}
		} else {
			final TypedVector record;
			record = RecordStoreManager.getRecord("public_key_profile_store",
					1000L);
			final byte[] modulus;
			modulus = record.getBytes(1);
			final byte[] exponent;
			exponent = record.getBytes(2);
			keyId = record.getString(0);
			publicKey = new WscPublicKey(modulus, exponent);
		}
	}

	/**
	 * Writes [id, modulus, exponent] under key 1000, the layout initPublicKey reads back.
	 */
	private static void storeKeyRecord(final byte[] modulus,
			final byte[] exponent, final String id) {
		final TypedVector typedVector;
		(typedVector = new TypedVector()).addElement(id);
		typedVector.addElement(modulus);
		typedVector.addElement(exponent);
		RecordStoreManager.saveRecord("public_key_profile_store", 1000L,
				typedVector);
	}

	/**
	 * Element 0 is the key id and element 1 an encrypted blob. It is decrypted with clientKey and
	 * decoded to [modulus, exponent]. A null vector leaves the key unchanged.
	 */
	public static final void updatePublicKey(final TypedVector data,
			final byte[] clientKey) {
		if (data != null) {
			final byte[] encrypted;
			final byte[] decrypt;
			final TypedVector decode;
			final byte[] modulus;
			final byte[] exponent;
			encrypted = data.getBytes(1);
			decrypt = CryptoUtil.decrypt(encrypted, clientKey);
			decode = TylvCodec.decode(decrypt);
			modulus = decode.getBytes(0);
			exponent = decode.getBytes(1);
			publicKey = new WscPublicKey(modulus, exponent);
			keyId = data.getString(0);
			// Rewrites the caller's vector in place. When it holds exactly two elements, it
			// becomes [keyId, modulus, exponent], matching storeKeyRecord's layout before it is
			// saved.
			data.setElementAt(modulus, 1);
			data.addElement(exponent);
			RecordStoreManager.saveRecord("public_key_profile_store",
					1000L, data);
		}
	}

	/**
	 * Record 1000 of gprs_rec_store holds [proxy, flag], and flag 1 enables GPRS. Every failure is
	 * swallowed. If the record lookup throws, both fields keep their earlier values. If only
	 * getShort fails, the proxy is already set while gprsEnabled keeps its earlier value.
	 */
	private static void loadGprsSettings() {
		profileName = MainMidlet.instance.getAppProperty("profile");
		userAgent = MainMidlet.instance.getAppProperty("user-agent");
		try {
			final TypedVector record;
			final short enabledFlag;
			gprsProxy = (record = RecordStoreManager.getRecord(
					"gprs_rec_store", 1000L)).getString(0);
			gprsEnabled = (enabledFlag = record.getShort(1)) == 1;
		} catch (final Exception ex) {
		}
	}

	/**
	 * If the catalogPrefix property is absent, catalogPrefix becomes null, replacing the default
	 * "cat". A prefix "cat2" with the default startupScreen gives "cat2-startup"; a second call
	 * would add the prefix again. The remaining assignments are fixed values.
	 */
	public static final void applyCatalogConfig() {
		try {
			catalogPrefix = MainMidlet.instance
					.getAppProperty("catalogPrefix");
			if (catalogPrefix != null) {
				startupScreen = new StringBuffer().append(catalogPrefix)
						.append("-").append(startupScreen).toString();
			}
			OptionMenu.menuKey = Integer.parseInt("0");
			TextFieldWidget.clearKeyCode = Integer.parseInt("-8");
			maxItems = Integer.parseInt("100");
			timeoutSeconds = Integer.parseInt("10");
			retryCount = Integer.parseInt("5");
			itemLimit = Integer.parseInt("50");
			AdCache.adLimitOne = Integer.parseInt("3");
			AdCache.adLimitTwo = Integer.parseInt("3");
			NetworkRequester.retryLimit = Integer.parseInt("5");
			ConnectingScreen.scrollStep = Integer.parseInt("1");
			ScrollingLabel.scrollInterval = Integer.parseInt("200");
			PagedContentView.loadingText = "Loading......";
			maxRetries = Integer.parseInt("5");
			defaultCommsScheme = "HTTP";
			serverUrl = "www.appvendor.example/tp/tpdevice/appvendor/";
			downloadUrl = "http://www.appvendor.example/appvendordl";
			currency = "INR";
		} catch (final Exception ex) {
		}
	}

	/**
	 * Splits text at newlines, then packs the words of each piece greedily into lines no wider
	 * than about maxWidth - 1 pixels in the given font. A word too wide for any line is broken
	 * into hyphen-ended chunks. The result holds one string per output line.
	 */
	public static final String[] wrapText(String text, final int indent,
			final int maxWidth, final Font font) {
		String trimmed;
		String[] lines;
		int i;
		String line = "";
		final TypedVector typedVector = new TypedVector();
		if (text == null) {
			text = " ";
		}
		// splitString drops empty pieces, so blank text comes back as one trimmed string. For
		// null, that string is empty, because null is first replaced by a space.
		if ((lines = splitString(trimmed = text.trim(), "\n")).length == 0) {
			return new String[] { trimmed };
		}
		i = 0;
		while (i < lines.length) {
			int j = 0;
			final String[] words = splitString(lines[i], " ");
			while (true) {
				// A word and a trailing space are added while the line still fits, so the line can
				// overshoot by at most one word.
				if (font.stringWidth(line) <= maxWidth - 1 && j < words.length) {
					line = line.concat(new StringBuffer().append(words[j++])
							.append(" ").toString());
					continue;
				}
				trimmed = line.trim();
				try {
					// When the last word made the line too wide, the characters after the last
					// space are deleted. Stepping j back makes that word start the next line.
					if (font.stringWidth(trimmed) >= maxWidth - 1) {
						final StringBuffer sb = new StringBuffer(trimmed);
						int pos = trimmed.length() - 1;
						// A line holding one over-wide word has no space, so pos falls below zero
						// and charAt throws. That exception is handled in the catch below, and j
						// is not stepped back.
						while (sb.charAt(pos) != ' ') {
							sb.deleteCharAt(pos--);
						}
						trimmed = sb.toString();
						--j;
					}
				} catch (final StringIndexOutOfBoundsException ex) {
					// a word wider than the line is split with hyphens
					do {
						StringBuffer part = new StringBuffer();
						int pos = 0;
						// Characters are taken while the chunk is narrower than maxWidth minus the
						// hyphen's width, leaving room for the hyphen.
						for (; font.stringWidth(part.toString()) < maxWidth
								- font.stringWidth("-")
								&& pos < trimmed.length(); part = part
								.append(trimmed.charAt(pos++))) {
						}
						typedVector.addElement(part.append("-").toString());
						trimmed = trimmed.substring(pos, trimmed.length());
					} while (font.stringWidth(trimmed) >= maxWidth - 1);
				}
				// Adds either the fitted line or the remainder left after hyphen splitting.
				typedVector.addElement(trimmed.trim());
				line = "";
				// The loop moves to the next source line only once every word of this one is used;
				// otherwise it starts a new line at word j.
				if (j == words.length) {
					i++;
					break;
				}
			}
		}
		lines = new String[typedVector.size()];
		typedVector.copyInto(lines);
		return lines;
	}

	/**
	 * Each piece is trimmed and empty pieces are dropped. For example, "a,,b ," split on "," gives
	 * [a, b]. Text with no separator comes back as a single piece, or as an empty array if it is
	 * blank.
	 */
	public static final String[] splitString(final String text,
			final String separator) {
		String part = null;
		final TypedVector typedVector = new TypedVector();
		int start = 0;
		int indexOf;
		for (; (indexOf = text.indexOf(separator, start)) != -1; start = indexOf + 1) {
			if (!(part = text.substring(start, indexOf).trim()).equals("")) {
				typedVector.addElement(part);
			}
		}
		if (!(part = text.substring(start).trim()).equals("")) {
			typedVector.addElement(part);
		}
		final String[] array = new String[typedVector.size()];
		typedVector.copyInto(array);
		return array;
	}

	/**
	 * The leading "/" makes the name resolve from the root of the application's resources. Failure
	 * becomes AppException 301 whose message is the IO message followed by the name.
	 */
	public static final Image loadImage(final String name) {
		try {
			return Image.createImage(new StringBuffer().append("/").append(name)
					.toString());
		} catch (final IOException ex) {
			throw new AppException(301L, new StringBuffer()
					.append(ex.getMessage()).append(name).toString(), 1);
		}
	}

	/**
	 * The name is lowercased first, so bundled resource files need lowercase names. A missing
	 * resource gives a null stream, and the NullPointerException that follows is reported as code
	 * 301. The buffer is sized from available() and filled by one read call.
	 */
	public static final byte[] loadResource(String resourceName) {
		resourceName = resourceName.toLowerCase();
		final InputStream resourceAsStream;
		resourceAsStream = new Object().getClass().getResourceAsStream(
				resourceName);
		try {
			final byte[] array;
			resourceAsStream.read(array = new byte[resourceAsStream.available()]);
			return array;
		} catch (final NullPointerException ex) {
			throw new AppException(301L, new StringBuffer()
					.append("Missing Resource :").append(resourceName).toString(),
					1);
		} catch (final IOException ex) {
			throw new AppException(301L, new StringBuffer()
					.append("Missing Resource :").append(resourceName).toString(),
					1);
		} catch (final Exception ex) {
			throw new AppException(ex.getMessage());
		}
	}

	/**
	 * Maps codes to MIDP fonts: 0 system plain small, 1 monospace bold small, 2 system plain
	 * medium, 3 system bold medium, 4 system plain large, 5 system bold large. Any other code
	 * returns null, so callers must pass 0 to 5.
	 */
	public static final Font getFont(final short style) {
		switch (style) {
		case 0: {
			return Font.getFont(0, 0, 8);
		}
		case 1: {
			return Font.getFont(32, 1, 8);
		}
		case 2: {
			return Font.getFont(0, 0, 0);
		}
		case 3: {
			return Font.getFont(0, 1, 0);
		}
		case 4: {
			return Font.getFont(0, 0, 16);
		}
		case 5: {
			return Font.getFont(0, 1, 16);
		}
		default: {
			return null;
		}
		}
	}

	/**
	 * The hash is widened to long before negating, so Integer.MIN_VALUE gives 2147483648 and the
	 * result is never negative. This value is the record key for content ids throughout the class.
	 */
	public static final long stringHashCode(final String s) {
		final long n;
		if ((n = s.hashCode()) < 0L) {
			return -n;
		}
		return n;
	}

	/**
	 * The command layout is [storeName, contentId, mode, ...]. A null store name means element 3
	 * wraps a catalog-item command at its index 0. Mode 2 is ignored. Mode 0 registers the store
	 * and tags the record with transientHash so closeStores removes it later; any other mode uses
	 * tag 0.
	 */
	public static final void applyStoreCommand(final TypedVector typedVector) {
		final int storeMode;
		storeMode = typedVector.getInt(2);
		final String storeName;
		storeName = typedVector.getString(0);
		final String contentId;
		contentId = typedVector.getString(1);
		if (storeName == null) {
			updateCatalogItem(typedVector.getVector(3).getVector(0));
			return;
		}
		int storeKey;
		if (storeMode == 2) {
			return;
		}
		if (storeMode == 0) {
			registerStore(typedVector.getString(0));
			storeKey = transientHash;
		} else {
			storeKey = 0;
		}
		// The whole command vector is saved, keyed by the hash of its content id.
		RecordStoreManager.saveRecordWithId(storeName, stringHashCode(contentId),
				storeKey, typedVector);
	}

	/**
	 * The command layout is [mode, storeName, contentId, widgetIndex, item, action, optional
	 * insertIndex]. The method decodes widget widgetIndex from record element 3, edits its item
	 * list, then re-encodes the widget and saves the record. It returns the removed position for
	 * action 1 and -1 otherwise.
	 */
	public static final int updateCatalogItem(final TypedVector command) {
		int removedIndex = -1;
		final short mode;
		final String storeName;
		final String contentId;
		final short widgetIndex;
		final TypedVector item;
		final short action;
		int insertIndex = -1;
		mode = command.getShort(0);
		storeName = command.getString(1);
		contentId = command.getString(2);
		widgetIndex = command.getShort(3);
		item = command.getVector(4);
		action = command.getShort(5);
		if (command.size() > 6) {
			insertIndex = command.getInt(6);
		}
		TypedVector record = RecordStoreManager.getRecord(storeName,
				stringHashCode(contentId));
		// The bundled .cnt resource replaces the lookup only when the store has no records at all,
		// not when just this id is missing.
		if (RecordStoreManager.countRecords(storeName) == 0) {
			record = loadContentRecord(storeName, contentId);
		}
		if (record == null) {
			return -1;
		}
		final TypedVector widgets = record.getVector(3);
		final TypedVector widget = WidgetFactory.decodeParams(widgetIndex,
				widgets);
		TypedVector items;
		// An absent or empty list is replaced by a fresh vector stored in the widget, so the edits
		// below land inside the widget.
		if ((items = widget.getVector(itemListIndex)) == null
				|| items.size() == 0) {
			items = new TypedVector();
			widget.setElementAt(items, itemListIndex);
		}
		widgets.setElementAt(widget, widgetIndex);
		// Items are matched on the detachedItemPk entry of their attribute table at index 3, so
		// the incoming item must carry that table.
		final String itemPk = (String) item.getHashtable(3).get(
				"detachedItemPk");
		switch (action) {
		case 0: {
			// An explicit position always inserts. Otherwise an item with the same key is
			// replaced, and a new key is appended.
			if (insertIndex != -1) {
				items.insertElementAt(item, insertIndex);
				break;
			}
			final int index;
			if ((index = indexOfItemPk(items, itemPk)) != -1) {
				items.setElementAt(item, index);
				break;
			}
			items.addElement(item);
			break;
		}
		case 1: {
			// Removing from a one-item list is refused in mode 0: an error screen is shown and -1
			// is returned without saving. Other modes put a placeholder text into widget element 0
			// and still remove the item.
			if (items.size() == 1) {
				if (mode == 0) {
					final MessageScreen messageScreen;
					messageScreen = new MessageScreen("Error", 1,
							"Requested Service cannot be Removed.", 1);
					ScreenNavigator.instance.switchScreen(messageScreen);
					return -1;
				}
				widget.setElementAt("No Item found.", 0);
			}
			final int index;
			if ((index = indexOfItemPk(items, itemPk)) != -1) {
				items.removeElementAt(index);
			}
			// Stays -1 when no item matched the key.
			removedIndex = index;
			break;
		}
		case 2: {
			// Replaces the item in place. The key must already be in the list, because index -1
			// makes setElementAt throw.
			items.setElementAt(item, indexOfItemPk(items, itemPk));
			break;
		}
		default:
			break;
		}
		// The widget goes back in encoded form, replacing the decoded copy put in earlier.
		widgets.setElementAt(TylvCodec.encode(widget), widgetIndex);
		record.setElementAt(widgets, 3);
		RecordStoreManager.saveRecord(storeName,
				stringHashCode(contentId), record);
		return removedIndex;
	}

	/**
	 * Returns the first item whose key equals itemPk, or -1. Every item needs a detachedItemPk
	 * entry, or the equals call throws.
	 */
	private static int indexOfItemPk(final TypedVector items,
			final String itemPk) {
		for (int i = 0; i < items.size(); i++) {
			final Hashtable hashtable;
			if ((hashtable = items.getVector(i).getHashtable(3))
					.get("detachedItemPk").equals(itemPk)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Looks in the record store first and the bundled resource second. Returns null when neither
	 * has the record or it has no widget vector; otherwise returns element 2 of the decoded
	 * widget.
	 */
	public static final TypedVector getItemList(final String storeName,
			final String contentId, final int widgetIndex) {
		TypedVector record;
		if ((record = RecordStoreManager.getRecord(storeName,
				stringHashCode(contentId))) == null
				&& (record = loadContentRecord(storeName, contentId)) == null) {
			return null;
		}
		final TypedVector widgets;
		if ((widgets = record.getVector(3)) == null) {
			return null;
		}
		final TypedVector decodeParams;
		decodeParams = WidgetFactory.decodeParams(widgetIndex, widgets);
		return decodeParams.getVector(2);
	}

	/**
	 * Commands are applied in order. When one fails, its content id is added as the cause, and
	 * commands already applied stay saved.
	 */
	public static final void storeAllRecords(final TypedVector typedVector) {
		TypedVector vector = null;
		try {
			for (int i = 0; i < typedVector.size(); i++) {
				applyStoreCommand(vector = typedVector.getVector(i));
			}
		} catch (final AppException ex) {
			throw ex.addCause(new StringBuffer()
					.append("Can not store Data  :")
					.append(vector.getString(1)).toString());
		}
	}

	/**
	 * Linear scan, so a name is added at most once.
	 */
	private static void registerStore(final String storeName) {
		for (int i = 0; i < cachedStores.size(); i++) {
			if (cachedStores.getString(i).equals(storeName)) {
				return;
			}
		}
		cachedStores.addElement(storeName);
	}

	/**
	 * Sets cachedStores to null, so this must be the last use of the list: any later registerStore
	 * or closeStores call meets a null reference.
	 */
	public static final void closeStores() {
		for (int i = 0; i < cachedStores.size(); i++) {
			RecordStoreManager.clearStore(cachedStores.getString(i),
					transientHash);
		}
		cachedStores.removeAllElements();
		cachedStores = null;
	}

	/**
	 * Saves [screenName, contentType, contentId] under the hash of "startupscreen". Without a
	 * content id, both content fields are stored as null even when a type was given.
	 */
	public static final void storeStartupConfig(final String screenName,
			final String contentType, final String contentId)
			throws AppException {
		final TypedVector typedVector;
		(typedVector = new TypedVector()).addElement(screenName);
		if (contentId != null) {
			typedVector.addElement(contentType);
			typedVector.addElement(contentId);
		} else {
			typedVector.addElement(null);
			typedVector.addElement(null);
		}
		try {
			RecordStoreManager.saveRecord("startupscreen",
					stringHashCode("startupscreen"), typedVector);
		} catch (final AppException ex) {
			throw ex.addCause("Can not store Data Startup Configurtion");
		}
	}

	/**
	 * Shallow copy that overwrites keys already in target. A null or empty source returns before
	 * target is touched.
	 */
	public static final void copyTable(final Hashtable source,
			final Hashtable target) {
		if (source == null || source.size() == 0) {
			return;
		}
		final Enumeration keys;
		for (keys = source.keys(); keys.hasMoreElements();) {
			final Object nextElement;
			target.put(nextElement = keys.nextElement(),
					source.get(nextElement));
		}
	}

	/**
	 * n is a percentage of the screen width; 80 on a 240-pixel screen gives 192.
	 */
	public static final void setContentWidth(final int n) {
		contentWidth = percentOf(n,
				GameScreen.getInstance().getWidth());
	}

	/**
	 * Does nothing when there is no current screen or the progress screen is already current, so
	 * repeated calls do not stack screens. It clears ready, progressVisible and canNavigate before
	 * showing the screen.
	 */
	public static final void showProgressBar(final Hashtable hashtable) {
		try {
			final FormScreen current;
			if ((current = ScreenNavigator.instance.currentScreen()) != null
					&& !current.screenName
							.equals("progressbar screen")) {
				ready = false;
				progressVisible = false;
				canNavigate = false;
				final TypedVector screenParams;
				(screenParams = new TypedVector()).addElement("progressbar content type");
				screenParams.addElement("progressBar content id");
				screenParams.addElement(new Integer(0));
				final TypedVector action;
				(action = new TypedVector()).addElement(hashtable
						.get("Next Screen Id"));
				action.addElement(hashtable.get("Content Type"));
				action.addElement(hashtable.get("Content Id"));
				action.addElement(hashtable.get("Label"));
				action.addElement(hashtable.get("Comms Scheme"));
				final TypedVector encodedActions;
				(encodedActions = new TypedVector()).addElement(TylvCodec
						.encode(action));
				screenParams.addElement(encodedActions);
				ScreenNavigator.instance.showScreen("progressbar screen",
						screenParams);
			}
		} catch (final AppException ex) {
			throw ex.addCause("Error while showing Screen :progressbar screen");
		} catch (final Exception ex) {
			throw new AppException(ex.getMessage());
		}
	}

	/**
	 * Polls every 5 ms and ignores interrupts, so it returns only after another thread sets ready
	 * back to true.
	 */
	public static final void waitUntilReady() {
		while (!ready) {
			try {
				Thread.sleep(5L);
			} catch (InterruptedException ex) {
			}
		}
	}

	public static final boolean isEmpty(final String s) {
		if (s == null || s.length() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Format codes: 1 MM/dd/yy, 7 dd/MM/yy, 6 dd/MM/yyyy, 4 MM/dd/yyyy, 8 MM/yyyy, 9 yyyy/MM/dd.
	 * Any other code returns an empty string. Calendar months are zero-based, hence the + 1.
	 */
	public static final String formatDate(Date date, final int format) {
		final Calendar instance;
		(instance = Calendar.getInstance()).setTime(date);
		final StringBuffer sb = new StringBuffer();
		if (format == 1) {
			sb.append(padTwoDigits(instance.get(2) + 1));
			sb.append('/');
			sb.append(padTwoDigits(instance.get(5)));
			sb.append('/');
			sb.append(padTwoDigits(instance.get(1) % 100));
		} else if (format == 7 || format == 6) {
			sb.append(padTwoDigits(instance.get(5)));
			sb.append('/');
			sb.append(padTwoDigits(instance.get(2) + 1));
			sb.append('/');
			if (format == 7) {
				sb.append(padTwoDigits(instance.get(1) % 100));
			} else {
				sb.append(instance.get(1));
			}
		} else if (format == 2) {
			// compact timestamp with zero-based month, read by formatDateString
			sb.append(padTwoDigits(instance.get(1)));
			// Fields run year, month, day, hour, minute, second. A four-digit year gives a
			// 14-character stamp with the offsets formatDateString expects.
			sb.append(padTwoDigits(instance.get(2)));
			sb.append(padTwoDigits(instance.get(5)));
			sb.append(padTwoDigits(instance.get(11)));
			sb.append(padTwoDigits(instance.get(12)));
			sb.append(padTwoDigits(instance.get(13)));
		} else if (format == 4) {
			sb.append(padTwoDigits(instance.get(2) + 1));
			sb.append('/');
			sb.append(padTwoDigits(instance.get(5)));
			sb.append('/');
			sb.append(instance.get(1));
		} else if (format == 8) {
			sb.append(padTwoDigits(instance.get(2) + 1));
			sb.append('/');
			sb.append(instance.get(1));
		} else if (format == 8) {
			sb.append(padTwoDigits(instance.get(2) + 1));
			sb.append('/');
			sb.append(instance.get(1));
		} else if (format == 9) {
			sb.append(instance.get(1));
			sb.append('/');
			sb.append(padTwoDigits(instance.get(2) + 1));
			sb.append('/');
			sb.append(padTwoDigits(instance.get(5)));
		}
		return sb.toString();
	}

	/**
	 * Only dd, MM or MMM, and yy or yyyy are replaced. Presence is tested on the pattern s while
	 * replacements build on result. The longer tokens are checked first so that MMM becomes an
	 * English month abbreviation instead of digits, and yyyy becomes the full year.
	 */
	public static final String formatDatePattern(Date date, final String s) {
		final Calendar instance;
		(instance = Calendar.getInstance()).setTime(date);
		String result;
		result = s;
		if (s.indexOf("dd") > -1) {
			result = replaceAll(result, "dd", padTwoDigits(instance.get(5)));
		}
		if (s.indexOf("MM") > -1) {
			if (s.indexOf("MMM") > -1) {
				final String[] strings;
				result = replaceAll(result, "MMM",
						(strings = new String[] { "Jan", "Feb", "Mar", "Apr",
								"May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov",
								"Dec" })[instance.get(2)]);
			} else {
				result = replaceAll(result, "MM",
						padTwoDigits(instance.get(2) + 1));
			}
		}
		if (s.indexOf("yy") > -1) {
			if (s.indexOf("yyyy") > -1) {
				result = replaceAll(result, "yyyy",
						padTwoDigits(instance.get(1)));
			} else {
				result = replaceAll(result, "yy",
						padTwoDigits(instance.get(1) % 100));
			}
		}
		return result;
	}

	/**
	 * Replaces left to right without overlap, and the search resumes after each match, so
	 * replaceAll("aaa", "aa", "b") gives "ba". target must not be empty, because an empty match
	 * never moves start forward.
	 */
	public static final String replaceAll(final String text,
			final String target, final String replacement) {
		final StringBuffer sb;
		sb = new StringBuffer();
		int indexOf = text.indexOf(target);
		int start = 0;
		final int length = target.length();
		while (indexOf != -1) {
			sb.append(text.substring(start, indexOf)).append(replacement);
			start = indexOf + length;
			indexOf = text.indexOf(target, start);
		}
		sb.append(text.substring(start, text.length()));
		return sb.toString();
	}

	/**
	 * Adds one leading zero to single-character values: 7 gives "07", and 123 stays "123".
	 */
	private static String padTwoDigits(final int n) {
		final String valueOf;
		if ((valueOf = String.valueOf(n)).length() < 2) {
			return new StringBuffer().append('0').append(valueOf).toString();
		}
		return valueOf;
	}

	/**
	 * Reads a stamp laid out by formatDate format 2. The month at 4–6 is zero-based, so "02"
	 * becomes "03". Formats: 3 MM/dd, 4 MM/dd/yyyy, 5 dd/MM, 6 dd/MM/yyyy. Any other format leaves
	 * buffer null, and the next use throws. withTime adds HH:mm from offsets 8–12.
	 */
	public static final String formatDateString(final String stamp,
			final int format, final boolean withTime) {
		StringBuffer buffer = null;
		if (format == 3 || format == 4) {
			buffer = new StringBuffer(padTwoDigits(Integer.parseInt(stamp
					.substring(4, 6)) + 1));
			buffer.append('/');
			buffer.append(padTwoDigits(Integer.parseInt(stamp
					.substring(6, 8))));
		} else if (format == 5 || format == 6) {
			buffer = new StringBuffer(padTwoDigits(Integer.parseInt(stamp
					.substring(6, 8))));
			buffer.append('/');
			buffer.append(padTwoDigits(Integer.parseInt(stamp
					.substring(4, 6)) + 1));
		}
		if (format == 6 || format == 4) {
			buffer.append('/');
			buffer.append(stamp.substring(0, 4));
		}
		if (withTime) {
			buffer.append(' ');
			buffer.append(stamp.substring(8, 10));
			buffer.append(':');
			buffer.append(stamp.substring(10, 12));
		}
		return buffer.toString();
	}

	/**
	 * The first of equally long strings wins, and an empty vector gives "". Elements must be
	 * non-null for toString.
	 */
	public static final String longestString(final TypedVector typedVector) {
		String s = "";
		for (int i = 0; i < typedVector.size(); i++) {
			final String string;
			if ((string = typedVector.getObject(i).toString()).length() > s
					.length()) {
				s = string;
			}
		}
		return s;
	}

	/**
	 * Loads and decodes /<name>.scr. A failure is rethrown with the file name added as cause.
	 */
	public static final TypedVector loadScreenRecord(final String screenName) {
		TypedVector decode = null;
		byte[] loadResource = null;
		try {
			loadResource = loadResource(new StringBuffer().append("/")
					.append(screenName).append(".scr").toString());
		} catch (final AppException ex) {
			throw ex.addCause(new StringBuffer().append(ex.getMessage())
					.append(screenName).append(".scr").toString());
		}
		if (loadResource != null) {
			try {
				decode = TylvCodec.decode(loadResource);
			} catch (final AppException ex) {
				throw ex.addCause(new StringBuffer().append(ex.getMessage())
						.append(screenName).append(".scr").toString());
			}
		}
		return decode;
	}

	/**
	 * Loads /<type>_<id>.cnt. A missing resource is swallowed and null returned, but a decode
	 * failure throws.
	 */
	public static final TypedVector loadContentRecord(final String contentType,
			final String contentId) {
		TypedVector decode = null;
		byte[] loadResource = null;
		try {
			loadResource = loadResource(new StringBuffer().append("/")
					.append(contentType).append("_").append(contentId)
					.append(".cnt").toString());
		} catch (final AppException ex) {
		}
		if (loadResource != null) {
			try {
				decode = TylvCodec.decode(loadResource);
			} catch (final AppException ex) {
				throw ex.addCause(new StringBuffer()
						.append("Can not store Data ").append(contentType)
						.append("_").append(contentId).append(".cnt")
						.toString());
			}
		}
		return decode;
	}

	/**
	 * If pending work is running and this id is mapped to the same type, the method waits for it
	 * and then resets the handle. loadContentForScreen calls this before its lookup, so that
	 * lookup happens after the work ends.
	 */
	public static final void clearCachedContent(final String contentType,
			final String contentId) throws AppException, Exception {
		if (AppConfig.storeManager.running
				&& contentType.equals((String) contentTypes.get(contentId))) {
			AppConfig.storeManager.await();
			AppConfig.storeManager.reset();
		}
	}

	public static final void sleep(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (final InterruptedException ex) {
		}
	}

	/**
	 * The code-1000 AppException is the abort marker that handleError recognises.
	 */
	public static final void checkAbort() throws AppException {
		if (BlockingActionRunner.isBusy()) {
			BlockingActionRunner.signalReady();
			throw new AppException(1000L, "");
		}
	}

	/**
	 * An abort passes through without signalDone, and is rethrown only when rethrow is set. Any
	 * other throwable first calls signalDone. With rethrow, Errors and AppExceptions propagate
	 * unchanged, and anything else is wrapped using AppException.describe.
	 */
	public static final void handleError(final Throwable t,
			final boolean rethrow) throws AppException {
		final boolean isAppException = t instanceof AppException;
		final boolean isError = t instanceof Error;
		AppException ex = null;
		// code 1000 marks a user abort
		if (isAppException && (ex = (AppException) t).code == 1000L) {
			if (rethrow) {
				throw ex;
			}
			return;
		}
		BlockingActionRunner.signalDone();
		if (!rethrow) {
			return;
		}
		if (isError) {
			throw (Error) t;
		}
		if (isAppException) {
			throw ex;
		}
		throw new AppException(AppException.describe(t));
	}

	/**
	 * Returns true at the first non-null entry; an empty array gives false.
	 */
	public static final boolean hasNonNull(final String[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * path and suffix are joined with no separator, so the suffix must include its own dot.
	 */
	public static final TypedVector loadResourceRecord(final String path,
			final String suffix) {
		try {
			final TypedVector decode;
			decode = TylvCodec.decode(loadResource(new StringBuffer()
					.append("/").append(path).append(suffix).toString()));
			return decode;
		} catch (final AppException ex) {
			throw ex.addCause(new StringBuffer()
					.append("Missing Resource :").append(path).append(suffix)
					.toString());
		}
	}

	/**
	 * The items are element 2 of typedVector. order must be "ASC" or "DESC"; any other value
	 * leaves the order unchanged.
	 */
	public static final void sortItems(final TypedVector typedVector,
			final String order) {
		final TypedVector vector;
		vector = typedVector.getVector(2);
		final int size = vector.size();

		// bubble sort on the items' sort key
		for (int i = 0; i < size - 1; i++) {
			boolean compared;
			compared = false;
			for (int j = 0; j < size - 1 - i; j++) {
				final String key;
				key = (String) vector.getVector(j).getHashtable(3)
						.get(AppConfig.sortKeyName);
				final String nextKey;
				nextKey = (String) vector.getVector(j + 1).getHashtable(3)
						.get(AppConfig.sortKeyName);
				// Pairs where either key is null stay in place. The early exit happens only after
				// a pass compared no pair at all, not after a pass with no swaps.
				if (key != null && nextKey != null) {
					if (order.equals("ASC") && key.compareTo(nextKey) > 0) {
						swapItems(vector.getVector(j),
								vector.getVector(j + 1), vector);
					}
					if (order.equals("DESC") && key.compareTo(nextKey) < 0) {
						swapItems(vector.getVector(j),
								vector.getVector(j + 1), vector);
					}
					compared = true;
				}
			}
			if (!compared) {
				return;
			}
		}
	}

	/**
	 * Finds both items by indexOf, so when two items are equal, the first occurrence is the one
	 * moved.
	 */
	private static void swapItems(final TypedVector first,
			final TypedVector second, final TypedVector list) {
		final int indexOf;
		final TypedVector saved;
		indexOf = list.indexOf(second);
		saved = first;
		list.setElementAt(second, list.indexOf(first));
		list.setElementAt(saved, indexOf);
	}

	/**
	 * Keeps the order and any null entries.
	 */
	public static final TypedVector toList(final String[] array) {
		final TypedVector typedVector = new TypedVector();
		for (int i = 0; i < array.length; i++) {
			typedVector.addElement(array[i]);
		}
		return typedVector;
	}

	/**
	 * Waits for pending work on this content, then tries the record store if it opens, then the
	 * bundled .cnt resource. Returns null when neither has the content.
	 */
	public static final TypedVector loadContentForScreen(
			final Hashtable hashtable) throws AppException, Exception {
		final String contentType = (String) hashtable.get("Content Type");

		TypedVector store;
		final String contentId = (String) hashtable.get("Content Id");
		store = null;
		clearCachedContent(contentType, contentId);
		if (RecordStoreManager.openStore(contentType)) {

			store = RecordStoreManager.getRecord(contentType,
					stringHashCode(contentId));
		}
		if (store == null) {
			store = loadContentRecord(contentType, contentId);
		}
		return store;
	}

	/**
	 * Multiplies before dividing so integer truncation happens only once; 33 percent of 250 gives
	 * 82.
	 */
	public static final int percentOf(final int percent, final int total) {
		return percent * total / 100;
	}

	/**
	 * An explicit UsePKI entry wins: "true" or an empty value gives true, and anything else false.
	 * Without that entry, PKI follows whether the scheme contains "HTTPS" when a GPRS proxy or the
	 * GPRS flag is set, and follows the global usePki otherwise. A missing scheme falls back to
	 * defaultCommsScheme.
	 */
	public static final boolean usePkiForScheme(final Hashtable hashtable) {
		String scheme;
		if ((scheme = (String) hashtable.get("Comms Scheme")) == null) {
			scheme = AppConfig.defaultCommsScheme;
		}
		final String usePkiValue;
		usePkiValue = (String) hashtable.get("UsePKI");
		final boolean https;
		https = scheme.indexOf("HTTPS") != -1;
		if (usePkiValue != null) {
			if (usePkiValue.equals("true") || usePkiValue.equals("")) {
				return true;
			}
			return false;
		} else {
			if (AppConfig.gprsProxy != null || AppConfig.gprsEnabled) {
				return https;
			}
			return AppConfig.usePki;
		}
	}

	/**
	 * Replaces with null, in place, each entry starting with "ad" or "app_upgrade_record_store".
	 * All entries must be non-null.
	 */
	public static final void clearAdEntries(final String[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].indexOf("ad") == 0) {
				array[i] = null;
			} else if (array[i].indexOf("app_upgrade_record_store") == 0) {
				array[i] = null;
			}
		}
	}
}
