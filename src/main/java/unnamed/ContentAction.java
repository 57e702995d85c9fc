package unnamed;

import java.util.Hashtable;

public class ContentAction extends AsyncCommand {
    public static TypedVector currentResult;

    public void execute(Hashtable h, Hashtable config) throws Exception {


        TypedVector tv00 = new TypedVector();
        if (h.containsKey("Server Action Name")) {
            h.put("Server Action Name", h
                    .get("Server Action Name"));
        } else {
            h.put("Server Action Name",
                    "GetContentAction.1");
        }
        tv00.addElement(h.get("Content Type"));
        tv00.addElement(h.get("Content Id"));
        tv00.addElement(AppSettings.applicationId);
        tv00.addElement(AppSettings.middletVersion);
        tv00.addElement(h);
        tv00.addElement(config);

        TypedVector tv =  BlockingActionRunner.request(h, tv00);
        BlockingActionRunner.signalDone();
        if (h.containsKey("Result"))
        {
        h.put("Result", tv);
        }
        currentResult = tv.getVector(0);
        AppSettings.saveRecords(currentResult);
    }

    public final void onResponse(Hashtable responseParams, Hashtable config) {
        String screenName = (String) responseParams.get("Screen Id");
        TypedVector result = currentResult.getVector(0);
        ScreenNavigator.instance.showScreen(screenName, result);
    }

    public final int getScreenCode() {
        return 21;
    }
}
