/*
 * Loads a list fifteen items per page; the page counter is static, so every instance shares it.
 * execute requests page pageIndex and keeps the reply's list and paging info, then onResponse
 * advances the counter, shows the page and drops "Next" after the last page.
 */
package unnamed;

import java.util.Hashtable;

public final class PagedListCommand extends AsyncCommand {

	private static int pageIndex = 0;
	private TypedVector pageData;
	private int totalPages = 0;
	private Hashtable pageInfo;

	public final void execute(Hashtable action, Hashtable response) throws Exception {

		BlockingActionRunner.setAction(this);
		Hashtable mainTable = action;

		mainTable.put("Progressbar Target", "75");

		// "first" restarts paging at zero; any other value continues from the stored pageIndex.
		String pageControl = (String) mainTable.get("page");
		if (pageControl.equals("first")) {
			pageIndex = 0;
			totalPages = 0;
		}

		// The page requested is the counter's value before onResponse advances it.
		mainTable.put("currentpageno", new Integer(pageIndex).toString());
		mainTable.put("pagesize", "15");
		mainTable.put("isnextpage", "true");

		TypedVector parameters = new TypedVector();
		mainTable.put("Server Action Name", mainTable.get("Server Action Name"));
		parameters.addElement(mainTable.get("Content Type"));
		parameters.addElement(mainTable.get("Content Id"));
		parameters.addElement(AppSettings.applicationId);
		parameters.addElement(AppSettings.middletVersion);
		parameters.addElement(mainTable);
		parameters.addElement(response);

		TypedVector serviceData = BlockingActionRunner.request(mainTable, parameters);
		BlockingActionRunner.signalDone();
		pageData = new TypedVector();
		pageData = serviceData.getVector(0);
		pageInfo = serviceData.getHashtable(1);

		ContentHelper.processOrphans(pageData);
	}

	public final void onResponse(Hashtable action, Hashtable response) throws Exception
	{
		incrementPage();
		totalPages = Integer.parseInt((String) pageInfo.get("totalnoofpages"));
		ScreenNavigator.instance.showScreen((String) action.get("Screen Id"), pageData.getVector(0));

		// Example: with "totalnoofpages" of "3", the third request sends page 2, the counter then
		// becomes 3, equal to totalPages, so "Next" is removed.
		if (pageIndex == totalPages)
		{
			FormScreen screen = ScreenNavigator.instance.currentScreen();
			PopupMenu menu = screen.popup;
			menu.removeOption("Next");
			screen.paint();
		}
	}

	private void incrementPage()
	{
		pageIndex++;
	}

	public static final void decrementPage()
	{
		pageIndex--;
	}

	public final int getScreenCode(){
		return 203;
	}

}
