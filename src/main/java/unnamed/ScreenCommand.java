package unnamed;

import java.util.Hashtable;

/**
 * Handler for navigational commands that needs to set
 * up a content screens.
 */
public final class ScreenCommand implements EventHandler, Runnable
{
	private int screenAction;
	private Hashtable pendingParams;

	/**
	 * Constructs a new screen handler
	 * 
	 * @param action the type of handler to instantiate
	 */
	public ScreenCommand( int action )
	{
		this.screenAction = action;
	}

	/**
	 * Invokes the associated screen navigation logic.
	 * 
	 * @param actions the parameters needed for the navigation
	 * @param data further information about the event
	 */
	public final void handle( Hashtable actions, Hashtable data )
	{
		try
		{
			// Unknown action codes are ignored.
			switch ( screenAction )
			{
				case 1:
					exitMidlet();
					break;
				case 2:
					ScreenNavigator.instance.goBack();
					break;
				case 3:
					showScreen( actions );
					break;
				case 4:
					AppSettings.showProgressBar( actions );
					break;
				case 5:
					ScreenNavigator.instance.popToScreen( ( String ) actions.get( "Screen Id" ) );
					break;
				case 6:
					// show the screen, then wait in the background until navigation is decided
					showScreen( actions );
					// The thread reads pendingParams only after its wait ends, so a later call on
					// this handler replaces the parameters it stores.
					this.pendingParams = actions;
					new Thread( this ).start();
					break;
				case 7:
					FormScreen currentScreen = ScreenNavigator.instance.currentScreen();
					currentScreen.forwardKey( 13 );
					break;
				case 8:
					showInfo( actions );
					break;
				case 12:
					ScreenNavigator.instance.reloadPreviousScreen();
					break;
				case 22:
					showCurrentScreen( actions );
					break;
				case 49:
					deleteChar( actions );
					break;
				default:
					break;
			}
		}
		catch ( ServiceException e )
		{
			// AppExceptions keep their code and gain a cause. Any other exception, including
			// NumberFormatException from parseInt, is wrapped.
			throw e.addDetail( "Screen Cannot be Shown. Please Contact Customer Support. " + screenAction );
		}
		catch ( Exception e )
		{

			ServiceException appEx = new ServiceException( e.getMessage() );
			appEx.addDetail( "Screen Cannot be Shown. Please Contact Customer Support. " + screenAction );
			throw appEx;
		}
	}

	private void exitMidlet()
	{
		AppMidlet.instance.quit();
	}

	private void showScreen( Hashtable actions ) throws ServiceException, Exception
	{

		String screenName = ( String ) actions.get( "Screen Id" );
		String contentType = ( String ) actions.get( "Content Type" );
		String contentId = ( String ) actions.get( "Content Id" );
		//in case there is no key-value pair given, show the screen without content.
		if ( AppSettings.isEmpty( contentType ) || AppSettings.isEmpty( contentId ) )
		{
			// With no content type or id, the screen is shown with null content.
			ScreenNavigator.instance.showScreen( screenName, null );
			return;
		}

		TypedVector data = AppSettings.loadItem( actions );

		if ( data != null )
		{
			ScreenNavigator.instance.showScreen( screenName, data );
		}
		else
		{
			//if error attr set
			if ( actions.containsKey( "Error Message" ) )
			{
				String error = ( String ) actions.get( "Error Message" );
				String title = "Error";
				if ( actions.containsKey( "Error Title" ) )
				{
					title = ( String ) actions.get( "Error Title" );
				}
				MessageScreen msgScr = new MessageScreen( title, 1, error, 1 );
				msgScr.show();
			}
			else
			{
				// With no content and no error text, the request is dispatched to client action 21
				// unless "Client Action Id" overrides it.
				int clientID = 21;
				if ( actions.containsKey( "Client Action Id" ) )
				{
					clientID = Integer.parseInt( ( String ) actions.get( "Client Action Id" ) );
				}
				RequestDispatcher.dispatch( clientID, actions );
			}

		}
	}

	private void showCurrentScreen( Hashtable actions )
	{
		FormScreen currentScreen = ScreenNavigator.instance.currentScreen();
		actions.put( "Screen Id", currentScreen.screenName );
		actions.put( "Content Type", currentScreen.title );
		actions.put( "Content Id", currentScreen.subtitle );
		RequestDispatcher.dispatch( 21, actions );
	}

	/**
	 * Shows a screen that displays information, such as a freetext.
	 * 
	 * @param actions the parameters to use for the screen
	 */
	private static void showInfo( Hashtable actions )
	{
		String heading = ( String ) actions.get( "INFO_HEADER" );
		String info = ( String ) actions.get( "INFO_DESCRIPTION" );
		if ( heading == null )
		{
			// A null heading becomes a single space.
			heading = " ";
		}

		final MessageScreen infoScreen = new MessageScreen( heading, 1, info, 1 );
		infoScreen.show();
	}

	public final void run()
	{
		// wait until the progress bar is shown or navigation is allowed
		while ( !AppSettings.locked && !AppSettings.navigationEnabled )
		{
			// Polls every 5 ms until either flag is set. The startup config is stored only when
			// navigation is allowed.
			try
			{
				Thread.sleep( 5 );
			}
			catch ( InterruptedException ex )
			{
			}
			catch ( OutOfMemoryError ome )
			{
			}
		}

		if ( AppSettings.navigationEnabled )
		{
			AppSettings.storeStartupConfig(
					( String ) pendingParams.get( "Screen Id" ),
					( String ) pendingParams.get( "Content Type" ),
					( String ) pendingParams.get( "Content Id" ) );
		}
	}

	public final void deleteChar( Hashtable actions )
	{
		// The current displayable must be a TextFieldWidget, or the cast fails and handle wraps
		// the error.
		TextFieldWidget tfw = ( TextFieldWidget ) ScreenManager.getInstance().currentItem();
		tfw.deleteChar();
	}
}
