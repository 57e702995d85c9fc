/*
 * Drives a server transaction as a loop over session states 1 to 4, ending at 5. In each round,
 * dispatch first builds a request for the current state into a list and ServerClient sends its
 * first element. dispatch then runs again with the reply, so handleReply can store results and
 * choose the next state. When the session is not a valid service, both calls go to the router's
 * processCommand instead. The loop ends at state 5, which hands off to the router and finishes the
 * session, or returns early once a reply requests a stop.
 */
package unnamed;

public final class TransactionEngine {
    private ScreenRouter protocol;
    private ServiceSession session;
    /**
     * Counts pending replies seen in state 3; the fifth raises a timeout.
     */
    private int retryCount;
    /**
     * Set by a reply whose slot 2 is 8; run then returns after the current round without finishing
     * the session.
     */
    private boolean stopRequested;
    private AppState serviceInfo;

    public TransactionEngine() {
        this.protocol = ScreenRouter.getInstance();
        this.session = ServiceSession.getInstance();
        this.retryCount = 0;
        this.stopRequested = false;
        this.serviceInfo = ServiceSession.getInstance().userSession;
    }
    
    // Exchanges messages with the server until the transaction completes or is stopped.
    public final void run() throws Exception {
        TypedVector reply = null;
        
        TypedVector requests = new TypedVector();
        
        while (true) {
            this.dispatch(requests, reply);
            reply = ServerClient.send(this.session.serviceParams, requests.getVector(0));
            DebugLog.instance.log("inside service engine");
            // A null outgoing list marks the reply-processing pass in step.
            this.dispatch((TypedVector)null, reply);
            this.handleStatus();
            if (this.session.getState() == 5) {
                break;
            }
            if (this.stopRequested) {
                return;
            }
            // Requests are cleared so the next round builds a fresh one for the new state.
            requests.removeAllElements();
            reply = null;
        }
        this.protocol.handleAction(this.session, this.session.getServiceId());
        this.session.finish(true);
    }
    
    private void handleStatus() {
        final int state = this.session.getState();
        // State 5 closes the connection. State 2 closes it only when a stop was requested, by
        // falling through into case 5.
        switch (state) {
            case 2: {
                if (!this.stopRequested) {
                    break;
                }
            }
            case 5: {
                ServerClient.close();
                break;
            }
        }
    }
    
    private void dispatch(final TypedVector outgoing, final TypedVector reply) throws Exception {
        if (this.session.isValidService()) {
            this.step(outgoing, reply);
        }
        else {
            this.protocol.processCommand(outgoing, reply);
        }
    }
    
    // Builds the request for the current state when there is no reply yet, otherwise processes the reply.
    public final void step(final TypedVector outgoing, final TypedVector reply) throws Exception {
        final int state = this.session.getState();
        TypedVector fromInstrument = null;
        TypedVector toInstrument = null;
        // With UseTxFromInstrument set, a header copied from the screen data is built once and
        // cached in navigationData; without it the screen data is cleared. The same pattern
        // follows for UseTxToInstrument with the content data.
        if (this.session.serviceParams.get("UseTxFromInstrument") != null) {
            if (this.serviceInfo.navigationData != null) {
                fromInstrument = this.serviceInfo.navigationData;
            }
            else {
                fromInstrument = copyHeader(this.serviceInfo.getScreenData());
                this.serviceInfo.navigationData = fromInstrument;
            }
        }
        else {
            this.serviceInfo.screenData = null;
        }
        if (this.session.serviceParams.get("UseTxToInstrument") != null) {
            if (this.serviceInfo.navigationState != null) {
                toInstrument = this.serviceInfo.navigationState;
            }
            else {
                toInstrument = copyHeader(this.serviceInfo.getContentData());
                this.serviceInfo.navigationState = toInstrument;
            }
        }
        else {
            this.serviceInfo.contentData = null;
        }
        // The current state is sent as the sequence number.
        this.session.serviceParams.put("SequenceNo", String.valueOf(state));
        final int serviceId = this.session.getServiceId();
        switch (state) {
            // Each state builds its request when reply is null, and handles the reply only on the
            // second pass, where outgoing is null.
            case 1: {
                if (reply == null) {
                    final TypedVector request = new TypedVector();
                    request.addInt(UserAccount.getInstance().getUserId());
                    request.addLong(this.serviceInfo.requestToken);
                    request.addElement(AppConfig.currency);
                    request.addElement(fromInstrument);
                    request.addElement(toInstrument);
                    request.addElement(this.serviceInfo.getPropertiesRecord());
                    this.protocol.populateContext(serviceId, request);
                    outgoing.addElement(request);
                    break;
                }
                if (outgoing == null) {
                    this.handleReply(reply);
                    break;
                }
                break;
            }
            case 2: {
                if (reply == null) {
                    final TypedVector request = new TypedVector();
                    request.addLong(this.serviceInfo.expiry);
                    request.addElement(this.serviceInfo.clientAction);
                    request.addElement(null);
                    request.addElement(fromInstrument);
                    request.addElement(toInstrument);
                    request.addElement(this.serviceInfo.getPropertiesRecord());
                    this.protocol.fillContext(serviceId, request);
                    outgoing.addElement(request);
                    // States 2 to 4 persist the session after building their request.
                    this.session.persist();
                    break;
                }
                if (outgoing == null) {
                    this.handleReply(reply);
                    break;
                }
                break;
            }
            case 3: {
                if (reply == null) {
                    final TypedVector request = new TypedVector();
                    request.addLong(this.serviceInfo.expiry);
                    request.addInt(state);
                    this.protocol.appendContext(serviceId, request);
                    outgoing.addElement(request);
                    this.session.persist();
                    break;
                }
                if (outgoing == null) {
                    // State 3 polls for confirmation. Status 3 proceeds, and status 2 means
                    // pending: it waits 5000 ms, then the next round runs with the state
                    // unchanged. Any other status fails. The fifth pending reply throws before
                    // sleeping, so at most four waits occur.
                    final int status = reply.getInt(1);
                    if (status == 3) {
                        this.handleReply(reply);
                        break;
                    }
                    if (status != 2) {
                        throw new AppException(259L, "Service Not Confirmed");
                    }
                    ++this.retryCount;
                    if (this.retryCount == 5) {
                        throw new AppException(258L, "Transaction Timeout", 2);
                    }
                    Thread.sleep(Integer.parseInt("5000"));
                    break;
                }
                break;
            }
            case 4: {
                if (reply == null) {
                    final TypedVector request = new TypedVector();
                    request.addLong(this.serviceInfo.expiry);
                    request.addElement(this.serviceInfo.clientAction);
                    request.addElement(this.serviceInfo.getPropertiesRecord());
                    outgoing.addElement(request);
                    this.session.persist();
                    break;
                }
                if (outgoing == null) {
                    this.handleReply(reply);
                    break;
                }
                break;
            }
        }
    }
    
    private void handleReply(final TypedVector reply) throws Exception {
        // Reply layout: slot 0 is the new expiry, 1 the status, 2 a code, 3 extra data, 7 a
        // record, 8 a store command and 9 detail for the record.
        this.serviceInfo.expiry = reply.getLong(0);
        final boolean handled = this.protocol.handleStatus(this.session.getServiceId(), reply);
        final int status = reply.getInt(1);
        // Status 3 or 4 ends at state 5, or at state 4 when the code is 11. Status 1 goes to state
        // 2, and any other status goes to state 3; for example, status 2 in state 3 keeps state 3
        // for another poll.
        if (status == 3 || status == 4) {
            this.session.setState(5);
            if (reply.getInt(2) == 11) {
                this.session.setState(4);
            }
        }
        else if (status == 1) {
            this.session.setState(2);
        }
        else {
            this.session.setState(3);
        }
        if (reply.getInt(2) == 8) {
            final TypedVector extraData = reply.getVector(3);
            this.session.extraData = extraData;
            this.stopRequested = true;
        }
        this.serviceInfo.properties = null;
        // When the router handled the reply, the record and store command below are skipped.
        if (handled) {
            return;
        }
        if (!reply.isNull(7)) {
            final TypedVector record = reply.getVector(7);
            // Status 1 keeps the record as history. Otherwise it becomes extra data, its store
            // command is applied, and slot 9, if present, is saved with it as a receipt.
            if (status == 1) {
                this.serviceInfo.historyData = record;
                this.serviceInfo.historyState = reply.getVector(9);
            }
            else {
                this.session.extraData = record;
                AppConfig.applyStoreCommand(record);
                if (!reply.isNull(9)) {
                    InstrumentStore.saveReceipt(record, reply.getVector(9));
                }
            }
        }
        final TypedVector storeCommand;
        // The store command at slot 8 is applied only when the router declines the reply.
        if ((storeCommand = reply.getVector(8)) != null && !this.protocol.canHandle(reply, this.session)) {
            AppConfig.applyStoreCommand(storeCommand);
            this.session.extraData = storeCommand;
        }
    }
    
    /**
     * Copies slot 0, a null, the int at slot 1 and the table at slot 10 into a new four-slot
     * record; a null source gives null.
     */
    private static TypedVector copyHeader(final TypedVector source) {
        if (source == null) {
            return null;
        }
        final TypedVector copy = new TypedVector();
        copy.addElement(source.elementAt(0));
        copy.addElement(null);
        copy.addInt(source.getInt(1));
        copy.addElement(source.getHashtable(10));
        return copy;
    }
}
