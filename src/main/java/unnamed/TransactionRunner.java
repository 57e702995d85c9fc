package unnamed;

/**
 * Drives one transaction as a step machine. Each pass builds a request for the current step, sends
 * it, and lets the reply choose the next step. Steps 1 to 4 send requests, and step 5 ends the
 * run.
 */
public final class TransactionRunner {
    private ActionHandler channel = ActionHandler.getInstance();
    private ServiceSession state = ServiceSession.getCurrent();
    private int retryCount;
    private boolean aborted;

    private AppState config = ServiceSession.getCurrent().user;

    /**
     * Loops until a reply moves the session to step 5 or marks the run aborted. Any exception from
     * sending or handling leaves the loop.
     */
    public final void run() throws Exception {
        TypedVector requests = new TypedVector();
        while (true) {
            // The first pass builds the outgoing request into requests with no reply yet. The
            // second hands the reply back with no request, matching the two branches in process.
            dispatch(requests, null);
            // requestData blocks until the reply arrives. The request sent is element 0, which the
            // step handler added.
            dispatch(null, BlockingRequestAction.requestData(this.state.headers, requests.getVector(0)));
            finishState();
            // Step 5 is terminal: the final screen action runs before the session is finished.
            if (this.state.getStep() == 5) {
                this.channel.handleScreenAction(this.state, this.state.getServiceId());
                this.state.finish(true);
                return;
            } else if (this.aborted) {
                return;
            } else {
                // Cleared so the next step's request lands at index 0 again.
                requests.removeAllElements();
            }
        }
    }

    /**
     * Step 2 reaches deny only when aborted, because there is no break and it falls into the step
     * 5 branch. Step 5 always denies.
     */
    private void finishState() {
        int currentStep = this.state.getStep();
        switch (currentStep) {
            case 2:
                if (!this.aborted) {
                    return;
                }
            case 5:
                BlockingRequestAction.deny();
                break;
        }
    }

    /**
     * Valid services are handled locally by process. Otherwise the channel handles both the
     * request and the reply phase.
     */
    private void dispatch(TypedVector request, TypedVector response) throws Exception {
        if (this.state.isValidService()) {
            process(request, response);
        } else {
            this.channel.dispatch(request, response);
        }
    }

    /**
     * Called twice per step: with input null to append one request vector, then with request null
     * to consume the reply. A call with both set does nothing.
     */
    public final void process(TypedVector request, TypedVector input) throws Exception {
        int step = this.state.getStep();
        TypedVector txFromHeader = null;
        TypedVector txToHeader = null;
        // Instrument headers are built once and cached on config, so later steps reuse the same
        // vector. Without the header flag the source data is dropped.
        if (this.state.headers.get("UseTxFromInstrument") != null) {
            if (this.config.listA != null) {
                txFromHeader = this.config.listA;
            } else {
                txFromHeader = buildHeader(this.config.getData());
                this.config.listA = txFromHeader;
            }
        } else {
            this.config.data = null;
        }
        if (this.state.headers.get("UseTxToInstrument") != null) {
            if (this.config.listB != null) {
                txToHeader = this.config.listB;
            } else {
                txToHeader = buildHeader(this.config.getCache());
                this.config.listB = txToHeader;
            }
        } else {
            this.config.cache = null;
        }
        this.state.headers.put("SequenceNo", String.valueOf(step));
        int serviceId = this.state.getServiceId();
        switch (step) {
            case 1:
                if (input == null) {
                    TypedVector state = new TypedVector();
                    state.addInt(NetworkService.getInstance().getErrorCode());
                    state.addLong(this.config.timestampA);
                    state.addElement(AppSettings.currencyCode);
                    state.addElement(txFromHeader);
                    state.addElement(txToHeader);
                    state.addElement(this.config.getProperties());
                    this.channel.fillState(serviceId, state);
                    request.addElement(state);
                    return;
                } else if (request == null) {
                    handleReply(input);
                    return;
                } else {
                    return;
                }
            case 2:
                if (input == null) {
                    TypedVector screen = new TypedVector();
                    screen.addLong(this.config.timestampB);
                    screen.addElement(this.config.code);
                    screen.addElement(null);
                    screen.addElement(txFromHeader);
                    screen.addElement(txToHeader);
                    screen.addElement(this.config.getProperties());
                    this.channel.fillScreenData(serviceId, screen);
                    request.addElement(screen);
                    this.state.writeLog();
                    return;
                } else if (request == null) {
                    handleReply(input);
                    return;
                } else {
                    return;
                }
            // Step 3 polls. Result 3 is a final reply, 2 means pending, and anything else fails
            // the transaction.
            case 3:
                if (input == null) {
                    TypedVector data = new TypedVector();
                    data.addLong(this.config.timestampB);
                    data.addInt(step);
                    this.channel.appendScreenData(serviceId, data);
                    request.addElement(data);
                    this.state.writeLog();
                    return;
                } else if (request == null) {
                    int result = input.getInt(1);
                    if (result == 3) {
                        handleReply(input);
                        return;
                    } else if (result == 2) {
                        // retryCount is never reset in this class, so the limit counts every
                        // pending reply of this runner. The fifth one throws instead of waiting.
                        this.retryCount++;
                        if (this.retryCount == 5) {
                            throw new ServiceException(258L, "Transaction Timeout", 2);
                        } else {
                            // Waits 5000 ms between polls, so at most four waits happen before the
                            // timeout.
                            Thread.sleep(5000);
                            return;
                        }
                    } else {
                        throw new ServiceException(259L, "Service Not Confirmed");
                    }
                } else {
                    break;
                }
            case 4:
                if (input == null) {
                    TypedVector params = new TypedVector();
                    params.addLong(this.config.timestampB);
                    params.addElement(this.config.code);
                    params.addElement(this.config.getProperties());
                    request.addElement(params);
                    this.state.writeLog();
                    return;
                } else if (request == null) {
                    handleReply(input);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Reply slots read here: 0 timestamp, 1 result code, 2 status, 3 abort log, 7 current log, 8
     * update log, 9 receipt data.
     */
    private void handleReply(TypedVector response) throws Exception {
        // Stored first so the next request carries the latest timestamp from the reply.
        this.config.timestampB = response.getLong(0);
        boolean handled = this.channel.handleServerResponse(this.state.getServiceId(), response);
        int resultCode = response.getInt(1);
        // Step changes happen before the handled check, so a channel that takes the reply still
        // advances the state machine. Status 11 turns completion into step 4.
        if (resultCode == 3 || resultCode == 4) {
            this.state.setStep(5);
            if (response.getInt(2) == 11) {
                this.state.setStep(4);
            }
        } else if (resultCode == 1) {
            this.state.setStep(2);
        } else {
            this.state.setStep(3);
        }
        // Status 8 ends the run after this pass, whatever step was set.
        if (response.getInt(2) == 8) {
            TypedVector cachedLog = response.getVector(3);
            this.state.cachedLog = cachedLog;
            this.aborted = true;
        }
        this.config.properties = null;
        if (handled) {
            return;
        }
        if (!response.isNull(7)) {
            TypedVector currentLog = response.getVector(7);
            // Result 1 keeps the logs on config for the next step instead of storing them.
            if (resultCode == 1) {
                this.config.extraA = currentLog;
                this.config.extraB = response.getVector(9);
            } else {
                this.state.cachedLog = currentLog;
                AppSettings.storeRecord(currentLog);
                if (!response.isNull(9)) {
                    InstrumentStore.saveReceipt(currentLog, response.getVector(9));
                }
            }
        }
        TypedVector updateLog = response.getVector(8);
        // The update log is stored only when the channel declines it.
        if (updateLog != null && !this.channel.acceptUpdate(response, this.state)) {
            AppSettings.storeRecord(updateLog);
            this.state.cachedLog = updateLog;
        }
    }

    /**
     * Null data gives a null header, leaving that request slot empty. Layout: data element 0, an
     * empty slot, data int 1, data table 10.
     */
    private static TypedVector buildHeader(TypedVector data) {
        if (data == null) {
            return null;
        }
        TypedVector header = new TypedVector();
        header.addElement(data.elementAt(0));
        header.addElement(null);
        header.addInt(data.getInt(1));
        header.addElement(data.getHashtable(10));
        return header;
    }
}
