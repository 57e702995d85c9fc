/*
 * Routes each server exchange of the current service session to a handler chosen by service id and
 * state. A handler builds a request record into the outgoing vector when incoming is null, and
 * consumes the response when outgoing is null, updating record stores, crypto keys, device status,
 * session state and the next queued request. processCommand stores the ServiceSession singleton in
 * appContext, which every handler reads, so it has to run before them. The sync handlers count
 * transferred items in two static vectors of name/count string pairs and turn them into a
 * two-column summary once the server signals the end. The public hooks fill protocol context data
 * for request 998 and pick follow-up screens for server error codes.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/*
 * Dispatches service messages by service id and state, handles sync records,
 * builds protocol context data and routes errors to the matching screens.
 */
public final class ScreenRouter {
	/**
	 * Key used both to read the content type from contextParams and to write it into the parameter
	 * tables built here; contentIdKey plays the same role for the content id.
	 */
	public String contentTypeKey = "Content Type";
	
	public String contentIdKey = "Content Id";
	
	//Counters storing transferred items
	private static TypedVector downloadedItems= new TypedVector(); 
	private static TypedVector uploadedItems= new TypedVector();
	/**
	 * Tells handleSyncAck to seed the counters once; handleSyncResponse clears it together with
	 * both vectors when the summary is built, so the next sync starts from fresh headings.
	 */
	private boolean itemsInitialized = false;
	
    //Application context
    public ServiceSession appContext;

    /**
     * Handlers treat a null incoming as the request phase and a null outgoing as the response
     * phase. For example, service id 4 in state 3 calls handleSyncAck(3, outgoing, incoming). Ids
     * outside 1 to 9 do nothing.
     */
    public final void processCommand(TypedVector outgoing, TypedVector incoming) throws Exception {
       // Refreshed on every call, because each handler reads headers, params and state through
       // this field.
       this.appContext = ServiceSession.getInstance();
       int serviceId = this.appContext.getServiceId();
       int state = this.appContext.getState();
       switch(serviceId) {
       case 1:
          this.handleLogin(state, outgoing, incoming);
          return;
       case 2:
          this.handlePinVerify(state, outgoing, incoming);
          return;
       case 3:
          this.handleChangePin(state, outgoing, incoming);
          return;
       case 4:
          this.handleSyncAck(state, outgoing, incoming);
          return;
       case 5:
          this.handleUlcPin(state, outgoing, incoming);
          return;
       case 6:
          this.handleTerminate(state, outgoing, incoming);
          return;
       case 7:
          this.updateInstrument(state, outgoing, incoming);
          return;
       case 8:
          this.handleAddCard(state, outgoing, incoming);
          return;
       case 9:
          this.handleRemoveCard(state, outgoing, incoming);
       default:
       }
    }

    /**
     * Request phase sends [instrument id as long, ACTOTAC header] with sequence "1".
     * Long.parseLong throws NumberFormatException when the instrumentID header is not numeric.
     * Response phase zeroes slot 6 of the stored instrument, saves the received list with it,
     * exposes the instrument as screen data and moves the session to state 5.
     */
    private void updateInstrument(int state, TypedVector outgoing, TypedVector incoming) {
       switch(state) {
       case 1:
          String instrumentId = (String)this.appContext.headers.get("instrumentID");
          // Loaded before either phase, so the response phase works on the instrument named by the
          // same header.
          TypedVector instrument = InstrumentStore.loadInstrument(instrumentId);
          String actotac = (String)this.appContext.headers.get("ACTOTAC");
          if(incoming == null) {
             long id = Long.parseLong(instrumentId);
             TypedVector record = new TypedVector();
             record.addLong(id);
             record.addElement(actotac);
             outgoing.addElement(record);
             this.appContext.serviceParams.put("SequenceNo", "1");
          }

          if(outgoing == null) {
             instrument.setElementAt(new Integer(0), 6);
             // passThrough returns incoming unchanged, so the list saved is the server response
             // itself.
             TypedVector list = this.passThrough(incoming, instrument);
             InstrumentStore.saveInstrumentList(list, instrument);
             incoming = new TypedVector(instrument);
             AppState.getInstance().screenData = incoming;
             this.appContext.setState(5);
          }
       default:
       }
    }

    /**
     * Returns first and ignores second.
     */
    public final TypedVector passThrough(TypedVector first, TypedVector second) {
       return first;
    }

    /**
     * Sync acknowledgement loop. Each request carries the last saved ack id, and each response
     * carries either one record to apply or the end signal handled in handleSyncResponse.
     */
    private void handleSyncAck(int state, TypedVector outgoing, TypedVector incoming) throws Exception {
       Hashtable params = this.appContext.serviceParams;
       if (!itemsInitialized) {
           //Initializing item counters
    	   this.initItemCounts();
    	   itemsInitialized = true;
       }
       
       AppConfig.setContentWidth(90);

       if(incoming == null) {
          this.addSyncAck(outgoing);
          // The sequence number sent is the current state itself, for example "3" in state 3.
          params.put("SequenceNo", String.valueOf(state));
       }

       if(outgoing == null) {
          this.handleSyncResponse(incoming);
       }

    }

    /**
     * Slot 1 is the server's ack id. A value of zero or less ends the sync: the session goes to
     * state 5 and the summary table is placed in extraData. Any positive id means slots 2 to 5
     * hold action, record type, record name and encoded record bytes.
     */
    private void handleSyncResponse(TypedVector incoming) throws Exception {
       if(incoming.getInt(0) != 0) {
          incoming.getInt(0);
       }

       long ackId = incoming.getLong(1);
       if(ackId <= 0L) {
          this.appContext.setState(5);
          TypedVector summary = this.buildSyncSummary();
          this.appContext.extraData = summary;
          //Resetting item counters
          itemsInitialized = false;
          downloadedItems.removeAllElements();
          uploadedItems.removeAllElements();
       } else {
          int action = incoming.getInt(2);
          int recordType = incoming.getInt(3);
          String recordName = incoming.getString(4);
          // The raw bytes in slot 5 are decoded by TylvCodec into a TypedVector before
          // handleRecord sees them.
          DataInputStream stream = TylvCodec.openStream(incoming.getBytes(5));
          this.handleRecord(action, recordType, recordName, TylvCodec.decodeFrom(stream));
          TypedVector ack = new TypedVector();
          ack.addLong(ackId);
          // Saving the ack id in sync_ack record 5000 makes addSyncAck send it with the next
          // request. For example, after ack id 42 the next request starts with 42.
          RecordStoreManager.saveRecord("sync_ack", 5000L, ack);
       }
    }

    /**
     * collectItems(0) gathers the even indices of both counters (headings and item names) and
     * collectItems(1) the odd ones (counts). Row i pairs even[i] with odd[i]. Example: downloaded
     * ["Downloaded Items","1","Items (NEW)","1"] and uploaded ["Uploaded Items","0"] give (4+2)/2
     * = 3 rows: Downloaded Items/1, Items (NEW)/1, Uploaded Items/0.
     */
    private TypedVector buildSyncSummary() {
    	//Configuration details
    	int nCols = 2;
    	int nColProp = 2; //Sync summary column properties
    	
    	//Result vector
        TypedVector data = new TypedVector();
        
        TypedVector even = collectItems(0), odd =  collectItems(1);
        
        /*Populating data vector*/
        data.addElement(" ");
        // data is laid out as [" ", column count, column list, row list, null]; the row loop below
        // assumes exactly two columns.
        data.addInt(nCols); //Number of columns
        
        /*Adding column details*/
        TypedVector columns = new TypedVector();
        for(int i = 0; i < nCols; i++) { //Each loop adds one column
        	 TypedVector v = new TypedVector();  //Creating column property vector
        	 v.addShort((short)0);
        	 v.addInt(1);
        	 // Each column is given the longest string of its half, via AppConfig.longestString.
        	 if(i == 0) //Setting column title    
        	 v.addElement(AppConfig.longestString(even));
        	 else
        	 v.addElement(AppConfig.longestString(odd));

            columns.addElement(v); //Adding column property to overall
        }
        data.addElement(columns); //Adding column property vector to result vector
        
        /*Adding row details*/
        TypedVector symSumRowData = new TypedVector();
        // Because each name has a matching count, the total element count divided by nColProp
        // equals the number of names and so the number of rows.
        for(int i = 0; i < (downloadedItems.size()+uploadedItems.size())/nColProp; i++) { //Each loop adds a row
        	TypedVector v = new TypedVector();
        	v.addShort((short)0);
        	v.addInt(1);
        	
        	TypedVector vv = new TypedVector(); //Holds columns for a row      	
        	for (int k = 0; k < 2; k++){ //Populating each cell and adding it to the row vector
                TypedVector val = new TypedVector();  
        		if(k == 0)
        		val.addElement(even.getString(i));
        		else 
        		val.addElement(odd.getString(i));
        		val.addInt(3506660);
        		vv.addElement(val);
        	}
        	v.addElement(vv);
        	symSumRowData.addElement(v);
        }
        data.addElement(symSumRowData);
     
        /* Columns selected */
        data.addElement(null);
        
        /*Initializing data bundle*/
    	TypedVector databundle = new TypedVector(); 
    	// Result shape: ["sync summary", "sync summary", 2, [["Sync Summary"], data]].
    	databundle.addElement("sync summary");
    	databundle.addElement("sync summary");
    	databundle.addElement(new Integer(2));

    	/*Adding data vector and data bundle to data model vector*/
    	TypedVector datamodel = new TypedVector(); 
    	TypedVector macCols = new TypedVector();
    	macCols.addElement("Sync Summary");

    	datamodel.addElement(macCols);
    	datamodel.addElement(data);

    	databundle.addElement(datamodel);
    	
    	/*Returning data bundle vector*/
    	return databundle;
    } 
    
	/**
	 * nhlf selects the parity: 0 returns the names and 1 returns the counts. Downloaded entries
	 * always come before uploaded ones, which keeps both halves in the same row order.
	 */
	private TypedVector collectItems(int nhlf){
		TypedVector output = new TypedVector();
		for(int i = nhlf ; i < downloadedItems.size(); i+=2)
        	    output.addElement(downloadedItems.getString(i));
        for(int i = nhlf ; i < uploadedItems.size(); i+=2)
    		output.addElement(uploadedItems.getString(i));
		return output;
	}
	
    /**
     * Request record is [last saved ack id, 0, empty record]. The ack id is 0 when no sync_ack
     * record exists yet, per getRecordLong.
     */
    public final void addSyncAck(TypedVector outgoing) {
       TypedVector ack = new TypedVector();
       long lastAck = getRecordLong("sync_ack", (short)5000);
       ack.addLong(lastAck);
       ack.addLong(0L);
       TypedVector record = this.newRecord();
       ack.addElement(record);
       outgoing.addElement(ack);
    }

    public final TypedVector newRecord() {
       return new TypedVector();
    }

    /**
     * Always reports false.
     */
    public final boolean canHandle(TypedVector record, ServiceSession session) {
       return false;
    }

    /**
	 * Service 1: login.
	 * State 1 sends the user id and hashed PIN, or stores the login response.
	 * State 2 resets the session.
	 *
	 * @param state session state
	 * @param msg   records to send to the server
	 * @param resp  records received from the server
	 */
    private void handleLogin(int state, TypedVector msg, TypedVector resp) {
        Hashtable params = this.appContext.serviceParams;
        Hashtable headers = this.appContext.headers;
        switch(state) {
        case 1:
           AppConfig.setContentWidth(50);
           params.put("SequenceNo", String.valueOf(state));
           String pin = (String)headers.get("PIN");
           // The stored user record holds the seed in slot 1 and the user id in slot 2.
           TypedVector userRecord = RecordStoreManager.getRecord("User_Id_Store", 1L);
           String userId = userRecord.getString(2);
           String seed = userRecord.getString(1);
           if(resp == null) {
              // The MAC key is derived from the seed before the PIN hash is computed for the login
              // record.
              CryptoUtil.macKey = CryptoUtil.sha1(seed.getBytes());
              byte[] pinHash = CryptoUtil.saltedSha1(pin.getBytes(), true);

              TypedVector loginRecord = new TypedVector();
              loginRecord.addElement(userId);
              loginRecord.addElement(pinHash);
              loginRecord.addElement(AppConfig.clientVersion);
              loginRecord.addElement("en_US");
              loginRecord.addElement(null);
              msg.addElement(loginRecord);
           } else if(msg == null) {
              RecordStoreManager.createStore("war");
              TypedVector warRecord = new TypedVector();
              warRecord.addInt(1);
              RecordStoreManager.saveRecord("war", 1L, warRecord);
              DeviceInfoStore.saveDeviceInfo(userId, seed, resp);
              params.put("Service Id", String.valueOf(2));
              this.appContext.pendingRequests = MessageDispatcher.buildMessage(1, (Hashtable)null);
              this.appContext.headers.put("LOGINPIN", pin);
              AppConfig.storeStartupConfig(ScreenNavigator.instance.screenName, "meramobicategorylist", "meramobicategorylist");
              return;
           }
           break;
        case 2:
           this.resetSession(resp);
        }

     }
    /**
     * Puts the session in state 5 and device status 2, then restores the startup screen
     * configuration. Called for state 2 by the login, change PIN and ULC handlers.
     */
    private void resetSession(TypedVector msg) {
       this.appContext.setState(5);
       DeviceInfoStore.setStatus(2);
       msg.getBytes(0);
       AppConfig.storeStartupConfig(ScreenNavigator.instance.screenName, "meramobicategorylist", "meramobicategorylist");
    }

    /**
     * States 1 and 2 share one path. Both phases first reset the MAC key from the LOGINPIN header
     * and the key from the device store, so that header must have been set by an earlier service.
     */
    private void handlePinVerify(int state, TypedVector outgoing, TypedVector incoming) {
       Hashtable params = this.appContext.serviceParams;
       Hashtable headers = this.appContext.headers;
       switch(state) {
        case 2:
        case 1:                        
                String pin = (String)headers.get("LOGINPIN");
                CryptoUtil.macKey = CryptoUtil.saltedSha1(pin.getBytes(), false);
                CryptoUtil.key = DeviceInfoStore.getKeyBytes();

                AppConfig.setContentWidth(50);

                if(incoming == null) {
                    BlockingActionRunner.signalDone();

                    // Statuses 7, 4 and 6 are the values handleChangePin, handleUlcPin and
                    // handleTerminate pass to updateStatusWithInfo before switching to service 2.
                    // For statuses 3, 4, 6 and 7 the session ends in state 2 with sequence "2".
                    // Any other status stores the PIN and uses the current state as the sequence.
                    switch(DeviceInfoStore.getStatus()) {
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                       this.appContext.setState(DeviceInfoStore.getExtraInfo());
                       this.appContext.serviceParams.put("SequenceNo", "2");
                       this.appContext.setState(2);
                       break;
                    default:
                       PinHolder.setPin(pin);
                       params.put("SequenceNo", String.valueOf(state));
                    }

                    // The request body is a single empty byte array; the server gets the PIN only
                    // through the MAC key set above.
                    TypedVector record = new TypedVector();
                    record.addElement(new byte[0]);
                    outgoing.addElement(record);
                 } else if(outgoing == null) {
                    DeviceInfoStore.setStatus(2);
                    this.appContext.setState(5);
                 }

                return;
        default:
        }
    }

    /**
     * Identical old and new PINs throw AppException code 100, which handleError lets through to
     * the message screen. Request phase sends only the new PIN hash, with the MAC key taken from
     * the old PIN. Response phase stores the current key in slot 3 of device info, persists it,
     * sets status 7 and hands over to service 2 with the new PIN under LOGINPIN.
     */
    private void handleChangePin(int state, TypedVector outgoing, TypedVector incoming) {
       Hashtable params = this.appContext.serviceParams;
       Hashtable headers = this.appContext.headers;
       switch(state) {
       case 1:
          // The network retry state is reset before the PIN check, so it is reset even when the
          // check throws.
          NetworkRequester.getCurrent().reset();
          String oldPin = (String)headers.get("OldPIN");
          String newPin = (String)headers.get("NewPIN");
          if(newPin.equals(oldPin)) {
             {
                throw new AppException(100L, "Old and new PIN can not be same");
             }
          } else {
             AppConfig.setContentWidth(50);
             if(incoming == null) {
                CryptoUtil.key = DeviceInfoStore.getKeyBytes();
                params.put("SequenceNo", String.valueOf(state));
                CryptoUtil.macKey = CryptoUtil.saltedSha1(oldPin.getBytes(), false);
                byte[] newPinHash = CryptoUtil.saltedSha1(newPin.getBytes(), true);
                TypedVector record = new TypedVector();
                record.addElement(newPinHash);
                outgoing.addElement(record);
             } else if(outgoing == null) {
                DeviceInfoStore.deviceInfo.setElementAt(CryptoUtil.key, 3);
                RecordStoreManager.saveRecord("device_info", 1L, DeviceInfoStore.deviceInfo);
                DeviceInfoStore.updateStatusWithInfo(7);
                params.put("Service Id", String.valueOf(2));
                this.appContext.headers.put("LOGINPIN", newPin);
                AppConfig.storeStartupConfig(ScreenIds.loginScreen, (String)null, (String)null);
                return;
             }
             break;
          }
       case 2:
          // State 2 acts only in the response phase.
          if(outgoing == null) {
             this.resetSession(incoming);
             return;
          }
       default:
          break;
       }

    }

    /**
     * Same pattern as handleChangePin, but the MAC key comes from the ULC header. The response
     * phase records status 4, queues request 1 and hands over to service 2 with the ULC PIN under
     * LOGINPIN.
     */
    private void handleUlcPin(int state, TypedVector outgoing, TypedVector incoming) {
       Hashtable params = this.appContext.serviceParams;
       Hashtable headers = this.appContext.headers;
       switch(state) {
       case 1:
          AppConfig.setContentWidth(50);
          String ulc = (String)headers.get("ULC");
          String ulcPin = (String)headers.get("ULCPIN");
          if(incoming == null) {
             params.put("SequenceNo", String.valueOf(state));
             CryptoUtil.macKey = CryptoUtil.sha1(ulc.getBytes());
             byte[] pinHash = CryptoUtil.saltedSha1(ulcPin.getBytes(), true);
             TypedVector record = new TypedVector();
             record.addElement(pinHash);
             outgoing.addElement(record);
          } else if(outgoing == null) {
             DeviceInfoStore.deviceInfo.setElementAt(CryptoUtil.key, 3);
             DeviceInfoStore.updateStatusWithInfo(4);
             this.appContext.pendingRequests = MessageDispatcher.buildMessage(1, (Hashtable)null);
             params.put("Service Id", String.valueOf(2));
             this.appContext.headers.put("LOGINPIN", ulcPin);
             AppConfig.storeStartupConfig(ScreenIds.loginScreen, (String)null, (String)null);
             return;
          }
          break;
       case 2:
          this.resetSession(incoming);
       }

    }

    /**
     * State 1 confirms termination with a MAC key from TERMINATEPIN. Its response drops the
     * instrument stores, sets status 6 and hands over to service 2. The state 2 response sets
     * status 0, removes the ad entries and deletes every record store on the device, then asks for
     * the terminate successful screen.
     */
    private void handleTerminate(int state, TypedVector outgoing, TypedVector incoming) {
       Hashtable params = this.appContext.serviceParams;
       Hashtable headers = this.appContext.headers;
       // Runs before the state switch, so every state resets the retry state.
       NetworkRequester.getCurrent().reset();
       switch(state) {
       case 1:
          String pin = (String)headers.get("TERMINATEPIN");
          AppConfig.setContentWidth(50);
          if(incoming == null) {
             params.put("SequenceNo", String.valueOf(state));
             CryptoUtil.macKey = CryptoUtil.saltedSha1(pin.getBytes(), false);
             TypedVector record = new TypedVector();
             byte[] empty = new byte[0];
             record.addElement(empty);
             outgoing.addElement(record);
          } else if(outgoing == null) {
             // Failures while deleting either store are swallowed, so an absent store does not
             // stop the status update that follows.
             try {
                RecordStoreManager.deleteStore("instrument list");
                RecordStoreManager.deleteStore("inst_obj");
             } catch (Exception ignored) {
                ;
             }

             DeviceInfoStore.updateStatusWithInfo(6);
             params.put("Service Id", String.valueOf(2));
             headers.put("LOGINPIN", (String)headers.get("TERMINATEPIN"));
             AppConfig.storeStartupConfig(ScreenIds.loginScreen, (String)null, (String)null);
             return;
          }
          break;
       case 2:
          if(outgoing == null) {
             DeviceInfoStore.setStatus(0);
             // The store list is read once and passed to both clearAdEntries and deleteStores, so
             // both act on the same set.
             String[] stores = RecordStore.listRecordStores();
             AppConfig.clearAdEntries(stores);
             RecordStoreManager.deleteStores(stores);
             this.appContext.setState(5);
             params.put("Screen Id", "terminate successful screen");
             params.put("Content Type", "terminate successful");
             params.put("Content Id", "terminate successful");
          }
       default:
          return;
    }
   }

    /**
     * Request phase sends a card record with id 0. Response phase stores the returned instrument
     * in both instrument stores, sets state 5 and NextActionId 3.
     */
    private void handleAddCard(int state, TypedVector outgoing, TypedVector incoming) {
       switch(state) {
       case 1:
          if(incoming == null) {
             this.addCardRecord(0L, outgoing);
             this.appContext.serviceParams.put("SequenceNo", "1");
          }

          if(outgoing == null) {
             InstrumentStore.saveInstrument(incoming);
             InstrumentStore.saveInstrumentRecord(incoming);
             this.appContext.setState(5);
             this.appContext.serviceParams.put("NextActionId", String.valueOf(3));
             return;
          }
       default:
       }
    }

    /**
     * The card id comes from the Content Id header; Long.parseLong throws when it is missing or
     * not numeric. The response carries the deleted instrument's id as a long in slot 0.
     */
    private void handleRemoveCard(int state, TypedVector outgoing, TypedVector incoming) {
       switch(state) {
       case 1:
          if(incoming == null) {
             long contentId = Long.parseLong((String)this.appContext.headers.get("Content Id"));
             this.addCardRecord(contentId, outgoing);
             this.appContext.serviceParams.put("SequenceNo", "1");
          }

          if(outgoing == null) {
             InstrumentStore.deleteInstrument(incoming.getLong(0));
             this.appContext.setState(5);
             return;
          }
       default:
       }
    }

    /**
     * Record layout is [id, card name, card type id, holder name, card number, expiry]. The expiry
     * slot is present only when the header exists. The expiry keeps characters 0 to 2 plus
     * everything from index 5, so "ABCDEFG" becomes "ABCFG". An expiry shorter than 5 characters
     * throws StringIndexOutOfBoundsException.
     */
    private void addCardRecord(long id, TypedVector outgoing) {
       TypedVector record = new TypedVector();
       String cardName = (String)this.appContext.headers.get("cardName");
       String cardTypeId = (String)this.appContext.headers.get("cardType_ID");
       String holderName = (String)this.appContext.headers.get("holderName");
       String cardNumber = (String)this.appContext.headers.get("cardNumber");
       String expiryDate = (String)this.appContext.headers.get("expiryDate");
       record.addLong(id);
       record.addElement(cardName);
       record.addElement(cardTypeId);
       record.addElement(holderName);
       record.addElement(cardNumber);
       if(expiryDate != null) {
          String head = expiryDate.substring(0, 3);
          String tail = expiryDate.substring(5);
          expiryDate = (new StringBuffer()).append(head).append(tail).toString();
          record.addElement(expiryDate);
       }

       outgoing.addElement(record);
    }

    /**
     * Process-wide router; setInstance lets another router replace it for every later getInstance
     * caller.
     */
    private static ScreenRouter instance = new ScreenRouter();
    public static final void setInstance(ScreenRouter router) {
       instance = router;
    }

    public static final ScreenRouter getInstance() {
       return instance;        
    }

    /**
     * Acts only when slot 1 of status is not 1 and the request is 998. A non-null slot 3 is a
     * receipt: its slot 1 is applied as a store command and saved together with its slot 0.
     * Returns false in every case.
     */
    public final boolean handleStatus(int requestId, TypedVector status) {
       if (status.getInt(1) != 1){
          switch(requestId) {
          case 998:
             TypedVector receipt;
             if((receipt = status.getVector(3)) != null) {
                AppConfig.applyStoreCommand(receipt.getVector(1));
                InstrumentStore.saveReceipt(receipt.getVector(1), receipt.getVector(0));
             }
        }
       }

       return false;
    }

    /**
     * Yields slot 0 of the record as a long, or 0 when the store has no such record.
     */
    public static final long getRecordLong(String storeName, short recordId) {
       TypedVector record;
       return (record = RecordStoreManager.getRecord(storeName, recordId)) == null?0L:record.getLong(0);
    }

    /**
     * Type 20 builds a profile [first name, last name, login id] from the hashtable in slot 0 and
     * writes it to user_profile record 8000: action 1 inserts, action 2 overwrites, and other
     * actions are neither stored nor counted. Type 70 is an instrument keyed by the long in slot
     * 0. Every other type goes to handleUpdate.
     */
    public final void handleRecord(int action, int recordType, String recordName, TypedVector record) throws Exception {
       switch(recordType) {
       case 20:
          TypedVector profile = new TypedVector();
          Hashtable fields = record.getHashtable(0);
          profile.addElement(fields.get("Name_First"));
          profile.addElement(fields.get("Name_Last"));
          profile.addElement(fields.get("LoginId"));
          if(action == 1) {
             RecordStoreManager.insertRecord("user_profile", 8000L, profile);
             recordItem("Items (NEW)", downloadedItems);
          } else if(action == 2) {
             RecordStoreManager.saveRecord("user_profile", 8000L, profile);
             recordItem("Items (UPDATE)", downloadedItems);
          }
          break;
       case 70:
          long instrumentId = record.getLong(0);
          // A delete is counted only when deleteInstrument reports success.
          if(action == 3) {
             boolean deleted = InstrumentStore.deleteInstrument(instrumentId);
             if(deleted) {
                recordItem("Items (REMOVE)", downloadedItems);
                return;
             }
          } else if(action == 1 || action == 2 && RecordStoreManager.getRecord("inst_obj", instrumentId) != null) {
             InstrumentStore.saveInstrument(record);
             InstrumentStore.saveInstrumentRecord(record);
             if(action == 1) {
                recordItem("Items (NEW)", downloadedItems);
                return;
             }

             recordItem("Items (UPDATE)", downloadedItems);
             return;
          }
          break;
       default:
          this.handleUpdate(action, recordType, recordName, record);
       }

    }

    /**
     * Request 101 deletes the instrument whose id is slot 0 of the current navigation entry, or of
     * navigationState when the stack is empty.
     */
    public final void handleAction(ServiceSession session, int requestId) throws Exception {
       switch(requestId) {
       case 101:
          TypedVector current = session.userSession.getCurrent();
          if(session.userSession.isStackEmpty()) {
        	  current = session.userSession.navigationState;
          }
          InstrumentStore.deleteInstrument(current.getLong(0));
       default:
       }
    }

     /**
      * Counts action 1 as NEW and every other action, including 3, as UPDATE before looking at the
      * type. For type 81, slot 0 holds a list of receipt entries, each handled like the receipt in
      * handleStatus. The list is skipped when its first element is null.
      */
     public final void handleUpdate(int action, int recordType, String recordName, TypedVector record) {
        if(action == 1) {
           recordItem("Items (NEW)", downloadedItems);
        } else {
           recordItem("Items (UPDATE)", downloadedItems);
        }
        switch(recordType) {
        case 81:
           TypedVector entries;
           if(!(entries = record.getVector(0)).isNull(0)) {
              for(int i = 0; i < entries.size(); ++i) {
                 TypedVector entry = entries.getVector(i);
                 AppConfig.applyStoreCommand(entry.getVector(1));
                 InstrumentStore.saveReceipt(entry.getVector(1), entry.getVector(0));
              }
           }
           return;
        default:
        }
     }

     /*
	 * Request 101 clears slot 1 of resp; request 998 puts the protocol
	 * context data into slot 5 of resp.
	 */
    public final void populateContext(int requestId, TypedVector resp) {
        switch(requestId) {
        case 101:
           resp.setElementAt(new Long(0L), 1);
           return;
        case 998:
           ServiceSession session = ServiceSession.getInstance();
           BlockingActionRunner.signalDone();
           Hashtable contextParams = session.contextParams;
           // Layout shared with fillContext and appendContext: [headers, context params, content
           // type, content id, application id, midlet version]. setElementAt needs resp to already
           // have at least 6 elements.
           TypedVector protocolMessageData = new TypedVector(); //Creating vector
           protocolMessageData.addElement(session.headers); //Adding headers
           protocolMessageData.addElement(contextParams); //Adding context parameters
           protocolMessageData.addElement(contextParams.get(contentTypeKey)); //Adding content type
           protocolMessageData.addElement(contextParams.get(contentIdKey)); //Adding content Id
           protocolMessageData.addElement(AppConfig.applicationId); //Adding application id
           protocolMessageData.addElement(AppConfig.midletVersion); //Adding midlet version
           resp.setElementAt(protocolMessageData, 5);
           break;
        default:
           break;
        }
     }
     /*
	 * Request 998: queues the pre-init screen if one is configured and puts
	 * the protocol context data into slot 5 of resp.
	 */
    public final void fillContext(int requestId, TypedVector resp) {
        switch(requestId) {
        case 998:
           // The progress dialog is cleared before the context is read, matching populateContext.
           BlockingActionRunner.signalDone(); //Remove progress dialog
           ServiceSession session = ServiceSession.getInstance();       
           Hashtable contextParams = session.contextParams;
           // When a pre-init content type is configured, the pre-init screen is queued as a type 5
           // request built from the three preInitScreen entries; the context data is filled in
           // either way.
           if(contextParams.get("preInitScreenContentType") != null || 
                 contextParams.get("preInitScreenContentType") != null || 
                 contextParams.get("preInitScreenContentType") != null) {
              Hashtable params = new Hashtable();
              params.put(contentTypeKey, contextParams.get("preInitScreenContentType"));                   
              params.put(contentIdKey,  contextParams.get("preInitScreenContentId"));
              params.put("Screen Id", contextParams.get("preInitScreenScreenId"));
              session.pendingRequests = MessageDispatcher.buildMessage(5, params);
           }

           TypedVector protocolMessageData = new TypedVector(); //Creating vector
               protocolMessageData.addElement(session.headers); //Adding headers
               protocolMessageData.addElement(contextParams); //Adding context parameters
               protocolMessageData.addElement(contextParams.get(contentTypeKey)); //Adding content type
               protocolMessageData.addElement(contextParams.get(contentIdKey)); //Adding content Id
               protocolMessageData.addElement(AppConfig.applicationId); //Adding application id
               protocolMessageData.addElement(AppConfig.midletVersion); //Adding midlet version

               resp.setElementAt(protocolMessageData, 5);
           break;
        default:
           break;
        }

     }
     
     /*
	 * Request 998: appends the protocol context data to resp.
	 */
      public final void appendContext(int requestId, TypedVector resp) {
         switch(requestId) {
         case 998:
            ServiceSession session = ServiceSession.getInstance();       
            Hashtable contextParams = session.contextParams;
            TypedVector protocolMessageData = new TypedVector(); //Creating vector
                protocolMessageData.addElement(session.headers); //Adding headers
                protocolMessageData.addElement(contextParams); //Adding context parameters
                protocolMessageData.addElement(contextParams.get(contentTypeKey)); //Adding content type
                protocolMessageData.addElement(contextParams.get(contentIdKey)); //Adding content Id
                protocolMessageData.addElement(AppConfig.applicationId); //Adding application id
                protocolMessageData.addElement(AppConfig.midletVersion); //Adding midlet version

            // Unlike the other two variants, this one appends, so resp may have any size.
            resp.addElement(protocolMessageData);
            break;
         default:
            break;
         }

      }

     /*
	 * Picks the follow-up screen for the server's error code, shows the
	 * error message when required and otherwise falls back to
	 * handleErrorDefault.
	 */
     public final boolean handleError(ServiceSession session, AppException error) {
        Hashtable params = new Hashtable();
        boolean showMessage = true;
        int code;
        
        // The long code is narrowed to int before matching. Codes 11041 and 11071 delete every
        // record store and queue the startup screen as request 3. 11051 queues request 1. 11091
        // and 110071 go to the routing helpers below. Code 100 only reaches the message check.
        switch(code = (int)error.code) {
        case 100:
           break;
        case 11041:
        case 11071:
           String[] stores = RecordStore.listRecordStores();
           AppConfig.clearAdEntries(stores);
           RecordStoreManager.deleteStores(stores);
           params.put("Screen Id", GprsApplication.appProvider.getAppProperty("StartUpScreenId"));
           params.put("Content Id", GprsApplication.appProvider.getAppProperty("StartUpContentId"));
           params.put("Content Type", AppConfig.startupScreen);
           session.pendingRequests = MessageDispatcher.buildMessage(3, params);
           break;
        case 11051:
           session.pendingRequests = MessageDispatcher.buildMessage(1, (Hashtable)null);
           break;
        case 11091:
           this.routeToInstrumentList(session, params);
           break;
        case 110071:
           routeToDeviceInfo(session, params);
           break;
        default:
           // Under service 998, when the previous screen was login, that screen is popped and
           // requested again as request 3.
           if(session.getServiceId() == 998) {
              showMessage = true;
              if(ScreenNavigator.instance.previousScreen.screenName.equals(ScreenIds.loginScreen)) {
                 FormScreen screen = ScreenNavigator.instance.popScreen();
                 Hashtable screenParams = new Hashtable();
                 screenParams.put(contentTypeKey, screen.parentId);
                 screenParams.put(contentIdKey, screen.parentType);
                 screenParams.put("Screen Id", screen.screenName);
                 session.pendingRequests = MessageDispatcher.buildMessage(3, screenParams);
              }
              break;
           }
           // navigateIfNeeded may queue a screen; a false result suppresses the message and leaves
           // the outcome to handleErrorDefault.
           if(!this.navigateIfNeeded(params, session, code)) {
              showMessage = false;
           }
           break;
        }
        // Only severity 1 shows the message screen, after the session is finished. The screen
        // receives whatever request is now pending.
        if(showMessage && error.severity == 1) {
           session.finish(true);
           MessageScreen messageScreen;
           (messageScreen = new MessageScreen(error, session.pendingRequests, (TypedVector)null, 1)).showIfVisible();
           return true;
        }
        return this.handleErrorDefault(session, error);
}

     /**
      * Queues the change PIN screen only when the device status is 2; otherwise nothing is queued.
      */
     private void routeToInstrumentList(ServiceSession session, Hashtable params) {
     if(DeviceInfoStore.getStatus() == 2) {
        params.put("Screen Id", ScreenIds.changePinScreen );
        session.pendingRequests = MessageDispatcher.buildMessage(3, params);
     }

     }

     /**
      * Writes 1 into slot 0 of device info and persists it before queuing the unlock screen.
      */
     private void routeToDeviceInfo(ServiceSession session, Hashtable params) {
     DeviceInfoStore.deviceInfo.setElementAt(new Integer(1), 0);
     RecordStoreManager.saveRecord("device_info", 1L, DeviceInfoStore.deviceInfo);
     params.put("Screen Id", ScreenIds.unlockScreen);
     session.pendingRequests = MessageDispatcher.buildMessage(3, params);
     }

     /**
      * Acts only for service 101 with error code 53021: it deletes the current instrument and
      * queues request 101 to the card list screen with these item and home screen parameters.
      * Returns false on every path, so callers always get false.
      */
     public final boolean handleErrorDefault(ServiceSession session, AppException error) {
     switch(session.getServiceId()) {
     case 101:
        if(error.code != 53021L) {
           return false;
        }

        TypedVector current;
        InstrumentStore.deleteInstrument((current = session.userSession.getCurrent()).getLong(0));
        Hashtable params;
        (params = new Hashtable()).put("Screen Id", "card list screen");
        params.put("Content Id", "bill");
        params.put("Content Type", "instrument list");
        params.put("Screen Title", "Bills");
        params.put("UseTxHomeScreen", "");
        params.put("CreateList", "");
        params.put("ItemParam_SetTxToInstrument", "");
        params.put("ItemParam_SetTxHomeScreen", "");
        params.put(ScreenRouter2.homeScreenIdKey, ScreenNavigator.instance.screenName);
        params.put(ScreenRouter2.homeScreenTypeKey, "main");
        params.put(ScreenRouter2.homeScreenContentKey, "main");
        session.pendingRequests = MessageDispatcher.buildMessage(101, params);
        return false;
     default:
        return false;
     }
     }

     /*
	 * Navigates to the PCW or login screen depending on the device status
	 * and the previous screen.
	 * 
	 * @return true if a navigation was dispatched
	 */
     public final boolean shouldNavigate(ServiceSession session) {
        // Without device info there is nothing to decide. Otherwise status 7 goes to the PCW
        // screen. A previous login screen goes back to login unless the device is inactive and a
        // retry is pending. An active device goes to login.
        if(DeviceInfoStore.deviceInfo == null) {
           return false;
        }
        if(!NetworkRequester.getCurrent().needsRetry()) {
           NetworkRequester.getCurrent().reset();
        }

        if(DeviceInfoStore.getStatus() == 7) {
           this.navigate(ScreenIds.pcwScreen, (String)null, (String)null);
           return true;
        }
        if(ScreenNavigator.instance.previousScreen.screenName.equals(ScreenIds.loginScreen)) {
           if(!DeviceInfoStore.isActiveStatus() && NetworkRequester.getCurrent().needsRetry()) {
              return false;
           }
           this.navigate(ScreenIds.loginScreen, (String)null, (String)null);
           return true;
        }
        if(DeviceInfoStore.isActiveStatus()) {
           this.navigate(ScreenIds.loginScreen, (String)null, (String)null);
           return true;
        }
        return false;
     }

     /**
      * Dispatches at once through dispatchTo, unlike the other routes, which only set
      * pendingRequests. Content type and id are added only when contentType is non-null.
      */
     private void navigate(String screenId, String contentType, String contentId) {
     Hashtable params;
     (params = new Hashtable()).put("Screen Id", screenId);
     if(contentType != null) {
        params.put("Content Type", contentType);
        params.put("Content Id", contentId);
     }

     MessageDispatcher.dispatchTo(3, params);
     }

     /**
      * Same decisions as shouldNavigate, but the screen is queued into params and pendingRequests
      * instead of dispatched. Codes 11061 and 110081 also return true without queuing anything,
      * which keeps the error message shown.
      */
     private boolean navigateIfNeeded(Hashtable params, ServiceSession session, int code) {
        if(DeviceInfoStore.getStatus() == 7) {
           params.put("Screen Id", ScreenIds.pcwScreen);
           session.pendingRequests = MessageDispatcher.buildMessage(3, params);
           return true;
        }
        if(ScreenNavigator.instance.previousScreen.screenName.equals(ScreenIds.loginScreen)
              && (DeviceInfoStore.isActiveStatus() || !NetworkRequester.getCurrent().needsRetry())) {
           params.put("Screen Id", ScreenIds.loginScreen);
           session.pendingRequests = MessageDispatcher.buildMessage(3, params);
           return true;
        }
        if(DeviceInfoStore.isActiveStatus()) {
           params.put("Screen Id", ScreenIds.loginScreen);
           session.pendingRequests = MessageDispatcher.buildMessage(3, params);
           return true;
        }
        if(code != 11061 && code != 110081) {
           return false;
        }
        return true;
     }

    //Initializing item counters
     private void initItemCounts(){
         uploadedItems.addElement("Uploaded Items");
         uploadedItems.addElement("0");

         downloadedItems.addElement("Downloaded Items");
         downloadedItems.addElement("0");
     }
     
     /*
	 * Increments the total count and the count of the named item.
	 * param: 
	 *		name - item name in relation to the type of it.
	 *		container - Vector in which items are stored.
	 */
    public final static void recordItem(String name, TypedVector container) { //updating count
        // The total at index 1 is always incremented first. The loop then looks for the name among
        // the even indices, starting with the heading at 0. Example: ["Downloaded Items","0"] plus
        // "Items (NEW)" becomes ["Downloaded Items","1","Items (NEW)","1"].
        container.setElementAt(""+(Integer.parseInt(container.getString(1))+1),1);
        for(int i = 0 ; i < container.size() ; i+=2){  //Checking the existing item, updating value
          if(container.getString(i) == (name))
             {
                 downloadedItems.setElementAt(""+(Integer.parseInt(container.getString(i+1))+1), i+1);
                 return;
             }
        }
        //Adding an item to vector
        container.addElement(name);
        container.addElement("1");
    }
}
