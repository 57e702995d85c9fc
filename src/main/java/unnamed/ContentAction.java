/*
 * Fetches a piece of content from the server by content type and id, keeps the reply in a static
 * field, and later shows it on a screen. execute must run before onResponse, because onResponse
 * reads the vector that execute stored.
 */
package unnamed;

import java.util.Hashtable;

public class ContentAction extends AsyncCommand {
    public static TypedVector currentResult;

    public void execute(Hashtable params, Hashtable config) throws Exception {


        // The request is positional: content type, content id, application id, client version,
        // then the whole params and config tables.
        TypedVector parameters = new TypedVector();
        if (params.containsKey("Server Action Name")) {
            params.put("Server Action Name", params
                    .get("Server Action Name"));
        } else {
            // Default server action used when the caller names none.
            params.put("Server Action Name",
                    "GetContentAction.1");
        }
        parameters.addElement(params.get("Content Type"));
        parameters.addElement(params.get("Content Id"));
        parameters.addElement(AppSettings.applicationId);
        parameters.addElement(AppSettings.middletVersion);
        parameters.addElement(params);
        parameters.addElement(config);

        TypedVector result =  BlockingActionRunner.request(params, parameters);
        BlockingActionRunner.signalDone();
        // The reply is written back only when the caller asked for it by putting a Result key in
        // beforehand.
        if (params.containsKey("Result"))
        {
        params.put("Result", result);
        }
        currentResult = result.getVector(0);
        AppSettings.saveRecords(currentResult);
    }

    public final void onResponse(Hashtable responseParams, Hashtable config) {
        String screenName = (String) responseParams.get("Screen Id");
        // Shows the first vector nested inside the stored result's first element.
        TypedVector result = currentResult.getVector(0);
        ScreenNavigator.instance.showScreen(screenName, result);
    }

    public final int getScreenCode() {
        return 21;
    }
}
