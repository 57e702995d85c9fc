package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ScreenRouter2 implements EventHandler {
    public static String homeScreenIdKey = "HomeScreen Id";
    public static String homeScreenTypeKey = "HomeScreen Content Type";
    public static String homeScreenContentKey = "HomeScreen Content Id";
    private static String txScreenId;
    private static String txContentId;
    private static String txContentType;
    public static Hashtable loginParams;

    public final void handle(Hashtable params, Hashtable config) {
        Hashtable copiedParams = new Hashtable();
        AppConfig.copyTable(params, copiedParams);
        if (copiedParams.containsKey("SetTxHomeScreen")) {
            txScreenId = ScreenNavigator.instance.getCurrent().screenName;
            txContentId = ScreenNavigator.instance.getCurrent().parentType;
            txContentType = ScreenNavigator.instance.getCurrent().parentId;
        }
        if (copiedParams.containsKey("CheckForPending")) {
            if (AppState.getInstance().isServiceLogged()) {
                PendingScreenHandler.openPendingScreen(copiedParams, config);
                return;
            }
        }
        if (copiedParams.containsKey("CheckForLogin")) {
            if (LoginState.getInstance().isLoggedIn() == false) {
                loginParams = copiedParams;
                Hashtable loginParams = new Hashtable();
                loginParams.put("Screen Id", ScreenIds.loginScreen);
                MessageDispatcher.dispatchTo(3, loginParams);
                return;
            }
        } else {
            if (loginParams != null
                    && copiedParams.containsKey("DoLogin")) {
                String mode = (String) loginParams
                        .get("CheckForLogin");
                if (DeviceInfoStore.getExtraInfo() != null)
                    mode = "NotClubbed";
                if (mode.equals("Clubbed")) {
                    copiedParams = loginParams;
                    LoginPinHandler.handlePin((String) config.get("LOGINPIN"));
                }
                if (mode.equals("NotClubbed")) {
                    Hashtable pendingParams = new Hashtable();
                    AppConfig.copyTable(loginParams, pendingParams);
                    copiedParams.put(
                            "AfterServiceActionId",
                            pendingParams
                            .get("NextActionId"));
                    copiedParams.remove("Screen Id");
                    copiedParams.remove("Content Id");
                    copiedParams.remove("Content Type");

                    AppConfig.copyTable(copiedParams, pendingParams);
                    copiedParams = pendingParams;
                }
            }
        }

        if (copiedParams.containsKey("CreateList")) {
            createList(copiedParams, config);

        }
        if (copiedParams.containsKey("UseForTx")) {
            setTransactionState(copiedParams, config);

        }
        if (copiedParams.containsKey("Cancel")) {
            ServiceSession.getInstance().finish(false);

        }
        if (copiedParams.containsKey("DoNotCancel")) {
            ServiceSession serviceSession = ServiceSession.getInstance();
            AppConfig
                    .copyTable(serviceSession.inputParams, copiedParams);

        }

        if (copiedParams.containsKey("UseTxHomeScreen")) {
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
        MessageDispatcher.dispatchTo(Integer
                .parseInt((String) copiedParams.get("NextActionId")), copiedParams);

    }

    private void createList(Hashtable params, Hashtable config) {
        String contentId = (String) params.get("Content Id");
        String[] contentIds = AppConfig.splitString(contentId, ",");
        long index = 0L;
        TypedVector storeCommand = new TypedVector();
        TypedVector listIndexData = new TypedVector();
        Hashtable params2 = extractItemParams(params);
        String contentType = (String) params.get("Content Type");

        for (int i = 0; i < contentIds.length; i++) {
            int key = Math.abs(contentIds[i].hashCode());
            TypedVector records = RecordStoreManager.getRecords(
                    contentType, key);

            for (int k = 0; k < records.size(); k++) {
                TypedVector rec = records.getVector(k);
                Hashtable map = rec.getHashtable(3);
                if (params.containsKey("ActiveOnly")) {
                    int status = Integer.parseInt((String) map
                            .get("Status"));
                    if (status != 0) {
                        continue;
                    }

                }
                AppConfig.copyTable(params2, map);

                rec.setElementAt(map, 3);
                listIndexData.addElement(rec);
            }
        }

        storeCommand.addElement(contentType);
        storeCommand.addElement(contentId);
        storeCommand.addElement(new Integer(0));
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
        AppConfig.applyStoreCommand(storeCommand);
    }

    private TypedVector buildListContent(TypedVector listIndexData,
            String title, String emptyMessage, Hashtable params) {
        TypedVector store = new TypedVector();
        if (listIndexData.size() != 0) {

            TypedVector titlebar = new TypedVector();
            titlebar.addElement(title);
            store.addElement(titlebar);

            TypedVector listCommand = new TypedVector();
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
                AppConfig.sortItems(listCommand, orderBy);
            }

            store.addElement(listCommand);

        } else {
            TypedVector titlebar = new TypedVector();
            TypedVector listCommand = new TypedVector();
            titlebar.addElement(title);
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
                storeTable.put(key.substring(key.indexOf('_') + 1, key
                        .length()), params.get(key));
            }

        }
        return storeTable;
    }

    private void setTransactionState(Hashtable params, Hashtable config) {
        AppState appState = AppState.getInstance();
        if (params.containsKey("SetTxFromInstrument")) {
            appState.screenDataEncoded = (String) params
                    .get("instrumentID");
        }

        if (params.containsKey("SetTxToInstrument")) {
            appState.contentDataEncoded = (String) params
                    .get("instrumentID");
        }

        if (params.containsKey("IncludeInputs")) {
            String originalStringParams = (String) params
                    .get("IncludeInputs");
            String[] strings = AppConfig.splitString(originalStringParams, ",");
            Hashtable place = new Hashtable();
            for (int j = 0; j < strings.length; j++) {
                String key = strings[j];
                place.put(key, config.get(key));
            }

            appState.properties = place;
        }
        if (config.containsKey("amount")) {
            appState.lastUpdate = Long
                    .parseLong((String) config.get("amount"))
                    * AppConfig.maxItems;
        }

        if (params.containsKey("SetTxServiceName")) {
            appState.screenId = (String) params
                    .get("SetTxServiceName");
        }

        if (params.containsKey("SetTxUserConfirmation")) {
            appState
                    .setClientAction(Integer
                            .parseInt((String) params
                                    .get("SetTxUserConfirmation")));
        }
    }
}
