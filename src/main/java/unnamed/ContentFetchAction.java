/*
 * Fetches content for a type and id from the server in execute and shows it in onComplete. execute
 * builds the request vector, keeps the first element of the reply in the static lastResult and
 * saves it. onComplete reads that field, so it must run after a successful execute.
 */
package unnamed;

import java.util.Hashtable;

public class ContentFetchAction extends AsyncActionTask {

    public static TypedVector lastResult;

    public void execute(Hashtable params, Hashtable dataParams)
            throws Exception {

        // The request vector holds, in order, the content type, the content id, the application
        // id, the version, the full parameters and the entered data.
        TypedVector v = new TypedVector();
        if (params.containsKey("Server Action Name")) {
            params.put("Server Action Name", params.get("Server Action Name"));
        } else {
            params.put("Server Action Name", "GetContentAction.1");
        }
        v.addElement(params.get("Content Type"));
        v.addElement(params.get("Content Id"));
        v.addElement(AppSettings.applicationId);
        v.addElement(AppSettings.middletVersion);
        v.addElement(params);
        v.addElement(dataParams);
        v = BlockingRequestAction.requestData(params, v);
        BlockingRequestAction.deny();
        if (params.containsKey("Result")) {
            params.put("Result", v);
        }
        lastResult = v.getVector(0);
        AppSettings.saveRecords(lastResult);
    }

    public final void onComplete(Hashtable params, Hashtable dataParams) {
        String screenId = (String) params.get("Screen Id");
        TypedVector result = lastResult.getVector(0);
        ScreenNavigator.instance.showScreen(screenId, result);
    }

    public final int getActionId() {
        return 21;
    }

}
