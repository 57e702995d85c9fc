/*
 * Runs each step of the client's network services (login, PIN entry, PIN change, sync, ULC
 * registration, termination, instrument upload, card save and card delete). Each handler either
 * fills an outgoing request vector or reads a reply vector, and which one it does depends on which
 * of the two is null. Handlers read user input from the current ServiceSession's extras and write
 * protocol headers such as SequenceNo into its headers. They move the session on by setting step
 * 5, or by changing the Service Id header and putting a follow-up request in serviceLog. Sync
 * replies carry one record each and are applied through handleRecordUpdate, while the static item
 * lists count the changes until buildSyncSummary turns them into a summary screen.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Held as a replaceable shared instance; dispatch refreshes context on every call, and the private
 * handlers and addCardDetails read context rather than taking the session as a parameter.
 */
public final class ActionHandler {

    /**
     * Key used by fillState, fillScreenData, appendScreenData and handleError to read and write
     * the content type; other methods use the same literal "Content Type" directly.
     */
    public String contentTypeKey = "Content Type";

    public String contentIdKey = "Content Id";

    /**
     * Session of the call in progress; dispatch reassigns it on every call, so handlers always see
     * the session being served, not one left over from an earlier step.
     */
    public ServiceSession context;

    /**
     * Flat list of string pairs: index 0 holds the heading and index 1 the running total, then
     * each later even index holds an item label and the odd index after it holds that label's
     * count as a decimal string. It is static, so every ActionHandler instance shares it.
     */
    private static TypedVector downloadedItems = new TypedVector();

    /**
     * Same pair layout as downloadedItems; within this class only initLists adds to it, so its
     * total stays "0" and it contributes just its heading row to the summary.
     */
    private static TypedVector uploadedItems = new TypedVector();

    /**
     * Set by the first sync step and cleared when a reply carries a non-positive ack id; it keeps
     * initLists from adding the heading pairs a second time within one sync.
     */
    private boolean initialized;

    private static ActionHandler instance = new ActionHandler();

    /*
     * Each handler is called with one of the two vectors null: while the
     * reply is null the request is filled, while the request is null the
     * reply is processed.
     */
    public final void dispatch(TypedVector request, TypedVector reply)
            throws Exception {
        context = ServiceSession.getCurrent();
        int serviceId = context.getServiceId();
        int step = context.getStep();
        // The service id picks the handler and the step picks the phase within it; an id with no
        // case falls through and does nothing.
        switch (serviceId) {
            case 1: // login service
                handleLogin(step, request, reply);
                return;

            case 2: // password entry service
                handleLoginPin(step, request, reply);
                return;

            case 3: // change pin service
                handlePinChange(step, request, reply);
                return;

            case 4: // sync service
                handleSyncRequest(step, request, reply);
                return;

            case 5: // ulc register service
                handleUlcPin(step, request, reply);
                return;

            case 6: // terminate service
                handleTerminate(step, request, reply);
                return;

            case 7: // Instrument Upload Service
                handleInstrumentUpload(step, request, reply);
                return;

            case 8: // save card service
                handleCardSave(step, request, reply);
                return;

            case 9: // delete card service
                handleCardDelete(step, request, reply);
                return;

        }
    }

    /**
     * Handles step 1 only. The request side sends the instrumentID from extras as a long, followed
     * by the ACTOTAC value. The reply side updates the stored instrument, adds it to the
     * instrument list, publishes it to AppState and sets step 5. Long.parseLong throws
     * NumberFormatException if instrumentID is not numeric.
     */
    private void handleInstrumentUpload(int i, TypedVector typedvector,
            TypedVector typedvector1) {
        Hashtable hashtable = context.headers;
        Hashtable hashtable1 = context.extras;
        switch (i) {
        case 1:
            String instrumentId = (String) hashtable1.get("instrumentID");
            TypedVector typedvector2 = InstrumentStore.loadInstrument(instrumentId);
            String actotac = (String) hashtable1.get("ACTOTAC");
            if (typedvector1 == null) {
                long id = Long.parseLong(instrumentId);
                TypedVector typedvector3 = new TypedVector();
                typedvector3.addLong(id);
                typedvector3.addElement(actotac);
                typedvector.addElement(typedvector3);
                hashtable.put("SequenceNo", "1");
            }
            if (typedvector == null) {
                // Index 6 of the stored instrument record is reset to an Integer 0 before the
                // record is listed and published.
                typedvector2.setElementAt(new Integer(0), 6);
                // passThrough returns its first argument unchanged, so the reply itself is what
                // addToInstrumentList receives, together with the stored record.
                TypedVector typedvector4 = passThrough(typedvector1,
                        typedvector2);
                InstrumentStore.addToInstrumentList(typedvector4,
                        typedvector2);
                TypedVector typedvector5 = new TypedVector(typedvector2);
                AppState.getInstance().data = typedvector5;
                context.setStep(5);
            }
        }
    }

    public final TypedVector passThrough(TypedVector typedvector,
            TypedVector typedvector1) {
        return typedvector;
    }

    /**
     * Runs on every sync step. The request side sends the last acknowledged id and echoes the step
     * as SequenceNo. The reply side is handled by processSyncResponse, which either applies one
     * record or, at the end, builds the summary.
     */
    private void handleSyncRequest(int i, TypedVector typedvector,
            TypedVector typedvector1) throws Exception {
        Hashtable hashtable = context.headers;
        if (!initialized) {
            initLists();
            initialized = true;
        }
        AppSettings.setProgressWidth(90);
        if (typedvector1 == null) {
            addSyncAck(typedvector);
            hashtable.put("SequenceNo", String.valueOf(i));
        }
        if (typedvector == null)
            processSyncResponse(typedvector1);
    }

    /**
     * Reply layout read here: index 1 is the ack id, 2 the action, 3 the record type, 4 a record
     * name, and 5 the record itself as bytes decoded through TylvCodec.
     */
    private void processSyncResponse(TypedVector typedvector) throws Exception {
        if (typedvector.getInt(0) != 0) {
            int i = typedvector.getInt(0);
        }
        long ackId = typedvector.getLong(1);
        // A zero or negative ack id means the server has no more records. The summary is placed in
        // cachedLog, step 5 is set, and the flag and both lists are reset so that the next sync
        // starts again from fresh headings.
        if (ackId <= 0L) {
            context.setStep(5);
            TypedVector typedvector1 = buildSyncSummary();
            context.cachedLog = typedvector1;
            initialized = false;
            downloadedItems.removeAllElements();
            uploadedItems.removeAllElements();
            return;
        } else {
            int action = typedvector.getInt(2);
            int recordType = typedvector.getInt(3);
            String recordName = typedvector.getString(4);
            DataInputStream stream = TylvCodec.openStream(typedvector
                    .getBytes(5));
            TypedVector typedvector2 = TylvCodec.decodeFrom(stream);
            handleRecordUpdate(action, recordType, recordName, typedvector2);
            // The ack id is saved to record 5000 of sync_ack only after handleRecordUpdate
            // returns; if that call throws, the next request still carries the previous id.
            TypedVector typedvector3 = new TypedVector();
            typedvector3.addLong(ackId);
            RecordStoreManager.saveRecord("sync_ack", 5000L, typedvector3);
            return;
        }
    }

    /**
     * Builds the summary screen data as a two-column table. The first column takes the
     * even-indexed strings (labels) of both item lists and the second column the odd-indexed ones
     * (counts), with downloaded rows first. The result is wrapped under the name "sync summary"
     * with the column count and the title "Sync Summary".
     */
    private TypedVector buildSyncSummary() {
        TypedVector typedvector = new TypedVector();
        TypedVector typedvector1 = collectItems(0);
        TypedVector typedvector2 = collectItems(1);
        typedvector.addElement(" ");
        typedvector.addInt(2);
        int i = 0;
        int k = 1;
        int l = 2;
        TypedVector typedvector5 = new TypedVector();
        // One header cell per column, each holding whatever AppSettings.longestString returns for
        // that column's strings.
        for (int i1 = 0; i1 < l; i1++) {
            TypedVector typedvector6;
            (typedvector6 = new TypedVector()).addShort((short) i);
            typedvector6.addInt(k);
            if (i1 == 0)
                typedvector6.addElement(AppSettings
                        .longestString(typedvector1));
            else
                typedvector6.addElement(AppSettings
                        .longestString(typedvector2));
            typedvector5.addElement(typedvector6);
        }

        typedvector.addElement(typedvector5);
        TypedVector typedvector3 = new TypedVector();
        // Each list holds whole pairs, so half the combined size is the row count. With downloaded
        // [heading, 1, Items (NEW), 1] and uploaded [heading, 0], this gives (4+2)/2 = 3 rows, and
        // row j takes index j of both columns.
        for (int j = 0; j < (downloadedItems.size() + uploadedItems.size()) / 2; j++) {
            TypedVector typedvector7;
            (typedvector7 = new TypedVector()).addShort((short) i);
            typedvector7.addInt(k);
            TypedVector typedvector10 = new TypedVector();
            for (int i2 = 0; i2 < l; i2++) {
                TypedVector typedvector11 = new TypedVector();
                if (i2 == 0)
                    typedvector11.addElement(typedvector1.getString(j));
                else
                    typedvector11.addElement(typedvector2.getString(j));
                typedvector11.addInt(3506660);
                typedvector10.addElement(typedvector11);
            }
            typedvector7.addElement(typedvector10);
            typedvector3.addElement(typedvector7);
        }
        typedvector.addElement(typedvector3);
        typedvector.addElement(null);
        // The outer vector holds the name twice, the column count, then a vector containing the
        // title vector and the table built above.
        TypedVector typedvector4 = new TypedVector();
        typedvector4.addElement("sync summary");
        typedvector4.addElement("sync summary");
        typedvector4.addElement(new Integer(l));
        TypedVector typedvector8 = new TypedVector();
        TypedVector typedvector9;
        (typedvector9 = new TypedVector()).addElement("Sync Summary");
        typedvector8.addElement(typedvector9);
        typedvector8.addElement(typedvector);
        typedvector4.addElement(typedvector8);
        return typedvector4;
    }

    /**
     * Collects every second string starting at offset i, first from downloadedItems and then from
     * uploadedItems. Offset 0 yields labels and offset 1 yields counts, and because both lists
     * hold whole pairs, both calls return vectors of equal length.
     */
    private TypedVector collectItems(int i) {
        TypedVector typedvector = new TypedVector();
        for (int k = i; k < downloadedItems.size(); k += 2) {
            typedvector.addElement(downloadedItems.getString(k));
        }

        for (int l = i; l < uploadedItems.size(); l += 2) {
            typedvector.addElement(uploadedItems.getString(l));
        }

        return typedvector;
    }

    /**
     * Appends the sync request entry: the last saved ack id (0 when record 5000 of sync_ack does
     * not exist yet, as on a first sync), then a long 0, then an empty list.
     */
    public final void addSyncAck(TypedVector typedvector) {
        TypedVector typedvector1;
        (typedvector1 = new TypedVector()).addLong(loadLongValue("sync_ack",
                (short) 5000));
        typedvector1.addLong(0L);
        typedvector1.addElement(newEmptyList());
        typedvector.addElement(typedvector1);
    }

    public final TypedVector newEmptyList() {
        return new TypedVector();
    }

    /**
     * Returns false whatever it is given.
     */
    public final boolean acceptUpdate(TypedVector typedvector,
            ServiceSession servicesession) {
        return false;
    }

    /**
     * Step 1 request: hashes the PIN and sends it with the user name, the version string, the
     * locale and a null. Step 1 reply: marks the login in store war, creates device info from the
     * reply, sets the Service Id header to 2 and builds a follow-up request into serviceLog. Step
     * 2 goes to handleLogout.
     */
    private void handleLogin(int i, TypedVector typedvector,
            TypedVector typedvector1) {
        Hashtable hashtable = context.headers;
        Hashtable hashtable1 = context.extras;
        switch (i) { // service.step
        case 1:
            AppSettings.setProgressWidth(50);
            // SequenceNo is written on both the request and the reply side of step 1.
            hashtable.put("SequenceNo", String.valueOf(i));
            String pin = (String) hashtable1.get("PIN");
            // Record 1 of User_Id_Store must exist before login: index 1 is read as otac and index
            // 2 as the user name.
            TypedVector typedvector2 = RecordStoreManager.getRecord(
                    "User_Id_Store", 1L);
            String userName = typedvector2.getString(2);
            String otac = typedvector2.getString(1);
            if (typedvector1 == null) {
                // secretKey is replaced by the SHA-1 hash of otac before the PIN is hashed for
                // sending.
                CryptoUtils.secretKey = CryptoUtils
                        .sha1Hash(otac.getBytes());
                byte pinHash[] = CryptoUtils.hashWithSalt(
                        pin.getBytes(), true);
                TypedVector typedvector4;
                (typedvector4 = new TypedVector()).addElement(userName);
                typedvector4.addElement(pinHash);
                typedvector4.addElement(AppSettings.versionString);
                typedvector4.addElement("en_US");
                typedvector4.addElement(null);
                typedvector.addElement(typedvector4);
                return;
            }
            if (typedvector == null) {
                // Record 1 of store war is written with the int 1 on every successful login reply.
                RecordStoreManager.createStore("war");
                TypedVector typedvector5;
                (typedvector5 = new TypedVector()).addInt(1);
                RecordStoreManager.saveRecord("war", 1L,
                        typedvector5);
                DeviceInfo.createDeviceInfo(userName, otac, typedvector1);
                hashtable.put("Service Id", String.valueOf(2));
                context.serviceLog = RequestDispatcher.buildRequest(
                        1, null);
                // The PIN is passed on under LOGINPIN, the key handleLoginPin reads on its next
                // call.
                context.extras.put("LOGINPIN", pin);
                AppSettings
                        .storeStartupConfig(
                                ScreenNavigator.instance.currentScreenName,
                                "meramobicategorylist",
                                "meramobicategorylist");
                return;
            }
            break;
        case 2:
            handleLogout(typedvector1);
            break;
        }
    }

    /**
     * Used for step 2 of login, PIN change and ULC registration. It ends the service at step 5,
     * sets device status 2 and stores the startup screen config.
     */
    private void handleLogout(TypedVector typedvector1) {
        context.setStep(5);
        DeviceInfo.setStatus(2);
        byte abyte0[] = typedvector1.getBytes(0);
        AppSettings
                .storeStartupConfig(ScreenNavigator.instance.currentScreenName,
                        "meramobicategorylist", "meramobicategorylist");
    }

    /**
     * Steps 1 and 2 share one body. On the request side, device status 3, 4, 6 or 7 switches the
     * session to step 2 with the stored registration as params and SequenceNo "2"; any other
     * status prepares a message from the PIN and echoes the current step. Either way a single
     * empty byte array is sent. A reply sets status 2 and step 5.
     */
    private void handleLoginPin(int i, TypedVector typedvector,
            TypedVector typedvector1) {
        Hashtable hashtable = context.headers;
        Hashtable hashtable1 = context.extras;
        switch (i) {
        case 1:
        case 2:
            String pin = (String) hashtable1.get("LOGINPIN");
            // The key is a hash of LOGINPIN and the salt is the device key; both are set on every
            // call, on both the request and the reply side.
            CryptoUtils.secretKey = CryptoUtils.hashWithSalt(pin.getBytes(),
                    false);
            CryptoUtils.randomSalt = DeviceInfo.getDeviceKey();
            AppSettings.setProgressWidth(50);
            if (typedvector1 == null) {
                BlockingRequestAction.deny();
                switch (DeviceInfo.getStatus()) {

                // Statuses 4, 6 and 7 are the ones handleUlcPin, handleTerminate and
                // handlePinChange save before they set Service Id 2 and pass a PIN through
                // LOGINPIN.
                case 3:
                case 4:
                case 6:
                case 7:
                    context.setParams(DeviceInfo.getRegistration());
                    hashtable.put("SequenceNo", "2");
                    context.setStep(2);
                    break;

                default:
                    ResponseMessage.prepareMessage(pin);
                    hashtable.put("SequenceNo", String.valueOf(i));
                    break;
                }
                TypedVector typedvector2;
                (typedvector2 = new TypedVector()).addElement(new byte[0]);
                typedvector.addElement(typedvector2);
                return;
            }
            if (typedvector == null) {
                DeviceInfo.setStatus(2);
                context.setStep(5);
            }
            break;
        }
    }

    /**
     * Step 1 request: salts with the device key, keys with a hash of the old PIN and sends the
     * hashed new PIN. Step 1 reply: saves the salt into device info, sets status 7 and hands the
     * new PIN to password entry. Step 2 reply goes to handleLogout.
     */
    private void handlePinChange(int i, TypedVector typedvector,
            TypedVector typedvector1) {
        Hashtable hashtable = context.headers;
        Hashtable hashtable1 = context.extras;
        switch (i) {
        case 1:
            NetworkService.getInstance().onBegin();
            String oldPin = (String) hashtable1.get("OldPIN");
            String newPin = (String) hashtable1.get("NewPIN");
            // Checked before either branch, so a same-PIN change is never sent; code 100 matches
            // handleError's case 100, which sets no redirect.
            if (newPin.equals(oldPin))
                throw new ServiceException(100L,
                        "Old and new PIN can not be same");
            AppSettings.setProgressWidth(50);
            if (typedvector1 == null) {
                CryptoUtils.randomSalt = DeviceInfo.getDeviceKey();
                hashtable.put("SequenceNo", String.valueOf(i));
                CryptoUtils.secretKey = CryptoUtils.hashWithSalt(oldPin
                        .getBytes(), false);
                byte newPinHash[] = CryptoUtils.hashWithSalt(newPin.getBytes(),
                        true);
                TypedVector typedvector2;
                (typedvector2 = new TypedVector()).addElement(newPinHash);
                typedvector.addElement(typedvector2);
                return;
            }
            if (typedvector == null) {
                // Index 3 of device info takes the current salt, and the vector is saved as record
                // 1 of device_info before status 7 is set.
                DeviceInfo.deviceInfo.setElementAt(CryptoUtils.randomSalt,
                        3);
                RecordStoreManager.saveRecord("device_info", 1L,
                        DeviceInfo.deviceInfo);
                DeviceInfo.setStatusAndSave(7);
                hashtable.put("Service Id", String.valueOf(2));
                // The new PIN replaces LOGINPIN, so the password entry step that follows logs in
                // with it.
                context.extras.put("LOGINPIN", newPin);
                AppSettings.storeStartupConfig(Screens.loginScreen, null,
                        null);
                return;
            }
            break;

        case 2:
            if (typedvector == null)
                handleLogout(typedvector1);
            break;
        }
    }

    /**
     * Step 1 request: keys with the SHA-1 hash of the ULC value and sends the hashed ULC PIN. Step
     * 1 reply: stores the salt at device info index 3, sets status 4, builds a follow-up request
     * and passes the ULC PIN on as LOGINPIN. Step 2 goes to handleLogout.
     */
    private void handleUlcPin(int i, TypedVector typedvector,
            TypedVector typedvector1) {
        Hashtable hashtable = context.headers;
        Hashtable hashtable1 = context.extras;
        switch (i) {
        case 1:
            AppSettings.setProgressWidth(50);
            String ulc = (String) hashtable1.get("ULC");
            String ulcPin = (String) hashtable1.get("ULCPIN");
            if (typedvector1 == null) {
                hashtable.put("SequenceNo", String.valueOf(i));
                CryptoUtils.secretKey = CryptoUtils
                        .sha1Hash(ulc.getBytes());
                byte pinHash[] = CryptoUtils.hashWithSalt(
                        ulcPin.getBytes(), true);
                TypedVector typedvector2;
                (typedvector2 = new TypedVector()).addElement(pinHash);
                typedvector.addElement(typedvector2);
                return;
            }
            if (typedvector == null) {
                DeviceInfo.deviceInfo.setElementAt(CryptoUtils.randomSalt,
                        3);
                DeviceInfo.setStatusAndSave(4);
                context.serviceLog = RequestDispatcher
                        .buildRequest(1, null);
                hashtable.put("Service Id", String.valueOf(2));
                context.extras.put("LOGINPIN", ulcPin);
                AppSettings.storeStartupConfig(Screens.loginScreen, null,
                        null);
                return;
            }
            break;
        case 2:
            handleLogout(typedvector1);
            break;
        }
    }

    /**
     * Step 1 request: sends an empty byte array under a key hashed from TERMINATEPIN. Step 1
     * reply: deletes the instrument stores, sets status 6 and re-enters password entry with the
     * terminate PIN. Step 2 reply: resets status to 0, deletes record stores, ends at step 5 and
     * routes to the terminate-success screen.
     */
    private void handleTerminate(int i, TypedVector typedvector,
            TypedVector typedvector1) {
        Hashtable hashtable = context.headers;
        Hashtable hashtable1 = context.extras;
        NetworkService.getInstance().onBegin();
        switch (i) {
        case 1:
            String pin = (String) hashtable1.get("TERMINATEPIN");
            AppSettings.setProgressWidth(50);
            if (typedvector1 == null) {
                hashtable.put("SequenceNo", String.valueOf(i));
                CryptoUtils.secretKey = CryptoUtils.hashWithSalt(pin
                        .getBytes(), false);
                TypedVector typedvector2;
                (typedvector2 = new TypedVector()).addElement(new byte[0]);
                typedvector.addElement(typedvector2);
                return;
            }
            if (typedvector == null) {
                // Any exception from deleting either store is swallowed, so the status change and
                // routing below still run.
                try {
                    RecordStoreManager.deleteStore("instrument list");
                    RecordStoreManager.deleteStore("inst_obj");

                } catch (Exception exception) {
                }
                DeviceInfo.setStatusAndSave(6);
                hashtable.put("Service Id", String.valueOf(2));
                hashtable1.put("LOGINPIN", (String) hashtable1
                        .get("TERMINATEPIN"));
                AppSettings.storeStartupConfig(Screens.loginScreen, null,
                        null);
                return;
            }
            break;

        case 2:
            if (typedvector == null) {
                DeviceInfo.setStatus(0);
                String storeNames[];
                // Names come from RecordStore.listRecordStores, which returns null when the suite
                // has no stores; the same array is passed through filterAdKeys and then to
                // deleteStores.
                AppSettings
                        .filterAdKeys(storeNames = RecordStore.listRecordStores());
                RecordStoreManager.deleteStores(storeNames);
                context.setStep(5);
                hashtable.put("Screen Id", "terminate successful screen");
                hashtable.put("Content Type", "terminate successful");
                hashtable.put("Content Id", "terminate successful");
            }
            break;
        }
    }

    /**
     * The request sends a card with id 0 built from extras. The reply is saved through both
     * saveInstruments and saveInstrument, then step 5 is set and NextActionId is set to "3".
     */
    private void handleCardSave(int i, TypedVector typedvector,
            TypedVector typedvector1) {
        switch (i) {
        case 1:
            if (typedvector1 == null) {
                long cardId = 0L;
                addCardDetails(cardId, typedvector);
                context.headers.put("SequenceNo", "1");
            }
            if (typedvector == null) {
                InstrumentStore.saveInstruments(typedvector1);
                InstrumentStore.saveInstrument(typedvector1);
                context.setStep(5);
                context.headers.put("NextActionId", String.valueOf(3));
            }
            break;
        }
    }

    /**
     * The card id comes from extras under Content Id and must parse as a long. The reply's first
     * long names the instrument to delete.
     */
    private void handleCardDelete(int i, TypedVector typedvector,
            TypedVector typedvector1) {
        switch (i) {
        case 1:
            if (typedvector1 == null) {
                long cardId = Long.parseLong((String)context.extras.get("Content Id"));
                addCardDetails(cardId, typedvector);
                context.headers.put("SequenceNo", "1");
            }
            if (typedvector == null) {
                InstrumentStore.deleteInstrument(typedvector1.getLong(0));
                context.setStep(5);
            }
            break;
        }
    }

    /**
     * Field order in the card vector: id, name, type id, holder name, card number, then the expiry
     * only when present, so a missing expiry gives five elements instead of six.
     */
    private void addCardDetails(long cardId, TypedVector request) {
        TypedVector card = new TypedVector();
        String cardName = (String) context.extras.get("cardName");
        String cardTypeId = (String) context.extras.get("cardType_ID");
        String holderName = (String) context.extras.get("holderName");
        String cardNumber = (String) context.extras.get("cardNumber");
        String expiryDate = (String) context.extras.get("expiryDate");
        card.addLong(cardId);
        card.addElement(cardName);
        card.addElement(cardTypeId);
        card.addElement(holderName);
        card.addElement(cardNumber);
        if (expiryDate != null) {
            // Keeps characters 0 to 2 and from 5 onward, dropping characters 3 and 4: "abcdefg"
            // becomes "abcfg". A value shorter than 5 characters makes substring throw
            // StringIndexOutOfBoundsException.
            String expiry = (new StringBuffer()).append(expiryDate.substring(0, 3))
                    .append(expiryDate.substring(5)).toString();
            card.addElement(expiry);
        }
        request.addElement(card);
    }

    /**
     * Replaces what getInstance returns; the static item lists stay shared across instances.
     */
    public static final void setInstance(ActionHandler handler) {
        instance = handler;
    }

    public static final ActionHandler getInstance() {
        return instance;
    }

    /**
     * Acts only when index 1 of the response is not 1 and the id is 998. In that case the vector
     * at index 3, if present, gives element 1 to store as a record and as a receipt together with
     * element 0. Returns false in every case.
     */
    public final boolean handleServerResponse(int i,
            TypedVector typedvector) {
        if (typedvector.getInt(1) != 1) {
            switch (i) {
            default:
                break;

            case 998:
                TypedVector typedvector1;
                if ((typedvector1 = typedvector.getVector(3)) != null) {
                    AppSettings.storeRecord(typedvector1.getVector(1));
                    InstrumentStore.saveReceipt(typedvector1.getVector(1),
                            typedvector1.getVector(0));
                }
                break;
            }
        }
        return false;
    }

    /**
     * Returns element 0 of the record, or 0 when getRecord gives null; addSyncAck relies on this 0
     * on a first sync.
     */
    public static final long loadLongValue(String storeName, short recordId) {
        TypedVector typedvector;
        if ((typedvector = RecordStoreManager.getRecord(storeName, recordId)) == null) {
            return 0L;
        } else {
            return typedvector.getLong(0);
        }
    }

    /**
     * Type 20 rebuilds the user profile from first name, last name and login id in the hashtable
     * at index 0, inserting on action 1 and saving on action 2; any other action does nothing.
     * Type 70 handles instruments. Other types go to handleItemUpdate.
     */
    public final void handleRecordUpdate(int i, int j, String s,
            TypedVector typedvector) throws Exception {
        switch (j) {
        case 20:
            TypedVector typedvector1 = new TypedVector();
            Hashtable hashtable = typedvector.getHashtable(0);
            typedvector1.addElement(hashtable.get("Name_First"));
            typedvector1.addElement(hashtable.get("Name_Last"));
            typedvector1.addElement(hashtable.get("LoginId"));
            if (i == 1) {
                RecordStoreManager.insertRecord("user_profile", 8000L,
                        typedvector1);
                countItem("Items (NEW)", downloadedItems);
                return;
            }
            if (i == 2) {
                RecordStoreManager.saveRecord("user_profile", 8000L,
                        typedvector1);
                countItem("Items (UPDATE)", downloadedItems);
                return;
            }
            break;

        case 70:
            long l = typedvector.getLong(0);
            // A removal is counted only when deleteInstrument reports success. Action 2 applies
            // only when an inst_obj record with that id already exists, so an update for an
            // unknown instrument is neither saved nor counted.
            if (i == 3) {
                if (InstrumentStore.deleteInstrument(l))
                    countItem("Items (REMOVE)", downloadedItems);
            } else if (i == 1
                    || (i == 2 && RecordStoreManager.getRecord("inst_obj", l) != null)) {
                InstrumentStore.saveInstruments(typedvector);
                InstrumentStore.saveInstrument(typedvector);
                if (i == 1)
                    countItem("Items (NEW)", downloadedItems);
                else
                    countItem("Items (UPDATE)", downloadedItems);
            }
            break;

        default:
            handleItemUpdate(i, j, s, typedvector);
            break;
        }
    }

    /**
     * Action 101 deletes the instrument whose id is the first long of the user's listB when it is
     * set, and otherwise of the user's cache.
     */
    public final void handleScreenAction(ServiceSession servicesession, int i)
            throws Exception {
        switch (i) {
        case 101:
            TypedVector typedvector1 = servicesession.user.getCache();
            if (servicesession.user.listB != null)
                typedvector1 = servicesession.user.listB;
            long l = typedvector1.getLong(0);
            InstrumentStore.deleteInstrument(l);
            break;
        }
    }

    /**
     * Counts every call before looking at the type: as NEW when i is 1 and as UPDATE for any other
     * value. For type 81, the vector at index 0 is a list of entries; when isNull(0) is false,
     * each entry's element 1 is stored and saved as a receipt with element 0.
     */
    public final void handleItemUpdate(int i, int j, String s,
            TypedVector typedvector) {
        if (i == 1)
            countItem("Items (NEW)", downloadedItems);
        else
            countItem("Items (UPDATE)", downloadedItems);
        switch (j) {
        case 81:
            TypedVector typedvector1;
            if (!(typedvector1 = typedvector.getVector(0)).isNull(0)) {
                for (int k = 0; k < typedvector1.size(); k++) {
                    AppSettings.storeRecord(typedvector1.getVector(k).getVector(
                            1));
                    InstrumentStore.saveReceipt(typedvector1.getVector(k)
                            .getVector(1), typedvector1.getVector(k).getVector(
                            0));
                }

            }
            break;
        }
    }

    /**
     * Puts each list's heading at index 0 and count "0" at index 1; countItem parses index 1 as
     * the total, so this must run before any countItem call.
     */
    private void initLists() {
        uploadedItems.addElement("Uploaded Items");
        uploadedItems.addElement("0");
        downloadedItems.addElement("Downloaded Items");
        downloadedItems.addElement("0");
    }

    /**
     * Adds one to the total at index 1, then searches the even indexes for itemName. A match adds
     * one to the count after it; otherwise the name is appended with count "1". Example: on
     * [Downloaded Items, 0], a first "Items (NEW)" gives [Downloaded Items, 1, Items (NEW), 1]. A
     * non-numeric index 1 makes parseInt throw NumberFormatException.
     */
    public static final void countItem(String itemName, TypedVector typedvector) {
        typedvector.setElementAt((new StringBuffer()).append("").append(
                Integer.parseInt(typedvector.getString(1)) + 1).toString(), 1);
        for (int i = 0; i < typedvector.size(); i += 2) {
            if (typedvector.getString(i) == itemName) {
                downloadedItems.setElementAt(
                        (new StringBuffer()).append("").append(
                                Integer.parseInt(typedvector.getString(i + 1)) + 1)
                                .toString(), i + 1);
                return;
            }
        }

        typedvector.addElement(itemName);
        typedvector.addElement("1");
    }

    /**
     * Case 101 sets element 1 to a Long 0. Case 998 sets index 5 to a six-element vector: extras,
     * params, params' content type and id, application id and midlet version; the target must
     * already have at least six elements.
     */
    public final void fillState(int i, TypedVector typedvector) {
        switch (i) {
        case 101:
            typedvector.setElementAt(new Long(0L), 1);
            break;
        case 998:
            ServiceSession servicesession = ServiceSession.getCurrent();
            BlockingRequestAction.deny();
            Hashtable hashtable1 = servicesession.params;
            TypedVector typedvector1;
            (typedvector1 = new TypedVector()).addElement(servicesession.extras);
            typedvector1.addElement(hashtable1);
            typedvector1.addElement(hashtable1.get(contentTypeKey));
            typedvector1.addElement(hashtable1.get(contentIdKey));
            typedvector1.addElement(AppSettings.applicationId);
            typedvector1.addElement(AppSettings.middletVersion);
            typedvector.setElementAt(typedvector1, 5);
            break;
        }
    }

    /**
     * For 998, builds the same six-element vector as fillState at index 5. Before that, when
     * params carries preInitScreenContentType, it builds a request with code 5 from the
     * preInitScreen content type, content id and screen id and puts it in serviceLog.
     */
    public final void fillScreenData(int i, TypedVector typedvector) {
        switch (i) {

        case 998:
            BlockingRequestAction.deny();
            ServiceSession servicesession = ServiceSession.getCurrent();
            Hashtable hashtable2 = servicesession.params;
            if (hashtable2.get("preInitScreenContentType") != null
                    || hashtable2.get("preInitScreenContentType") != null
                    || hashtable2.get("preInitScreenContentType") != null) {
                Hashtable hashtable = new Hashtable();
                hashtable.put(contentTypeKey, hashtable2
                        .get("preInitScreenContentType"));
                hashtable.put(contentIdKey, hashtable2
                        .get("preInitScreenContentId"));
                hashtable.put("Screen Id", hashtable2
                        .get("preInitScreenScreenId"));
                servicesession.serviceLog = RequestDispatcher.buildRequest(5,
                        hashtable);
            }
            TypedVector typedvector1;
            (typedvector1 = new TypedVector()).addElement(servicesession.extras);
            typedvector1.addElement(hashtable2);
            typedvector1.addElement(hashtable2.get(contentTypeKey));
            typedvector1.addElement(hashtable2.get(contentIdKey));
            typedvector1.addElement(AppSettings.applicationId);
            typedvector1.addElement(AppSettings.middletVersion);
            typedvector.setElementAt(typedvector1, 5);
            break;
        }
    }

    /**
     * Builds the same six-element vector as fillState for 998 but appends it instead of setting
     * index 5, so the target may be empty.
     */
    public final void appendScreenData(int i, TypedVector typedvector) {
        switch (i) {
        case 998:
            ServiceSession servicesession = ServiceSession.getCurrent();
            Hashtable hashtable1 = servicesession.params;
            TypedVector typedvector1;
            (typedvector1 = new TypedVector()).addElement(servicesession.extras);
            typedvector1.addElement(hashtable1);
            typedvector1.addElement(hashtable1.get(contentTypeKey));
            typedvector1.addElement(hashtable1.get(contentIdKey));
            typedvector1.addElement(AppSettings.applicationId);
            typedvector1.addElement(AppSettings.middletVersion);
            typedvector.addElement(typedvector1);
            break;
        }
    }

    /**
     * Codes 11041 and 11071 delete record stores and go to the startup screen named in the app
     * properties; 11051 builds a request with code 1; 11091 and 110071 route through their
     * helpers; 100 sets nothing. Any other code: for service 998, a screen pushed over the login
     * screen is requested again; otherwise routeScreen decides, and a false result skips the
     * message screen.
     */
    public final boolean handleError(ServiceSession servicesession,
            ServiceException serviceexception) {
        Hashtable hashtable = new Hashtable();
        boolean flag = true;
        int errorCode = (int) serviceexception.code;
        switch (errorCode) {

        default:
            if (servicesession.getServiceId() == 998) {
                flag = true;
                // The popped screen's title, subtitle and name become the content type, content id
                // and screen id of the new request.
                if (ScreenNavigator.instance.previousScreen.screenName.equals(Screens.loginScreen)) {
                    FormScreen screen = ScreenNavigator.instance.popScreen();
                    Hashtable hashtable1 = new Hashtable();
                    hashtable1.put(contentTypeKey, screen.title);
                    hashtable1.put(contentIdKey, screen.subtitle);
                    hashtable1.put("Screen Id", screen.screenName);
                    servicesession.serviceLog = RequestDispatcher.buildRequest(3, hashtable1);
                }
            } else {
                if (!routeScreen(hashtable, servicesession, errorCode))
                    flag = false;
            }
            break;

        case 11041:
        case 11071:
            String as[];
            AppSettings.filterAdKeys(as = RecordStore.listRecordStores());
            RecordStoreManager.deleteStores(as);
            hashtable.put("Screen Id", AppMidlet.instance
                    .getAppProperty("StartUpScreenId"));
            hashtable.put("Content Id", AppMidlet.instance
                    .getAppProperty("StartUpContentId"));
            hashtable.put("Content Type", AppSettings.startupId);
            servicesession.serviceLog = RequestDispatcher.buildRequest(3,
                    hashtable);
            break;

        case 11051:
            servicesession.serviceLog = RequestDispatcher.buildRequest(1,
                    null);
            break;

        case 11091:
            goToServiceScreen(servicesession, hashtable);
            break;

        case 110071:
            markDeviceInfo(servicesession, hashtable);
            break;

        case 100:
            break;
        }

        // Only severity 1 with flag set shows a MessageScreen, which is given serviceLog as set
        // above, and returns true; every other case returns what handleBillError returns.
        if (flag && serviceexception.severity == 1) {
            servicesession.finish(true);
            MessageScreen messagescreen = new MessageScreen(
                    serviceexception, servicesession.serviceLog, null, 1);
            messagescreen.show();
            return true;
        }
        return handleBillError(servicesession, serviceexception);
    }

    /**
     * Only a device in status 2 is sent to the change PIN screen; any other status leaves
     * serviceLog as it was.
     */
    private void goToServiceScreen(ServiceSession servicesession,
            Hashtable hashtable) {
        if (DeviceInfo.getStatus() == 2) {
            hashtable.put("Screen Id", Screens.changePinScreen);
            servicesession.serviceLog = RequestDispatcher.buildRequest(3,hashtable);
        }
    }

    /**
     * Sets device info index 0 to an Integer 1, saves it as record 1 of device_info and routes to
     * the unlock screen.
     */
    private void markDeviceInfo(ServiceSession servicesession,
            Hashtable hashtable) {
        DeviceInfo.deviceInfo.setElementAt(new Integer(1), 0);
        RecordStoreManager.saveRecord("device_info", 1L,
                DeviceInfo.deviceInfo);
        hashtable.put("Screen Id", Screens.unlockScreen);
        servicesession.serviceLog = RequestDispatcher
                .buildRequest(3, hashtable);
    }

    /**
     * For service 101 with code 53021, deletes the cached instrument and builds a request with
     * code 101 for the bills card list, with the current screen as its home screen. flag is never
     * changed, so this always returns false.
     */
    public final boolean handleBillError(ServiceSession servicesession,
            ServiceException serviceexception) {
        boolean flag = false;
        switch (servicesession.getServiceId()) {
        case 101:
            if (serviceexception.code == 53021) {
                TypedVector typedvector2 = servicesession.user.getCache();
                InstrumentStore.deleteInstrument(typedvector2.getLong(0));
                Hashtable hashtable1 = new Hashtable();
                hashtable1.put("Screen Id", "card list screen");
                hashtable1.put("Content Id", "bill");
                hashtable1.put("Content Type", "instrument list");
                hashtable1.put("Screen Title", "Bills");
                hashtable1.put("UseTxHomeScreen", "");
                hashtable1.put("CreateList", "");
                hashtable1.put("ItemParam_SetTxToInstrument", "");
                hashtable1.put("ItemParam_SetTxHomeScreen", "");
                hashtable1.put(ActionRouter.homeScreenIdKey,
					ScreenNavigator.instance.currentScreenName);
                hashtable1.put(ActionRouter.homeScreenContentTypeKey,
					"main");
                hashtable1.put(ActionRouter.homeScreenContentIdKey,
					"main");
                servicesession.serviceLog = RequestDispatcher.buildRequest(
                        101, hashtable1);
            }
            break;
        }
        return flag;
    }

    /**
     * Returns false when no device info is loaded. Status 7 shows pcwScreen. If the previous
     * screen is the login screen, login is shown unless the device is inactive and the network is
     * retryable; otherwise an active device goes to login. Returns true only after dispatching a
     * screen.
     */
    public final boolean checkStartState(ServiceSession servicesession) {
        if (DeviceInfo.deviceInfo == null)
            return false;
        if (!NetworkService.getInstance().isRetryable())
            NetworkService.getInstance().onBegin();
        if (DeviceInfo.getStatus() == 7) {
            showScreen(Screens.pcwScreen, null, null);
            return true;
        }
        if (ScreenNavigator.instance.previousScreen.screenName.equals(Screens.loginScreen)) {
            if (!DeviceInfo.isActive() && NetworkService.getInstance().isRetryable())
                return false;
            showScreen(Screens.loginScreen, null, null);
            return true;
        }
        if (DeviceInfo.isActive()) {
            showScreen(Screens.loginScreen, null, null);
            return true;
        }
        return false;
    }

    /**
     * Dispatches a code 3 request at once with the screen id, adding content type and id only when
     * contentType is non-null; the error paths build the same kind of hashtable into serviceLog
     * instead.
     */
    private void showScreen(String screenId, String contentType, String contentId) {
        Hashtable hashtable;
        (hashtable = new Hashtable()).put("Screen Id", screenId);
        if (contentType != null) {
            hashtable.put("Content Type", contentType);
            hashtable.put("Content Id", contentId);
        }
        RequestDispatcher.dispatch(3, hashtable);
    }

    /**
     * Follows the same order of checks as checkStartState but puts the request into serviceLog
     * instead of dispatching it. Codes 11061 and 110081 return true without a route. A false
     * result makes handleError skip the message screen.
     */
    private boolean routeScreen(Hashtable hashtable,
            ServiceSession servicesession, int errorCode) {
        if (DeviceInfo.getStatus() == 7) {
            hashtable.put("Screen Id", Screens.pcwScreen);
            servicesession.serviceLog = RequestDispatcher.buildRequest(3, hashtable);
            return true;
        }
        if (ScreenNavigator.instance.previousScreen.screenName.equals(Screens.loginScreen)) {
            if (DeviceInfo.isActive()
                    || !NetworkService.getInstance().isRetryable()) {
                hashtable.put("Screen Id", Screens.loginScreen);
                servicesession.serviceLog = RequestDispatcher
                        .buildRequest(3, hashtable);
                return true;
            }
        }
        if (DeviceInfo.isActive()) {
            hashtable.put("Screen Id", Screens.loginScreen);
            servicesession.serviceLog = RequestDispatcher.buildRequest(3,hashtable);
            return true;
        }
        if (errorCode == 11061 || errorCode == 110081)
            return true;
        return false;
    }

}
