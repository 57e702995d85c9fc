/*
 * Routes a command to its next action. It copies the incoming parameters, then runs each step
 * whose flag key is present: saving or restoring a transaction home screen, sending the request
 * through the login screen, building a stored list, recording transaction settings, or cancelling
 * or keeping the service session. At the end it dispatches by the NextActionId value. A request
 * sent to login is kept in savedLoginParams and the method returns early; a later call carrying
 * DoLogin merges it back. The tx fields keep a screen snapshot between a SetTxHomeScreen call and
 * a later UseTxHomeScreen call, which uses it and clears it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ActionRouter
        implements CommandHandler {

    /**
     * Holds the parameters between two handle calls. It is set when a CheckForLogin request is
     * sent to the login screen and read when a DoLogin request arrives. It is not cleared here, so
     * a later DoLogin reuses the last saved table.
     */
    public static Hashtable savedLoginParams;

    /**
     * Snapshot of the current screen taken on SetTxHomeScreen; null means no snapshot is waiting.
     * The screen id comes from screenName, the content id from subtitle and the content type from
     * title.
     */
    private static String txScreenId;
    private static String txContentId;
    private static String txContentType;

    public final void handle(Hashtable responseParams, Hashtable dataParams) {

        Hashtable params = new Hashtable();
        // Working on a copy leaves the caller's table untouched by the puts and removes below,
        // except where params is later replaced by savedLoginParams itself.
        AppSettings.copyHashtable(responseParams, params);
        if (params.containsKey("SetTxHomeScreen")) {
            txScreenId = ScreenNavigator.instance.currentScreen()
                    .screenName;
            txContentId = ScreenNavigator.instance.currentScreen()
                    .subtitle;
            txContentType = ScreenNavigator.instance.currentScreen()
                    .title;
        }
        // When a service log exists, pending-service info is shown instead of every later step,
        // and nothing is dispatched.
        if (params.containsKey("CheckForPending") && AppState.getInstance()
                .hasServiceLog()
                ) {
            ServiceAction.showServiceInfo(params, dataParams);
            return;
        }
        if (params.containsKey("CheckForLogin")) {
            // The request goes to login only when isRetryable returns false; otherwise processing
            // continues with the same params.
            if (!HttpTransport.getInstance().isRetryable()) {
                savedLoginParams = params;
                Hashtable loginParams = new Hashtable();
                loginParams.put("Screen Id", Screens.loginScreen);
                // Action 3 with the login screen id shows the login screen, while the original
                // request waits in savedLoginParams.
                RequestDispatcher.dispatch(3, loginParams);
                return;
            }
        } else {
            if (savedLoginParams != null && params.containsKey("DoLogin")) {
                // The saved CheckForLogin value decides how the login is merged, and a non-null
                // registration forces the NotClubbed path. Any other value leaves params as
                // received.
                String clubInd = (String)savedLoginParams.get("CheckForLogin");
                if(DeviceInfo.getRegistration()!=null) {
                    clubInd = "NotClubbed";
                }
                if(clubInd.equals("Clubbed")) {
                    // Clubbed: the saved request replaces the current one, and the entered
                    // LOGINPIN is passed to prepareMessage.
                    params = savedLoginParams;
                    ResponseMessage.prepareMessage((String) dataParams
                            .get("LOGINPIN"));
                }
                if(clubInd.equals("NotClubbed")) {
                    // NotClubbed: the current request, without its screen and content keys, is
                    // copied onto a copy of the saved one, and the saved NextActionId is kept as
                    // AfterServiceActionId. Example: saved {NextActionId=5, Screen Id=A} and
                    // current {DoLogin, NextActionId=9, Screen Id=B} give Screen Id=A,
                    // AfterServiceActionId=5, plus the current DoLogin and NextActionId.
                    Hashtable loginparams = new Hashtable();
                    AppSettings.copyHashtable(savedLoginParams, loginparams);
                    params.put("AfterServiceActionId", loginparams.get("NextActionId"));
                    params.remove("Screen Id");
                    params.remove("Content Id");
                    params.remove("Content Type");
                    AppSettings.copyHashtable(params, loginparams);
                    params = loginparams;
                }
            }
        }
        // The flag steps below do not depend on each other and run in this order, so one request
        // can build a list, record transaction data and then change the screen keys before
        // dispatch.
        if (params.containsKey("CreateList")) {
            createList(params, dataParams);
        }
        if (params.containsKey("UseForTx")) {
            setupTransaction(params, dataParams);
        }
        if (params.containsKey("Cancel")) {
            ServiceSession ses = ServiceSession.getCurrent();
            // The current session is finished with false, and dispatch still follows.
            ses.finish(false);
        }
        if (params.containsKey("DoNotCancel")) {
            // Copies the current session's parameters into params, which can replace keys such as
            // NextActionId.
            AppSettings.copyHashtable(ServiceSession.getCurrent().params,
                    params);
        }
        if (params.containsKey("UseTxHomeScreen")) {
            // Without a snapshot, the HomeScreen keys are used if their id is present, and the
            // next action is set to 3. With a snapshot, its screen is restored through action 107
            // and the snapshot is cleared, so it is used once.
            if (txScreenId == null) {
                if (params.get(homeScreenIdKey) != null) {
                    params.put("Screen Id", params.get(homeScreenIdKey));
                    params.put("Content Type", params
                            .get(homeScreenContentTypeKey));
                    params.put("Content Id", params.get(homeScreenContentIdKey));
                }
                params.put("NextActionId", String.valueOf(3));
            } else {
                params.put("Screen Id", txScreenId);
                params.put("Content Id", txContentId);
                params.put("Content Type", txContentType);
                params.put("NextActionId", String
                        .valueOf(107));
                txContentId = txContentType = txScreenId = null;
            }
        }
        // Every path that reaches here needs NextActionId as a decimal string; a missing value
        // makes parseInt throw.
        int nextActionId = Integer.parseInt((String) params.get("NextActionId"));
        RequestDispatcher.dispatch(nextActionId, params);
    }

    /**
     * Keys under which a request gives the fallback home screen for UseTxHomeScreen. They are
     * public and not final, so other code can change them.
     */
    public static String homeScreenIdKey = "HomeScreen Id";
    public static String homeScreenContentTypeKey = "HomeScreen Content Type";
    public static String homeScreenContentIdKey = "HomeScreen Content Id";

    /**
     * Builds one stored list from the comma-separated ids in Content Id. Each id's records are
     * fetched by the absolute hash of the id. Element 3 of each record is its value table, which
     * receives the ItemParam_ values before the record is added. With ActiveOnly, only records
     * whose Status parses to 0 are kept.
     */
    private void createList(Hashtable input, Hashtable responseParams) {
        String ids = (String) input.get("Content Id");
        String contentType;
        String[] idArray = AppSettings.splitString(ids, ",");
        TypedVector list = new TypedVector();
        Hashtable parameters = copyItemParams(input);
        contentType = (String) input.get("Content Type");
        for (int i = 0; i < idArray.length; i++) {
            TypedVector record;
            TypedVector records = RecordStoreManager.getRecords(contentType,
                    Math.abs(idArray[i].hashCode()));
            for (int j = 0; j < records.size(); j++) {
                record = records.getVector(j);
                Hashtable values = record.getHashtable(3);
                boolean add = true;
                if (input.containsKey("ActiveOnly")) {
                    if (Integer.parseInt((String) values
                            .get("Status")) != 0) {
                        add = false;
                    }
                }
                if (add) {
                    AppSettings.copyHashtable(parameters, values);
                    record.setElementAt(values, 3);
                    list.addElement(record);
                }
            }
        }
        // The stored record holds the content type, the raw id string, the integer 0 and the
        // display structure, in that order.
        TypedVector tmp = new TypedVector();
        tmp.addElement(contentType);
        tmp.addElement(ids);
        tmp.addElement(new Integer(0));
        String emptyMessage = "No Items Present";
        if (input.containsKey("errorMessage")) {
            emptyMessage = (String) input.get("errorMessage");
        }
        String title = contentType;
        if (input.containsKey("Screen Title")) {
            title = (String) input.get("Screen Title");
        }
        tmp.addElement(buildListResult(list, title, emptyMessage, input));
        AppSettings.storeRecord(tmp);
    }

    /**
     * Returns two vectors: a header holding the title, and a body. An empty list gives the body
     * [message, null, null, null]. A non-empty list gives [null, List Title or null, list, null],
     * sorted by OrderBy when that key is given.
     */
    private TypedVector buildListResult(TypedVector list, String title,
                                        String message, Hashtable params) {
        TypedVector res = new TypedVector();
        if (list.size() == 0) {
            TypedVector v1 = new TypedVector();
            TypedVector v2 = new TypedVector();
            v1.addElement(title);
            v2.addElement(message);
            v2.addElement(null);
            v2.addElement(null);
            v2.addElement(null);
            res.addElement(v1);
            res.addElement(v2);
        } else {
            TypedVector v1 = new TypedVector();
            v1.addElement(title);
            res.addElement(v1);
            TypedVector v2 = new TypedVector();
            v2.addElement(null);
            String listTitle = null;
            if(params.containsKey("List Title")) {
                listTitle = (String)params.get("List Title");
            }
            v2.addElement(listTitle);
            v2.addElement(list);
            v2.addElement(null);
            if(params.containsKey("OrderBy")) {
                AppSettings.sortRecords(v2, (String)params.get("OrderBy"));
            }
            res.addElement(v2);
        }
        return res;
    }

    /**
     * Collects keys that begin with ItemParam_ and removes the prefix, e.g. ItemParam_fee becomes
     * fee. The cut is made after the first underscore, which always ends the prefix, so later
     * underscores stay in the new key.
     */
    private Hashtable copyItemParams(Hashtable src) {
        Hashtable h = new Hashtable();
        Enumeration enum1 = src.keys();
        while (enum1.hasMoreElements()) {
            String key = (String) enum1.nextElement();
            if (key.startsWith("ItemParam_")) {
                String newKey = key.substring(key.indexOf('_') + 1, key
                        .length());
                h.put(newKey, src.get(key));
            }
        }
        return h;
    }

    /**
     * Records transaction details on the shared AppState from request flags and entered values:
     * instrument ids, selected inputs, amount, service name and confirmation code.
     */
    private void setupTransaction(Hashtable params, Hashtable responseParams) {
        AppState appState = AppState.getInstance();
        if (params.containsKey("SetTxFromInstrument")) {
            appState.dataJson = (String) params.get("instrumentID");
        }
        if (params.containsKey("SetTxToInstrument")) {
            appState.cacheJson = (String) params.get("instrumentID");
        }

        if (params.containsKey("IncludeInputs")) {
            String inputList = (String) params.get("IncludeInputs");
            String[] list = AppSettings.splitString(inputList, ",");
            Hashtable inputValues = new Hashtable();
            for (int i = 0; i < list.length; i++) {
                // A name missing from the entered values gives null, and Hashtable.put rejects
                // null, so every listed name must be present.
                Object value = responseParams.get(list[i]);
                inputValues.put(list[i], value);
            }
            appState.properties = inputValues;
        }
        if (responseParams.containsKey("amount")) {
            // The amount string is parsed as a long and multiplied by maxPercent; if maxPercent
            // were 100, an amount of 25 would give 2500. This runs whenever amount is present,
            // without any flag.
            appState.timestampA = Long
                    .parseLong((String) responseParams.get("amount"))
                    * AppSettings.maxPercent;
        }

        if (params.containsKey("SetTxServiceName")) {
            appState.title = (String) params.get("SetTxServiceName");
        }

        if (params.containsKey("SetTxUserConfirmation")) {
            appState.setCode(Integer
                    .parseInt((String) params.get("SetTxUserConfirmation")));
        }
    }
}
