package unnamed;

import java.util.Hashtable;

/**
 * This is an action which knows how to deal with paged content requests from
 * the server, handling setting the page number in requests and removing the
 * next menu option on the last page.
 */
public final class PagedContentTask extends AsyncActionTask {

    /**
     * Static, so the page position is shared by all instances and decrementPage can change it
     * without one. totalPages is per instance.
     */
    private static int pageIndex = 0; // keeps track of the current page
    private int totalPages = 0; // keeps track of how many pages
    private TypedVector result; // result from content fetch
    private Hashtable pageInfo; // Paged Data from server

    /**
     * Executes a get content call incorporating differences appropiate for
     * paged content.
     * 
     * @param request
     *            any parameters for the call
     * @param response
     *            the response from the server
     */
    public final void execute(Hashtable request, Hashtable response)
            throws Exception {
        BlockingRequestAction.setPending(this);
        request.put("Progressbar Target", "75");
        String pageDirection = (String) request.get("page");
        // The request must carry "page". The value "first" restarts at page 0, and any other value
        // continues from the stored index.
        if (pageDirection.equals("first")) { // reset page
            pageIndex = 0;
            totalPages = 0;
        }

        // Pages are zero-based in the request. The first request sends "0", and onComplete then
        // moves the index to 1.
        request.put("currentpageno", new Integer(pageIndex).toString());
        // Every request asks for 15 entries.
        request.put("pagesize", "15");

        request.put("isnextpage", "true");

        TypedVector data = new TypedVector();

	request.put("Server Action Name",
                    request.get("Server Action Name"));
        
        data.addElement(request.get("Content Type"));
        data.addElement(request.get("Content Id"));
        data.addElement(AppSettings.applicationId);
        data.addElement(AppSettings.middletVersion); 

        data.addElement(request);
        data.addElement(response);
        TypedVector content = BlockingRequestAction.requestData(request, data);
        BlockingRequestAction.deny();

        result = new TypedVector();
        result = content.getVector(0);
        // Element 1 of the reply holds the paging info whose "totalnoofpages" is read in
        // onComplete.
        pageInfo = content.getHashtable(1); // get the paging info

        ContentHelper.processOrphans(result);
    }

    /**
     * Shows the resulting screen. If current page is the final page, removes
     * the next option from the screen's popup menu.
     */
    public final void onComplete(Hashtable request, Hashtable response)
            throws Exception {

        // After this the index counts the pages shown. For example, with 3 pages the requests send
        // 0, 1 and 2; after the third the index is 3, equal to the total, so Next is removed.
        incrementPage();
        totalPages = Integer.parseInt((String) pageInfo.get("totalnoofpages"));

        // show data screen
        ScreenNavigator.instance.showScreen((String) request.get("Screen Id"),
                result.getVector(0));

        if (pageIndex == totalPages) { // last page, remove next button
            // Assumes the screen just shown is a FormScreen with a popup menu. The screen is
            // repainted so the removal shows at once (the soft key bar under the menu too).
            FormScreen fs = (FormScreen) ScreenNavigator.instance
                    .currentScreen();
            PopupMenu pm = fs.popup;
            pm.removeOption("Next");
            fs.paint();
        }
    }

    /**
     * Increments the page index
     */
    private void incrementPage() {
        pageIndex++;
    }

    /**
     * Moves the page index back one page
     */
    public static final void decrementPage() {
        // Static so it can be called without an instance. The next request then resends the
        // earlier page number.
        pageIndex--;
    }

    public final int getActionId() {
        return 203;
    }
}
