package unnamed;

public final class ScreenIds extends AppConfig {
   public static String changePinScreen = "change pin screen";
   public static String unlockScreen = "unlock screen";
   public static String loginScreen = "login screen";
   public static String pcwScreen = "pcw";

   /**
    * Installs the shared requester and router; getActive returns null until this runs.
    */
   public static final void initialize(String var0) {
      NetworkRequester.setCurrent(new ServerConnection());
      ScreenRouter.setInstance(new ScreenRouter());
   }
}
