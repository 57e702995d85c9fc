/*
 * Saves the values of the current form screen back into its content record, then moves on. Each
 * value goes into the first slot of the page types vector as a two-element entry of null and the
 * value. Keys listed in SensitiveInputs are stored as empty strings. The page types are encoded by
 * TylvCodec.encode into the page content, and the record is saved under the content type and the
 * hashed content id. Then either the action named by actionAfterSaveData is dispatched or the
 * configured next screen is shown.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class SaveDataHandler implements EventHandler {

	public final void handle(Hashtable params, Hashtable ctx) {
		try {

			FormScreen contentscreen = ScreenNavigator.instance.currentScreen();
			contentscreen.collectValues();
			Hashtable pageData = contentscreen.collectedValues;
			String contentType = contentscreen.title;
			String contentId = contentscreen.subtitle;
			TypedVector content = ContentHelper.loadContent(contentType, contentId);
			TypedVector pageContent = content.getVector(3);
			TypedVector pageTypes = pageContent.getVector(0);
			TypedVector pageValues = new TypedVector();
			Enumeration keys = pageData.keys();
			// Hashtable key order is unspecified, so the stored values follow no set field order.
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				// SensitiveInputs is a plain string matched with indexOf, so any key that is a
				// substring of it is blanked. With "password,pin", the keys "pin" and "pass" both
				// get an empty string.
				if (params.get("SensitiveInputs") == null) {
					pageValues.addElement(pageData.get(key));

				} else {
					if (((String) params.get("SensitiveInputs")).indexOf(key) != -1) {
						pageValues.addElement("");
					} else {
						pageValues.addElement(pageData.get(key));
					}
				}
			}
			TypedVector pageTypeConf = new TypedVector();
			for (int i = 0; i < pageValues.size(); i++) {
				TypedVector conf = new TypedVector();
				conf.addElement(null);

				conf.addElement(pageValues.getString(i));
				pageTypeConf.addElement(conf);
			}
			if (pageTypes == null) {
				pageTypes = new TypedVector();
				pageTypes.setSize(pageValues.size());
				pageContent.setSize(pageValues.size());
			}
			pageTypes.setElementAt(pageTypeConf, 0);
			pageContent.setElementAt(TylvCodec.encode(pageTypes), 0);
			content.setElementAt(pageContent, 3);

			RecordStoreManager.saveRecord(contentType, AppSettings.hashString(contentId), content);

		} catch (Exception e) {

			ServiceException appex = new ServiceException(e.getMessage());
			throw appex.addDetail("Failed to execute Save Data");

		}

		String servScreenName = (String) params.get("Screen Id");
		String servContentType = (String) params.get("Content Type");
		String servContentId = (String) params.get("Content Id");
		if (params.get("actionAfterSaveData") != null) {
			RequestDispatcher.dispatch(Integer.parseInt((String) params.get("actionAfterSaveData")), params);
		} else {
			TypedVector nextContent = ContentHelper.loadContent(servContentType, servContentId);
			ScreenNavigator.instance.showScreen(servScreenName, nextContent);
		}
	}
}
