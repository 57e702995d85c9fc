package unnamed;

import java.util.Hashtable;

/**
 * Saves the content described by the action parameters into the store of the
 * current screen and reports the result.
 */
public final class StoreContentAction implements CommandHandler
{
    /**
     * Merges the action parameters into params, wraps a page in a folder and a typed tree,
     * replaces the orphan entry and stores the current screen's content, then shows a confirmation
     * screen.
     */
    public final void handle(Hashtable params, Hashtable actionParams)
    {
        try
        {
            Hashtable apiParams = params;
            // This runs before the filter below, so listed names are looked up in the merged
            // table.
            AppSettings.copyHashtable(actionParams, params);
            // Without this key every merged parameter reaches the save call. With it, a listed
            // name absent from params makes Hashtable.put throw NullPointerException, which the
            // outer catch wraps.
            if(params.containsKey("Required Action Params"))
            {
                //optional for the save call
                apiParams = new Hashtable();
                String commaSeparatedParams = (String) params.get(
                        "Required Action Params");
                String[] reqParams = AppSettings.splitString(
                        commaSeparatedParams, ",");
                for( int i= 0; i< reqParams.length; i++)
                {
                    apiParams.put(reqParams[i], params.get(reqParams[i]));
                }
            }
            // A missing "Save Content Type" also makes put throw, for the same reason.
            apiParams.put("Content Type", params.get("Save Content Type"));
            TypedVector contentPage = ContentHelper.newContentWithData(
                    (String)params.get("primaryText"), (String)params.get("secondaryText"),
                    null, apiParams);
            TypedVector contentFolder = ContentHelper.newContentWithItems(null, "",
                    new TypedVector());
            // The page is added to the vector at index 2 of the folder, the item vector passed in
            // above.
            contentFolder.getVector(2).addElement(contentPage);
            TypedVector contentList = new TypedVector();
            contentList.addElement(contentFolder);
            TypedVector folder = ContentHelper.newContentWithType(
                    (String)params.get("Save Content Type"), (String)params.get("Save Content Type"), 1,
                    contentList);
            // The target store is keyed by the active screen's title and subtitle.
            FormScreen activeScreen = ScreenNavigator.instance.currentScreen();
            String rootId = activeScreen.title;
            String subId = activeScreen.subtitle;
            TypedVector currentContent = ContentHelper.loadContent(rootId,
                    subId);
            TypedVector activeFolder = ContentHelper.newContentWithType(
                    (String)params.get("Save Content Type"),
                    subId, 1,
                    currentContent.getVector(3));

            // errors of the store calls are handled here directly
            boolean storeSuccessful = false;
            try
            {
                ContentHelper.replaceOrphan(folder);
                AppSettings.storeRecord(activeFolder);
                storeSuccessful = true;
            }
            catch(ServiceException e)
            {
                // Only code 180 is reported as lack of space. It is rethrown to the outer catch.
                // Any other store error ends the action with no message.
                if(e.code == 180L)
                {
                    throw new ServiceException(e.code,
                            "No space available to save data. Please delete some data and try again.");
                }
                return;
            }
            finally
            {
                // The return in the catch still runs this block, but the flag is false, so the
                // success screen appears only when both store calls completed.
                if(storeSuccessful)
                {
                    Object itemName = contentPage.getHashtable(3).get(
                                "Identity");
                    MessageScreen screen = new MessageScreen("Info", 
                            1, itemName + " has been successfully saved.", 
                            1);
                    
                    ScreenNavigator.instance.switchScreen(screen);
                }
            }

        }
        catch(Exception e)
        {
            // Every failure leaves as a ServiceException with the original message and this
            // detail.
            ServiceException serviceException = new ServiceException(e.getMessage());
            throw serviceException.addDetail("Failed to execute StoreContentAction");
        }
    }
}
