/*
 * Builds the extra payloads that ride along with a server request and reads the extra fields of
 * the reply. sendDisplayProfile starts a background task that measures character widths for each
 * configured language. getPendingPacket waits for that task and adds the ad log flushed from
 * AdStore, an acknowledgement of the last saved server time, and any queued record. handleResponse
 * stores the server time, applies ad updates and decides whether the profile must be sent again.
 * State is shared through static fields, and an existing "display_profile" record store marks the
 * profile as already sent across runs.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public class PiggybackManager {
  private static final String piggybackAckKey = "piggyback_items_ack";
  /**
   * Public and replaceable through setInstance, so a subclass can override the onPacketSent and
   * onPacketReceived hooks, which do nothing here.
   */
  public static PiggybackManager instance = new PiggybackManager();
  private static AsyncResult pendingTask;
  private static Hashtable languageSettings = new Hashtable();
  private static boolean displayProfileSent = false;

  public static final void sendDisplayProfile() {
    if (displayProfileSent) {
      return;
    }

    // When openStore reports true, the profile counts as sent and no task starts.
    if (RecordStoreManager.openStore("display_profile")) {
      displayProfileSent = true;
      return;
    }

    parseLanguageSupport();

    // Without a LanguageSupported property no task is created, so getPendingPacket sends no
    // profile.
    if (languageSettings.size() == 0) {
      return;
    }

    // The task runs alongside the caller; getPendingPacket blocks on it later.
    pendingTask = new AsyncResult();
    pendingTask.execute(new ResultTask() {
      public Object call() throws Exception {
        TypedVector displayBundle = new TypedVector(0x100);
        TypedVector charSetBundle;

        // Leads with Boolean true, as fontEntry, itemsAck and the queued-record list do, followed
        // by one entry per font per language.
        charSetBundle = new TypedVector(20);
        charSetBundle.addElement(new Boolean(true));

        Hashtable printedChars = new Hashtable(512);

        Enumeration languageKeys = PiggybackManager.getLanguageSettings().keys();

        if (!languageKeys.hasMoreElements())
          return null;

        while (languageKeys.hasMoreElements()) {
          String language = (String) languageKeys.nextElement();
          int[] rangeTable = (int[])PiggybackManager.getLanguageSettings().get(language);
          int lowerBound = rangeTable[0];
          int upperBound = rangeTable[1];

          PiggybackManager.collectCharWidths(language, lowerBound, upperBound, charSetBundle, printedChars);
        }
        displayBundle.addElement(charSetBundle);

        int canvasWidth = MainCanvas.getInstance().getWidth();
        // The reported width is the canvas width minus 6; a 240-pixel canvas gives 234.
        displayBundle.addInt(canvasWidth - 6);

        displayBundle.addInt(AppSettings.counter);
        displayBundle.addElement(AppSettings.deviceModel);

        byte[] displayBody = TylvCodec.encode(displayBundle);

        TypedVector tyBundle = new TypedVector();

        // Uses the same six-field packet layout as buildItemsPacket, with 1200 in place of 501 and
        // the encoded profile as body.
        tyBundle.addLong(0L);
        tyBundle.addLong(AppSettings.userId);
        tyBundle.addInt(1200);
        tyBundle.addElement("");
        tyBundle.addElement(displayBody);
        tyBundle.addInt(1);

        return tyBundle;
      }
    });
  }

  private static TypedVector buildCharWidths(String language,
                                    int startRange,
                                    int endRange,
                                    TypedVector parentBundle,
                                    Hashtable printedChars) {
    // Covers six font styles, 0 to 5. endRange is exclusive, so a 65 to 68 range yields widths for
    // codes 65, 66 and 67, giving 18 widths per language.
    for (short fontIndex = 0; fontIndex < 6; fontIndex++) {
      Font font = AppSettings.getFontByStyle(fontIndex);
      TypedVector fontEntry;

      fontEntry = new TypedVector();
      fontEntry.addElement(new Boolean(true));

      for (int charCode = startRange; charCode < endRange; charCode++) {
        char ch = (char) charCode;
        Integer charWidth = new Integer(font.charWidth(ch));

        // printedChars lets equal widths share one Integer across all fonts and languages of the
        // task, so the bundle holds a single object per distinct width.
        Integer cached = (Integer) printedChars.get(charWidth);

        if (cached == null) {
          printedChars.put(charWidth, charWidth);
        }
        else {
          charWidth = cached;
        }

        fontEntry.addElement(charWidth);
      }

      TypedVector mapBundle = new TypedVector();

      mapBundle.addInt(fontIndex);
      mapBundle.addElement(language);
      mapBundle.addElement(fontEntry);
      parentBundle.addElement(mapBundle);
    }

    return parentBundle;
  }

  private static TypedVector buildItemsPacket() {
    byte[] adPayload;

    // Without a flushed ad log, no items packet is built.
    if ((adPayload = AdStore.instance.flushLog()) == null) {
      return null;
    }

    TypedVector packetBundle = new TypedVector();

    packetBundle.addLong(0L);
    packetBundle.addLong(AppSettings.userId);
    packetBundle.addInt(501);
    packetBundle.addElement("");
    packetBundle.addElement(adPayload);
    packetBundle.addInt(1);

    return packetBundle;
  }

  public final TypedVector getPendingPacket() {
    TypedVector pendingPacket = null;

    try {
      TypedVector piggybackCharWidths = null;

      if (pendingTask != null) {
        // await blocks until the profile task finishes; clearing pendingTask means the profile
        // rides along only once.
        piggybackCharWidths = (TypedVector) pendingTask.await();
        pendingTask = null;
      }

      TypedVector piggybackItems = buildItemsPacket();

      TypedVector itemsPacket = new TypedVector();

      if (piggybackCharWidths != null) {
        itemsPacket.addElement(piggybackCharWidths);
      }

      if (piggybackItems != null) {
        itemsPacket.addElement(piggybackItems);
      }

      // The hook sees the items before they are wrapped into the acknowledgement.
      onPacketSent(itemsPacket);

      TypedVector itemsData = buildAckPacket(itemsPacket);

      // Result layout: the acknowledgement packet, a null, then the queued record's elements or
      // null.
      pendingPacket = new TypedVector();

      pendingPacket.addElement(itemsData);

      pendingPacket.addElement(null);

      TypedVector pendingRec;
      // Only the first record of the piggyback_items_ack store is used; its field 0 supplies the
      // extra packets.
      if ((pendingRec = loadPendingRecord()) != null) {
        TypedVector tyBundle;
        tyBundle = new TypedVector();

        tyBundle.addElement(new Boolean(true));

        TypedVector extraPackets = pendingRec.getVector(0);
        for (int i = 0; i < extraPackets.size(); i++) {
          tyBundle.addElement(extraPackets.elementAt(i));
        }

        pendingPacket.addElement(tyBundle);
      }
      else {
        pendingPacket.addElement(null);
      }
    }
    catch (Exception e) {
      pendingPacket = null;
    }

    return pendingPacket;
  }

  private static TypedVector buildAckPacket(TypedVector items) {
    TypedVector ackPacket = new TypedVector();

    long lastServerTime = loadAckTime();

    ackPacket.addLong(lastServerTime);

    // Always sent as zero, whatever the reply carried.
    long storeAge = 0L;

    ackPacket.addLong(storeAge);

    if (items.size() > 0) {
      TypedVector itemsAck;

      itemsAck = new TypedVector();

      itemsAck.addElement(new Boolean(true));

      for (int i = 0; i < items.size(); i++) {
        itemsAck.addElement(items.elementAt(i));
      }

      ackPacket.addElement(itemsAck);
    }
    else {
      ackPacket.addElement(null);
    }

    return ackPacket;
  }

  public final void handleResponse(TypedVector response) {
    if (response != null) {
      TypedVector responseVector;

      // The reply vector is read as int, long, int and int at fields 0 to 3, plus optional encoded
      // bytes at field 5.
      if ((responseVector = response.getVector(1)) != null) {
        int updateMarker = 0;
        long storeAge = 0L;
        int updateVer = 0;
        int loadMode = 0;
        TypedVector tylvBundle = null;

        try {
          updateMarker = responseVector.getInt(0);
          storeAge = responseVector.getLong(1);
          updateVer = responseVector.getInt(2);

          loadMode = responseVector.getInt(3);

          // Marker 0 restores the ad log and records the profile as sent; any other marker resends
          // it.
          if (updateMarker == 0) {
            AdStore.restoreLog();

            if (!displayProfileSent) {
              RecordStoreManager.createStore("display_profile");
              displayProfileSent = true;
            }
          }
          else {
            sendDisplayProfile();
          }

          if (responseVector.getBytes(5) != null) {
            byte[] tylvData = responseVector.getBytes(5);
            tylvBundle = TylvCodec.decode(tylvData);
          }

          // Mode 500 applies the ad action and saves the time, which the next acknowledgement
          // reports back through loadAckTime.
          if (loadMode == 500) {
            AdStore.instance.applyAdAction(tylvBundle, updateVer);
            saveAckTime(storeAge);
          }

          // Mode 600 hands the decoded bundle to AsyncActionTask; every other outcome, including a
          // failure or a null response, clears it.
          if (loadMode == 600) {
            AsyncActionTask.pendingResult = tylvBundle;
          }
          else {
            AsyncActionTask.pendingResult = null;
          }

          onPacketReceived(responseVector);
        }
        catch (Exception e) {
          AsyncActionTask.pendingResult = null;
        }
      }
      else {
        sendDisplayProfile();
      }
    }
    else {
      AsyncActionTask.pendingResult = null;
    }
  }

  private static void saveAckTime(long ackTime) {
    TypedVector timeBundle = new TypedVector();

    timeBundle.addLong(ackTime);

    RecordStoreManager.saveRecord("piggyback_ack", 28004L, timeBundle);
  }

  /**
   * Returns 0 when the store is missing or empty.
   */
  private static long loadAckTime() {
    long timestamp = 0L;

    TypedVector records;
    if ((records = RecordStoreManager.getRecords("piggyback_ack", 0)) != null) {
      if (records.size() > 0) {
        timestamp = records.getVector(0).getLong(0);
      }
    }

    return timestamp;
  }

  private static TypedVector loadPendingRecord() {
    TypedVector recordData;

    if ((recordData = RecordStoreManager.getRecords(piggybackAckKey, 0)) != null) {
      if (recordData.size() > 0) {
        return recordData;
      }
    }

    return null;
  }

  public static final void parseLanguageSupport() {
    String languageSupport = null;

    // Expects comma-separated entries of the form name-start-end; for example, "latin-32-127" is
    // stored as {32, 127}. An entry with fewer than three parts or a non-numeric bound throws.
    // Repeated calls overwrite entries with the same name.
    if ((languageSupport = AppSettings.getProperty("LanguageSupported")) != null) {
      String[] languages = AppSettings.splitString(languageSupport, ",");

      for (int i = 0; i < languages.length; i++) {
        String[] languageRange = AppSettings.splitString(languages[i], "-");

        int startRange = Integer.parseInt(languageRange[1]);
        int endRange = Integer.parseInt(languageRange[2]);

        languageSettings.put(languageRange[0], (new int[] {
          startRange, endRange
        }));
      }
    }
  }

  public void onPacketSent(TypedVector packet) {
  }

  public void onPacketReceived(TypedVector packet) {
  }

  public static final void setInstance(PiggybackManager instance) {
    PiggybackManager.instance = instance;
  }

  public static final Hashtable getLanguageSettings() {
    return languageSettings;
  }

  public static final TypedVector collectCharWidths(String language,
                                           int startRange,
                                           int endRange,
                                           TypedVector parentBundle,
                                           Hashtable printedChars) {
    return buildCharWidths(language, startRange, endRange, parentBundle, printedChars);
  }
}
