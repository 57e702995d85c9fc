/*
 * Runs one alert action chosen by a numeric code fixed at construction: show one stored alert,
 * list the alerts, save and then resume the parent command, or only resume it. All state is static
 * and shared across instances. init stores the parent command and the screen data that saveAlert
 * and reconnect later use. showAlertList refills the alert list that showAlert then indexes into,
 * so a list must be built before an alert index is chosen. Each alert payload holds two byte blobs
 * that TylvCodec decodes into the vectors an AlertScreen is built from.
 */
package unnamed;

import java.util.Hashtable;

public final class AlertHandler implements EventHandler {

    private int actionCode;

    public static AsyncCommand owner;

    public static TypedVector screenData;

    /**
     * Filled by showAlertList; stays null until a list has been built.
     */
    private static TypedVector alerts;

    public AlertHandler(int action) {
        actionCode = action;
    }

    public final void handle(Hashtable request, Hashtable response) {
        // Unknown codes do nothing; code 32 saves before it resumes the parent.
        switch (actionCode) {
            case 34:
                showAlert(request);
                break;
            case 33:
                showAlertList(request);
                break;
            case 32:
                saveAlert(request);
                reconnect(request);
                break;
            case 31:
                reconnect(request);
                break;
        }
    }

    private void showAlert(Hashtable params) {
        Integer alertIndex = (Integer) params.get("ALERT_INDEX");
        // A missing ALERT_INDEX throws on intValue(); the index must lie within the current alerts
        // list.
        TypedVector selected = alerts.getVector(alertIndex.intValue());

        // Element 3 holds two encoded blobs: bytes 0 decode to the layout vector, bytes 1 to the
        // field vector.
        TypedVector alertPayload = selected.getVector(3);
        TypedVector layoutData = TylvCodec.decode(alertPayload.getBytes(0));
        TypedVector fieldData = TylvCodec.decode(alertPayload.getBytes(1));
        params.put("Alert Screen Type", "3");

        AlertScreen detailView = new AlertScreen(layoutData.getString(0),
                params, fieldData.getVector(0).getVector(0));
        detailView.close();
    }

    private void showAlertList(Hashtable params) {

        // Display Alerts
        alerts = AlertManager.listAlerts();
        TypedVector alertList = new TypedVector();
        for (int i = 0; i < alerts.size(); i++) {
            // Each record is built with its position i in alerts.
            alertList.addElement(AlertManager.buildAlertRecord(params, alerts.getVector(i), i));
        }

        if (alertList.size() != 0) {
            // Uses the slot order ListScreen.applyConfig reads: 0 message text, 1 title, 2 row
            // records, 3 default icon bytes (none here).
            TypedVector tylvList = new TypedVector();
            tylvList.addElement("");
            tylvList.addElement((String) params.get(AlertManager.alertTitleKey));
            tylvList.addElement(alertList);
            tylvList.addElement(null);
            TypedVector listScreen = new TypedVector();
            listScreen.addElement(tylvList);

            TypedVector listScreenOperations = new TypedVector();
            listScreenOperations.addElement("alertlist");
            listScreenOperations.addElement("alertlist");
            listScreenOperations.addInt(2);
            listScreenOperations.addElement(listScreen);

            ScreenNavigator.instance.showScreen((String) params
                    .get("Screen Id"), listScreenOperations);

        } else {
            // With no alerts, a message screen shows the configured title and no-alert text
            // instead of a list.
            MessageScreen emptyMsg = new MessageScreen((String) params
                    .get(AlertManager.alertTitleKey), 1,
                    (String) params.get(AlertManager.noAlertMessageKey), 1);
            emptyMsg.show();
        }
    }

    private void saveAlert(Hashtable params) {
        AlertManager.saveAlert(screenData);
    }

    private void reconnect(Hashtable params) {
        try {
            // Replays the parent's own saved request and response, ignoring the params argument.
            // If init has not run, owner is null and that exception is swallowed too.
            owner.onResponse(owner.requestParams, owner.responseParams);
        } catch (Exception e) {

        }
    }

    /**
     * Keeps the parent command and the data for later save and reconnect actions, then shows
     * the header alert right away.
     */
    public final static void init(TypedVector data, AsyncCommand parent) {

        owner = parent;

        screenData = data;

        // Unlike showAlert, bytes 0 here are decoded as the items that supply the screen's string,
        // and bytes 1 as the layout that supplies hashtable 1 and the nested vector.
        TypedVector headerVector = data.getVector(3);

        TypedVector headerItems = TylvCodec.decode(headerVector.getBytes(0));
        TypedVector layoutData = TylvCodec.decode(headerVector.getBytes(1));
        AlertScreen alertScreen = new AlertScreen(headerItems.getString(0),
                layoutData.getHashtable(1), layoutData.getVector(0).getVector(0));
        alertScreen.close();
    }

}
