/*
 * Asynchronous task that asks the server either for a service download URL or for an application
 * upgrade URL, chosen by the "Screen Id" parameter. execute fills the request through fillRequest,
 * runs it through BlockingRequestAction, stores the returned data in the static resultData and
 * saves it with AppSettings.saveRecords. onComplete must run after execute because it reads
 * resultParams set there, then opens a browser-capable or a message screen depending on the
 * server's "isOpeningBrowserSupported" flag. Both show methods pass the first vector of resultData
 * to the screen.
 */
package unnamed;

import java.util.Hashtable;

public final class UpgradeScreen extends AsyncActionTask
{
    /**
     * Static, so the latest response is shared by the show methods and any other reader.
     */
    public static TypedVector     resultData;
    private Hashtable       resultParams;

    public final void execute( Hashtable parameters, Hashtable defaultValues )
        throws Exception
    {
        this.fillRequest( parameters );

        // Registered as pending before the request; deny is called once requestData returns.
        BlockingRequestAction.setPending( this );

        parameters.put( "Progressbar Target", "75" );

        // The server request is positional: content type, content id, application id, midlet
        // version, then the parameter and default-value tables.
        TypedVector   requestParams = new TypedVector();
        requestParams.addElement( parameters.get( "Content Type" ) );
        requestParams.addElement( parameters.get( "Content Id" ) );
        requestParams.addElement( AppSettings.applicationId  );
        requestParams.addElement( AppSettings.middletVersion  );
        requestParams.addElement( parameters );
        requestParams.addElement( defaultValues );

        TypedVector   response    = BlockingRequestAction.requestData( parameters, requestParams );
        BlockingRequestAction.deny();

        // A caller that puts a "Result" key in the parameters gets the raw response back under it.
        if ( parameters.containsKey( "Result" ) )
        {
            parameters.put( "Result", response );
        }

        // Response slot 0 holds the data vector and slot 1 the result parameter table.
        UpgradeScreen.resultData   = response.getVector( 0 );
        this.resultParams           = response.getHashtable( 1 );

        AppSettings.saveRecords( UpgradeScreen.resultData  );
    }

    public final void onComplete( Hashtable parameters, Hashtable defaultValues )
    {
        // Only the exact value "yes" selects the browser screen; any other value selects the
        // message screen.
        String value    = ( String ) this.resultParams.get( "isOpeningBrowserSupported"  );
        String screenId = ( String ) parameters.get( "Screen Id"  );

        if ( screenId.equals( "cat-downloadservice screen" ) )
        {
	        this.showDownloadScreen( value );
        }
        else
        {
            this.showUpgradeScreen( value );
        }
    }

    public final int getActionId()
    {
        return 219;
    }

    public final void fillRequest( Hashtable parameters )
    {
        // For example application id 5 and version 1.0 give "5\1.0".
        parameters.put( "contentAccessPath", "" + AppSettings.applicationId + "\\" + AppSettings.middletVersion + "" );
        String screenId = ( String ) parameters.get( "Screen Id"  );

        // The same Screen Id test as onComplete, so request and follow-up screen always match.
        if ( screenId.equals( "cat-downloadservice screen" ) )
        {
            parameters.put( "Label", "Downloading Service" );
            parameters.put( "Server Action Name", "GetMobiServURLAction.1" );
            parameters.put( "Content Type", ( "cat-Get Service downloadURL" ).toLowerCase() );
            parameters.put( "Content Id", ( "Get Service downloadURL" ).toLowerCase() );
            return;
        }

        parameters.put( "Label", "Requesting Upgrade" );
        parameters.put( "channelType", "GPRS" );
        parameters.put( "applicationId", "999" );
        parameters.put( "mobiServName", "MeraMobi" );
        // Read from the application descriptor through the MIDlet's getAppProperty.
        parameters.put( "upgradeUrl", AppMidlet.instance.getAppProperty( "Upgrade-URL" ));
        parameters.put( "Server Action Name", "GetMobiServUpgradeURLAction.1" );
        parameters.put( "Content Type", ( "cat-Upgrade Application" ).toLowerCase() );
        parameters.put( "Content Id", ( "Upgrade Application" ).toLowerCase() );
    }

    public final void showDownloadScreen( String support )
    {
        if ( support.equals( "yes" ) )
        {
	        ScreenNavigator.instance.showScreen(
                "cat-download screen", UpgradeScreen.resultData.getVector( 0 ) );
        }
        else
        {
            ScreenNavigator.instance.showScreen(
                "cat-download message screen", UpgradeScreen.resultData.getVector( 0 ) );
        }
    }

    public final void showUpgradeScreen( String support )
    {
        if ( support.equals( "yes" ) )
        {
	        ScreenNavigator.instance.showScreen(
                ( "cat-Upgrade screen" ).toLowerCase(), UpgradeScreen.resultData.getVector( 0 ) );
        }
        else
        {
            ScreenNavigator.instance.showScreen(
                ( "cat-Upgrade message screen" ).toLowerCase(), UpgradeScreen.resultData.getVector( 0 ) );
        }
    }
}
