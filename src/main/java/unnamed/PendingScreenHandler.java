package unnamed;

import java.util.Hashtable;

public final class PendingScreenHandler implements EventHandler {
   /**
    * Static and set by openPendingScreen; handle must not run before it.
    */
   private static ServiceSession session;
   private boolean pendingMode;

   public PendingScreenHandler(int var1) {
      // Only 102 resumes the stored service; any other value finishes from the log.
      this.pendingMode = 102 == var1;
   }

   public final void handle(Hashtable var1, Hashtable var2) {
      Object var4;
      if(this.pendingMode) {
         session.loadLog();
         var4 = new ServiceScreen();
         ((ServiceScreen)var4).handle(session.headers, var2);
      } else {
         var4 = session.getLog();
         TypedVector var3;
         TypedVector var5;
         // Element 7 of the log's element 2 holds a store command and element 8 a receipt; both
         // are applied before the log is cleared.
         if((var5 = (var3 = ((TypedVector)var4).getVector(2)).getVector(7)) != null) {
            AppSettings.storeRecord(var5);
            InstrumentStore.saveReceipt(var5, var3.getVector(8));
         }

         session.clearLog();
         var4 = new ScreenRouter2();
         ((ScreenRouter2)var4).handle(var1, var2);
      }
   }

   /**
    * Shows "pending screen" with data [null, null, 2, [[[name row, date row], null]]], each row
    * being [text, null].
    */
   public static final void openPendingScreen(Hashtable var0, Hashtable var1) {
      TypedVector var2;
      TypedVector var3;
      TypedVector var4;
      TypedVector var5;
      TypedVector var6;
      TypedVector var7;
      TypedVector var8;
      session = ServiceSession.getInstance(var0, var1);
      session.user = AppState.getInstance();
      var2 = session.getLog();
      var6 = new TypedVector();
      var7 = new TypedVector();
      var8 = new TypedVector();
      var4 = new TypedVector();
      var3 = new TypedVector();
      var3.addElement("Service Name :" + var2.getString(4));
      var3.addElement((Object)null);
      var5 = new TypedVector();
      var5.addElement("Date :  " + AppSettings.formatDateString(var2.getString(1), 6, true));
      var5.addElement((Object)null);
      var4.addElement(var3);
      var4.addElement(var5);
      var8.addElement(var4);
      var8.addElement((Object)null);
      var7.addElement(var8);
      var6.addElement((Object)null);
      var6.addElement((Object)null);
      var6.addInt(2);
      var6.addElement(var7);
      ScreenNavigator.instance.showScreen("pending screen", var6);
   }
}
