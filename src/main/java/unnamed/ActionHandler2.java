/*
 * Runs one of four alert actions, chosen by the id given at construction: opening a single alert,
 * listing alerts, saving the alert set and re-running the owner task's completion. The static
 * owner and items fields are set by initialize and used later by reconnect and restoreAlerts from
 * any instance. showAlertList fills the static alertItems cache, and showAlert reads an entry from
 * it by index. Each alert item holds, at element 3, two TylvCodec-encoded byte blocks that are
 * decoded to get the alert text and the screen's data.
 */
package unnamed;

import java.util.Hashtable;

public final class ActionHandler2
    implements CommandHandler
{

    public ActionHandler2(int actionId)
    {
        this.actionId = actionId;
    }

    public final void handle(Hashtable request, Hashtable response)
    {
        // Ids other than 31 to 34 do nothing.
        switch(actionId)
        {
        case 34: // '"'
            showAlert(request);
            break;
        case 33: // '!'
            showAlertList(request);
            break;
        case 32: // ' '
            restoreAlerts(request);
        case 31: // '\037'
            reconnect(request);
            break;
        default:
            break;
        }
    }

    private void showAlert(Hashtable request)
    {
        // ALERT_INDEX must be present and within the static alertItems list, which exists only
        // after some instance has run showAlertList.
        Integer alertIndex = (Integer)request.get("ALERT_INDEX");
        TypedVector item = alertItems.getVector(alertIndex.intValue());
        TypedVector cipher = item.getVector(3);
        // Block 0 decodes to the content, whose first string is the alert text; block 1 decodes to
        // a vector whose first element's first element is handed to the screen.
        TypedVector content = TylvCodec.decode(cipher.getBytes(0));
        TypedVector signature = TylvCodec.decode(item.getVector(3).getBytes(1));
        // The request itself becomes the screen's parameter table, so this key reaches AlertScreen
        // along with the request's other entries.
        request.put("Alert Screen Type", "3");
        AlertScreen screen = new AlertScreen(content.getString(0), request, signature.getVector(0).getVector(0));
        screen.close();
    }

    private void showAlertList(Hashtable params)
    {
        // Each record is built with its list position, so a record's index matches the alertItems
        // entry that showAlert later reads.
        alertItems = AlertManager.listAlerts();
        TypedVector items = new TypedVector();
        for(int index = 0; index < alertItems.size(); index++)
            items.addElement(AlertManager.buildAlertRecord(params, alertItems.getVector(index), index));

        // A record is laid out as empty string, title, items, null; the single group is sent in a
        // payload of "alertlist" twice, the int 2 and the groups.
        if(items.size() != 0)
        {
            TypedVector record = new TypedVector();
            record.addElement("");
            record.addElement((String)params.get(AlertManager.alertTitleKey));
            record.addElement(items);
            record.addElement(null);
            TypedVector groups = new TypedVector();
            groups.addElement(record);
            TypedVector payload = new TypedVector();
            payload.addElement("alertlist");
            payload.addElement("alertlist");
            payload.addInt(2);
            payload.addElement(groups);
            ScreenNavigator.instance.showScreen((String)params.get("Screen Id"), payload);
        } else
        {
            // With no alerts, a severity-1 message shows the no-alert text instead of navigating.
            MessageScreen info = new MessageScreen((String)params.get(AlertManager.alertTitleKey), 1, (String)params.get(AlertManager.noAlertMessageKey), 1);
            info.show();
        }
    }

    private void restoreAlerts(Hashtable hashtable)
    {
        // Saves the static set given to initialize, not anything taken from the request.
        AlertManager.saveAlert(items);
    }

    public static final void initialize(TypedVector alertSet, AsyncActionTask worker)
    {
        owner = worker;
        items = alertSet;
        // Decodes the same two blocks as showAlert, but the screen's parameters come from element
        // 1 of the decoded envelope instead of a request.
        TypedVector signedContent = TylvCodec.decode(alertSet.getVector(3).getBytes(0));
        TypedVector envelope = TylvCodec.decode(alertSet.getVector(3).getBytes(1));
        AlertScreen alertui = new AlertScreen(signedContent.getString(0), envelope.getHashtable(1), envelope.getVector(0).getVector(0));
        alertui.close();
    }

    private void reconnect(Hashtable hashtable)
    {
        try
        {
            // Re-runs the owner's completion with the owner's own stored request and response
            // tables.
            owner.onComplete(owner.requestParams, owner.responseParams);
        }
        catch(Exception exception) { }
    }

    private int actionId;
    public static AsyncActionTask owner;
    public static TypedVector items;
    private static TypedVector alertItems;
}
