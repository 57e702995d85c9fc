/*
 * openPendingScreen stores a shared session and shows "pending screen" with the service name and
 * date from the session log. handle then either reloads the log and passes the session headers to
 * ServiceScreen, or commits the log's stored command and receipt, clears the log and routes on.
 * openPendingScreen must run first, since session is static and set only there.
 */
package unnamed;

import java.util.Hashtable;

public final class PendingScreenHandler implements EventHandler {
   private static ServiceSession session;
   private boolean pendingMode;

   public PendingScreenHandler(int actionId) {
      // Action id 102 selects reloading; any other id commits the pending entry.
      this.pendingMode = 102 == actionId;
   }

   public final void handle(Hashtable request, Hashtable response) {
      if(this.pendingMode) {
         session.loadLog();
         ServiceScreen serviceScreen = new ServiceScreen();
         serviceScreen.handle(session.headers, response);
      } else {
         TypedVector log = session.getLog();
         // Slot 2 of the log holds its data, where slot 7 is the command to store and slot 8 the
         // receipt data.
         TypedVector logData = log.getVector(2);
         TypedVector storeCommand = logData.getVector(7);
         if(storeCommand != null) {
            AppSettings.storeRecord(storeCommand);
            InstrumentStore.saveReceipt(storeCommand, logData.getVector(8));
         }

         // The log is cleared even when there was no command to store.
         session.clearLog();
         ScreenRouter2 router = new ScreenRouter2();
         router.handle(request, response);
      }
   }

   public static final void openPendingScreen(Hashtable params, Hashtable extras) {
      TypedVector log;
      TypedVector nameRow;
      TypedVector rows;
      TypedVector dateRow;
      TypedVector screenData;
      TypedVector sections;
      TypedVector section;
      session = ServiceSession.getInstance(params, extras);
      session.user = AppState.getInstance();
      log = session.getLog();
      // The screen data holds two nulls, the int 2 and then the sections. Each section is its rows
      // plus a null, and each row is its text plus a null.
      screenData = new TypedVector();
      sections = new TypedVector();
      section = new TypedVector();
      rows = new TypedVector();
      nameRow = new TypedVector();
      nameRow.addElement("Service Name :" + log.getString(4));
      nameRow.addElement(null);
      dateRow = new TypedVector();
      dateRow.addElement("Date :  " + AppSettings.formatDateString(log.getString(1), 6, true));
      dateRow.addElement(null);
      rows.addElement(nameRow);
      rows.addElement(dateRow);
      section.addElement(rows);
      section.addElement(null);
      sections.addElement(section);
      screenData.addElement(null);
      screenData.addElement(null);
      screenData.addInt(2);
      screenData.addElement(sections);
      ScreenNavigator.instance.showScreen("pending screen", screenData);
   }
}
