package unnamed;

public final class ScreenIds extends AppSettings {
   public static String changePinScreen = "change pin screen";
   public static String unlockScreen = "unlock screen";
   public static String loginScreen = "login screen";
   public static String pcwScreen = "pcw";

   /**
    * Installs the shared requester and router; getCurrent returns null until this runs.
    */
   public static final void initialize(String screenName) {
      NetworkService.setInstance(new HttpTransport());
      ActionHandler.setInstance(new ActionHandler());
   }
}
