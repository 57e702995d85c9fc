/*
 * Routes a navigation event by the flag keys in its params. It may record or restore a transaction
 * home screen, divert to a pending-items screen or a login screen, merge saved login params back
 * in after login, build a list screen's content, set transaction state, and finish or resume the
 * service session. It then dispatches the action named by NextActionId. Flags are checked in a
 * fixed order on a copied table. Static fields carry the captured transaction screen, and the
 * params saved before login, from one call to the next.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ScreenRouter2 implements EventHandler {
    /**
     * Keys under which a caller can name a fallback home screen for UseTxHomeScreen when no
     * transaction screen was captured.
     */
    public static String homeScreenIdKey = "HomeScreen Id";
    public static String homeScreenTypeKey = "HomeScreen Content Type";
    public static String homeScreenContentKey = "HomeScreen Content Id";
    /**
     * Screen captured by SetTxHomeScreen, then restored and cleared by UseTxHomeScreen.
     */
    private static String txScreenId;
    private static String txContentId;
    private static String txContentType;
    /**
     * Params of the request that was diverted to login, used again when a later request carries
     * DoLogin.
     */
    public static Hashtable loginParams;

    public final void handle(Hashtable params, Hashtable config) {
        Hashtable copiedParams = new Hashtable();
        AppSettings.copyHashtable(params, copiedParams);
        // Captures the current screen's name, subtitle and title, to be restored later as screen
        // id, content id and content type.
        if (copiedParams.containsKey("SetTxHomeScreen")) {
            txScreenId = ScreenNavigator.instance.currentScreen().screenName;
            txContentId = ScreenNavigator.instance.currentScreen().subtitle;
            txContentType = ScreenNavigator.instance.currentScreen().title;
        }
        if (copiedParams.containsKey("CheckForPending")) {
            if (AppState.getInstance().hasServiceLog()) {
                // Pending service log entries take priority: the pending screen opens and nothing
                // else in this method runs.
                PendingScreenHandler.openPendingScreen(copiedParams, config);
                return;
            }
        }
        if (copiedParams.containsKey("CheckForLogin")) {
            // When the network service reports it cannot retry, the whole request is saved and
            // action 3 shows the login screen instead.
            if (NetworkService.getInstance().isRetryable() == false) {
                loginParams = copiedParams;
                Hashtable loginScreenParams = new Hashtable();
                loginScreenParams.put("Screen Id", Screens.loginScreen);
                RequestDispatcher.dispatch(3, loginScreenParams);
                return;
            }
        } else {
            if (loginParams != null
                    && copiedParams.containsKey("DoLogin")) {
                // The saved CheckForLogin value selects the mode; an existing registration forces
                // NotClubbed.
                String mode = (String) loginParams
                        .get("CheckForLogin");
                if (DeviceInfo.getRegistration() != null)
                    mode = "NotClubbed";
                if (mode.equals("Clubbed")) {
                    // Clubbed mode replaces this request with the saved one, after preparing a
                    // message from the LOGINPIN config value.
                    copiedParams = loginParams;
                    ResponseMessage.prepareMessage((String) config.get("LOGINPIN"));
                }
                if (mode.equals("NotClubbed")) {
                    Hashtable pendingParams = new Hashtable();
                    AppSettings.copyHashtable(loginParams, pendingParams);
                    // NotClubbed mode continues with this request but records the saved
                    // NextActionId as the action to run after the service.
                    copiedParams.put(
                            "AfterServiceActionId",
                            pendingParams
                            .get("NextActionId"));
                    // Removing these keys lets the saved screen and content values survive the
                    // overlay below, while every other key from this request overwrites the saved
                    // copy.
                    copiedParams.remove("Screen Id");
                    copiedParams.remove("Content Id");
                    copiedParams.remove("Content Type");

                    AppSettings.copyHashtable(copiedParams, pendingParams);
                    copiedParams = pendingParams;
                }
            }
        }

        // The flags below are not exclusive: several can apply to one request, in this order,
        // before dispatch.
        if (copiedParams.containsKey("CreateList")) {
            createList(copiedParams, config);

        }
        if (copiedParams.containsKey("UseForTx")) {
            setTransactionState(copiedParams, config);

        }
        if (copiedParams.containsKey("Cancel")) {
            // Ends the current service session, passing false.
            ServiceSession.getCurrent().finish(false);

        }
        if (copiedParams.containsKey("DoNotCancel")) {
            ServiceSession serviceSession = ServiceSession.getCurrent();
            // Resumes by copying the current session's params over this request's keys.
            AppSettings
                    .copyHashtable(serviceSession.params, copiedParams);

        }

        if (copiedParams.containsKey("UseTxHomeScreen")) {
            // No transaction screen was captured: the HomeScreen keys are used if given, and
            // action 3 is dispatched.
            if (txScreenId == null) {
                if (copiedParams.get(homeScreenIdKey) != null) {
                    copiedParams.put("Screen Id", copiedParams
                            .get(homeScreenIdKey));

                    copiedParams.put("Content Type", copiedParams
                            .get(homeScreenTypeKey));

                    copiedParams.put("Content Id", copiedParams
                            .get(homeScreenContentKey));
                }

                copiedParams.put("NextActionId", String
                        .valueOf(3));
            } else {
                // Restores the captured screen, dispatches action 107 and clears the capture, so
                // it is used only once.
                copiedParams.put("Screen Id", txScreenId);
                copiedParams.put("Content Id", txContentId);
                copiedParams.put("Content Type", txContentType);
                copiedParams.put("NextActionId", String
                        .valueOf(107));

                txContentId = null;
                txContentType = null;
                txScreenId = null;
            }
        }
        // A missing or non-numeric NextActionId makes parseInt throw NumberFormatException.
        RequestDispatcher.dispatch(Integer
                .parseInt((String) copiedParams.get("NextActionId")), copiedParams);

    }

    private void createList(Hashtable params, Hashtable config) {
        // Content Id may list several ids separated by commas, and the records of every id are
        // gathered into one list; for example, a,b looks up the records for a and then for b.
        String contentId = (String) params.get("Content Id");
        String[] contentIds = AppSettings.splitString(contentId, ",");
        TypedVector storeCommand = new TypedVector();
        TypedVector listIndexData = new TypedVector();
        Hashtable itemParams = extractItemParams(params);
        String contentType = (String) params.get("Content Type");

        for (int i = 0; i < contentIds.length; i++) {
            // Records are looked up by the content type and the absolute hash of each id string.
            int key = Math.abs(contentIds[i].hashCode());
            TypedVector records = RecordStoreManager.getRecords(
                    contentType, key);

            for (int k = 0; k < records.size(); k++) {
                TypedVector rec = records.getVector(k);
                // Element 3 of each record is its property table, which is changed and then
                // written back into the record.
                Hashtable map = rec.getHashtable(3);
                // With ActiveOnly, only records whose Status parses to 0 are kept; a missing or
                // non-numeric Status throws NumberFormatException.
                if (params.containsKey("ActiveOnly")) {
                    int status = Integer.parseInt((String) map
                            .get("Status"));
                    if (status != 0) {
                        continue;
                    }

                }
                // ItemParam_ values are merged into every kept record, replacing properties with
                // the same name.
                AppSettings.copyHashtable(itemParams, map);

                rec.setElementAt(map, 3);
                listIndexData.addElement(rec);
            }
        }

        // Stored command layout: content type, the raw Content Id string, an Integer 0, then the
        // screen content built below.
        storeCommand.addElement(contentType);
        storeCommand.addElement(contentId);
        storeCommand.addElement(new Integer(0));
        // Both the empty-list text and the title have defaults that params can override.
        String emptyMessage = "No Items Present";
        if (params.containsKey("errorMessage")) {
            emptyMessage = (String) params.get("errorMessage");
        }
        String title = contentType;
        if (params.containsKey("Screen Title")) {
            title = (String) params.get("Screen Title");
        }

        TypedVector storeData = buildListContent(listIndexData, title, emptyMessage, params);

        storeCommand.addElement(storeData);
        AppSettings.storeRecord(storeCommand);
    }

    private TypedVector buildListContent(TypedVector listIndexData,
            String title, String emptyMessage, Hashtable params) {
        // Either layout holds two parts: a title bar vector, then a list vector with four slots.
        TypedVector store = new TypedVector();
        if (listIndexData.size() != 0) {

            TypedVector titlebar = new TypedVector();
            titlebar.addElement(title);
            store.addElement(titlebar);

            TypedVector listCommand = new TypedVector();
            // List slots: a leading null, the optional List Title, the gathered records, and a
            // trailing null; sorting by OrderBy acts on this whole list vector.
            listCommand.addElement(null);

            String listTitle = null;
            if (params.containsKey("List Title")) {
                listTitle = (String) params.get("List Title");
            }
            listCommand.addElement(listTitle);
            listCommand.addElement(listIndexData);
            listCommand.addElement(null);
            if (params.containsKey("OrderBy")) {
                String orderBy = (String) params.get("OrderBy");
                AppSettings.sortRecords(listCommand, orderBy);
            }

            store.addElement(listCommand);

        } else {
            TypedVector titlebar = new TypedVector();
            TypedVector listCommand = new TypedVector();
            titlebar.addElement(title);
            // With no records, the first slot carries the empty message and the other three stay
            // null.
            listCommand.addElement(emptyMessage);
            listCommand.addElement(null);
            listCommand.addElement(null);
            listCommand.addElement(null);
            store.addElement(titlebar);
            store.addElement(listCommand);

        }
        return store;
    }

    private Hashtable extractItemParams(Hashtable params) {
        Hashtable storeTable = new Hashtable();
        Enumeration enumKeys = params.keys();
        while (enumKeys.hasMoreElements()) {
            String key = (String) enumKeys.nextElement();
            if (key.startsWith("ItemParam_")) {
                // Keeps the text after the first underscore, so ItemParam_Price becomes Price and
                // ItemParam_a_b becomes a_b.
                storeTable.put(key.substring(key.indexOf('_') + 1, key
                        .length()), params.get(key));
            }

        }
        return storeTable;
    }

    private void setTransactionState(Hashtable params, Hashtable config) {
        AppState appState = AppState.getInstance();
        if (params.containsKey("SetTxFromInstrument")) {
            // The same instrumentID param feeds the from side or the to side, depending on which
            // flag is set; with both flags, both get the same value.
            appState.dataJson = (String) params
                    .get("instrumentID");
        }

        if (params.containsKey("SetTxToInstrument")) {
            appState.cacheJson = (String) params
                    .get("instrumentID");
        }

        if (params.containsKey("IncludeInputs")) {
            String originalStringParams = (String) params
                    .get("IncludeInputs");
            String[] strings = AppSettings.splitString(originalStringParams, ",");
            Hashtable place = new Hashtable();
            // Copies each named config value; a name missing from config makes Hashtable.put throw
            // NullPointerException, because Hashtable rejects null values.
            for (int j = 0; j < strings.length; j++) {
                String key = strings[j];
                place.put(key, config.get(key));
            }

            // The new table replaces any inputs kept from an earlier transaction.
            appState.properties = place;
        }
        // The amount is read from config, not from params, parsed as a long and scaled by
        // AppSettings.maxPercent; a non-numeric amount throws NumberFormatException.
        if (config.containsKey("amount")) {
            appState.timestampA = Long
                    .parseLong((String) config.get("amount"))
                    * AppSettings.maxPercent;
        }

        if (params.containsKey("SetTxServiceName")) {
            appState.title = (String) params
                    .get("SetTxServiceName");
        }

        if (params.containsKey("SetTxUserConfirmation")) {
            // The confirmation value must be an integer string.
            appState
                    .setCode(Integer
                            .parseInt((String) params
                                    .get("SetTxUserConfirmation")));
        }
    }
}
