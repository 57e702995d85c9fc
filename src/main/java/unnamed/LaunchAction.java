package unnamed;

public final class LaunchAction extends AppUpgrader
{
    public LaunchAction()
    {
        DeviceInfo.loadDeviceInfo();
    }

    public final void onComplete()
    {
        // Non-zero status stores a start screen; zero only enables the splash.
        if(DeviceInfo.getStatus() != 0)
        {
            openHomeScreen();
        }
        else
        {
        	AppMidlet.splashEnabled = true;
        }
    }

    private void openHomeScreen()
    {
        // Active devices start at login.
        if(DeviceInfo.isActive())
        {
            AppSettings.storeStartupConfig(Screens.loginScreen, null, null);
            
        }
        else
        {
            AppSettings.storeStartupConfig(AppMidlet.instance.getAppProperty("homeScreen"), "main",
                    "main");
        }
    }
}
