/*
 * Adds two optional items to each server request: a one-time display profile and pending ad data.
 * The profile holds per-font character widths for the language ranges listed in the
 * LanguageSupported app property, and the ad data comes from AdCache. The request also carries the
 * last stored acknowledgement. requestProfile starts building the profile in the background, and
 * buildRequest later blocks on it. The static flags profileLoaded and pendingResponse tie these
 * steps to handleResponse, which records delivery or asks for the profile again.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public class PiggybackSync
{
	private static final Object ackKey = "piggyback_items_ack";
	public static PiggybackSync instance = new PiggybackSync();

	/**
	 * Maps each language name to {start, end} character codes. Entries are only added, and a
	 * repeated name overwrites the earlier entry.
	 */
	private static Hashtable profiles = new Hashtable();
	private static boolean profileLoaded = false;
	/**
	 * Set by requestProfile, then awaited and cleared by buildRequest.
	 */
	private static AsyncResult pendingResponse;

	public static final void requestProfile()
	{
		if (profileLoaded)
		{
			return;
		}

		// The "display_profile" store acts only as a marker that the server has already accepted
		// the profile.
		if (RecordStoreManager.openStore("display_profile"))
		{
			// Profile was already delivered
			profileLoaded = true;

			return;
		}

		parseLanguages();

		if (profiles.size() == 0)
		{
			// No language support
			return;
		}

		// Build the profile request in the background
		pendingResponse = new AsyncResult();
		pendingResponse.execute(
				new Task()
				{
					public final Object call()
						throws Exception
					{
						TypedVector numCharsList = new TypedVector(256);
						TypedVector nchars = new TypedVector(20);

						nchars.addElement(new Boolean(true));

						// Shared Integer instances for repeated widths
						Hashtable cacheTable = new Hashtable(512);
						Enumeration languageNameEnum = getProfiles().keys();

						// Returning null makes buildRequest leave the profile item out of the
						// request.
						if (!languageNameEnum.hasMoreElements())
						{
							return null;
						}

						while (languageNameEnum.hasMoreElements())
						{
							String profileName = (String)languageNameEnum.nextElement();
							int[] charRanges = (int[])getProfiles().get(profileName);
							collectWidths(profileName, charRanges[0], charRanges[1], nchars, cacheTable);
						}

						numCharsList.addElement(nchars);
						// The reported width is the game screen width minus 6.
						numCharsList.addInt(GameScreen.getInstance().getWidth() - 6);
						numCharsList.addInt(AppSettings.counter);
						numCharsList.addElement(AppConfig.deviceModel); // Model info
						byte[] profileInfo = TylvCodec.encode(numCharsList);

						// Has the same layout as buildAckRequest's request: zero, user id, type
						// code, empty string, encoded data, and version 1.
						TypedVector request = new TypedVector();
						request.addLong(0L);
						request.addLong(AppConfig.userId);
						request.addInt(1200);// Profile request
						request.addElement("");
						request.addElement(profileInfo);// Data
						request.addInt(1); // Version

						return request;
					}
				});
	}

	private static TypedVector fillWidths(String profileName, int start, int end, TypedVector nchars, Hashtable cacheTable)
	{
		// Adds six entries per language, one per font index 0 to 5. Each entry is [font index,
		// name, widths for codes start inclusive to end exclusive]. For example, range 65-91 gives
		// 26 widths per font.
		for (short fontI = 0; fontI < 6; ++fontI)
		{
			Font f = AppConfig.getFont(fontI);
			TypedVector charWidths = new TypedVector();
			charWidths.addElement(new Boolean(true));

			Integer width;
			Integer existing;

			for (int i = start; i < end; ++i)
			{
				// Test for caching
				width = new Integer(f.charWidth((char)i));

				// Widths take few distinct values, so every repeat reuses one shared Integer
				// across all fonts and languages.
				if ((existing = (Integer)cacheTable.get(width)) == null)
				{
					// New item to add to hashtable
					cacheTable.put(width, width);
				}
				else
				{
					width = existing;
				}

				charWidths.addElement(width);
			}

			TypedVector nchar = new TypedVector();
			nchar.addInt(fontI);
			nchar.addElement(profileName);
			nchar.addElement(charWidths);// Width for range start to end;

			nchars.addElement(nchar);
		}

		return nchars;
	}

	/** Builds the request carrying pending ad data, or null if there is none */
	private static TypedVector buildAckRequest()
	{
		byte[] collated = null;

		if ((collated = AdCache.instance.serializePending()) == null)
		{
			return null;
		}

		TypedVector updateInfo = new TypedVector();
		updateInfo.addLong(0L);
		updateInfo.addLong(AppConfig.userId);
		updateInfo.addInt(501);
		updateInfo.addElement("");
		updateInfo.addElement(collated);// Data
		updateInfo.addInt(1); // Version

		return updateInfo;
	}

	public final TypedVector buildRequest()
	{
		TypedVector itemsResult = null;
		TypedVector request;

		try
		{
			// Blocks until the background profile task finishes. It is cleared only after a
			// successful await.
			if (pendingResponse != null)
			{
				itemsResult = (TypedVector)pendingResponse.await();
				pendingResponse = null;
			}

			TypedVector updateInfo = buildAckRequest();
			TypedVector combinedVector = new TypedVector();

			if (itemsResult != null)
			{
				combinedVector.addElement(itemsResult);
			}

			if (updateInfo != null)
			{
				combinedVector.addElement(updateInfo);
			}

			// Subclass hook, called before the combined items are packed into the payload.
			onSent(combinedVector);

			TypedVector data = buildPayload(combinedVector);

			// The request is laid out as [payload, null, stored profile update or null].
			request = new TypedVector();
			request.addElement(data);
			request.addElement(null);

			TypedVector profileReq = loadPending();

			if (profileReq != null)
			{
				TypedVector updateProfile = new TypedVector();
				updateProfile.addElement(new Boolean(true));// Vector

				TypedVector updateProfileVector = profileReq.getVector(0);

				for (int n = 0; n < updateProfileVector.size(); ++n)
				{
					updateProfile.addElement(updateProfileVector.elementAt(n));
				}

				request.addElement(updateProfile);
			}
			else
			{
				request.addElement(null);
			}
		}
		catch (Exception e)
		{
			// Any failure, including one from the background task, makes the whole request null.
			request = null;
		}

		return request;
	}

	private static TypedVector buildPayload(TypedVector updateInfo)
	{
		TypedVector reqInfo = new TypedVector();

		// Status info
		long lastAck = loadAck();
		// The payload is [last acknowledgement, 0, update list], with null in place of the list
		// when there are no items.
		long updateId = 0;
		reqInfo.addLong(lastAck);
		reqInfo.addLong(updateId);

		if (updateInfo.size() > 0)
		{
			TypedVector updateItems = new TypedVector();
			// Update lists begin with Boolean true, followed by each item.
			updateItems.addElement(new Boolean(true));// Update Vector
			for (int n = 0; n < updateInfo.size(); ++n)
			{
				updateItems.addElement(updateInfo.elementAt(n));
			}

			reqInfo.addElement(updateItems);
		}
		else
		{
			reqInfo.addElement(null);// No Update Vector
		}

		return reqInfo;
	}

	/**
	 * Empty hooks that a subclass installed through setInstance can override.
	 */
	public void onSent(TypedVector updateInfoVector)
	{
		
	}

	public void onReceived(TypedVector updateInfo)
	{
		
	}

	public final void handleResponse(TypedVector response)
	{
		if (response != null)
		{
			// Element 1 of the response is laid out as [status, acknowledgement, ad argument, load
			// mode, ..., encoded update bytes at 5].
			TypedVector combined = response.getVector(1);

			if (combined != null)
			{
				try
				{
					int status = combined.getInt(0);
					long ackValue = combined.getLong(1);
					int loadMode = combined.getInt(3);

					if (status == 0)
					{
						AdCache.flushPendingStats();

						if (!profileLoaded)
						{
							// Remember that the profile has been delivered
							RecordStoreManager.createStore("display_profile");
							profileLoaded = true;
						}
					}
					else
					{
						// A non-zero status asks for the profile again, but that call returns at
						// once if the profile is already marked loaded.
						requestProfile();
					}

					TypedVector updateInfoVector = null;

					if (combined.getBytes(5) != null)
					{
						byte[] updateMsg = combined.getBytes(5);
						updateInfoVector = TylvCodec.decode(updateMsg);
					}

					// The acknowledgement is stored only when the load mode is 500.
					if (loadMode == 500)
					{
						AdCache.instance.processAd(updateInfoVector, combined.getInt(2));
						saveAck(ackValue);
					}

					if (loadMode == 600)
					{
						AsyncCommand.pendingResponse = updateInfoVector;
					}
					else
					{
						AsyncCommand.pendingResponse = null;
					}

					onReceived(combined);

					return;
				}
				catch (Exception e)
				{
					// Any parse or processing failure clears the pending command data and skips
					// onReceived.
					AsyncCommand.pendingResponse = null;

					return;
				}
			}

			requestProfile();

			return;
		}

		AsyncCommand.pendingResponse = null;
	}

	private static void saveAck(long ack)
	{
		TypedVector lastAckInfo = new TypedVector();
		lastAckInfo.addLong(ack);
		RecordStoreManager.saveRecord("piggyback_ack", 28004L, lastAckInfo);
	}

	private static long loadAck()
	{
		TypedVector ackList = RecordStoreManager.getRecords("piggyback_ack", 0L);

		// Gives 0 until an acknowledgement has been saved. Otherwise it reads the long from the
		// first record.
		if (ackList != null && ackList.size() > 0)
		{
			ackList = ackList.getVector(0);

			return ackList.getLong(0);
		}

		return 0;
	}

	private static TypedVector loadPending()
	{
		TypedVector updateProfile = RecordStoreManager.getRecords(ackKey, 0L);

		if (updateProfile != null && updateProfile.size() > 0)
		{
			return updateProfile;
		}

		return null;
	}

	public static final void parseLanguages()
	{
		String languagesSupported = MainMidlet.instance.getAppProperty("LanguageSupported");

		if (languagesSupported != null)
		{
			// Entries are name-start-end, separated by commas
			String[] languageList = AppConfig.splitString(languagesSupported, ",");

			for (int i = 0; i < languageList.length; ++i)
			{
				String[] languageRowSplit = AppConfig.splitString(languageList[i], "-");
				profiles.put(languageRowSplit[0], new int[]
				{
					Integer.parseInt(languageRowSplit[1]), Integer.parseInt(languageRowSplit[2])
				});
			}
		}
	}

	public static final void setInstance(PiggybackSync value)
	{
		instance = value;
	}

	public static final Hashtable getProfiles()
	{
		return profiles;
	}

	public static final TypedVector collectWidths(String profileName, int start, int end, TypedVector nchars, Hashtable cacheTable)
	{
		return fillWidths(profileName, start, end, nchars, cacheTable);
	}
}
