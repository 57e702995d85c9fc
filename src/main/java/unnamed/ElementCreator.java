/*
 * Maps a numeric action type to a new handler instance, sometimes passing the type on so one
 * handler class can serve several codes. Any type without a case here is handed to
 * fallbackFactory, so setFallbackFactory must be called before such a type is requested.
 */
package unnamed;

public final class ElementCreator
{
    /**
     * Static, so one fallback factory serves every caller; it is only used for codes the switch
     * does not match.
     */
    private static ActionFactory  fallbackFactory;

    public static final EventHandler create( int type )
    {
        switch( type )
        {
        case 21:
	        return new ContentFetchAction();

        case 25:
            return new BlockingRequestAction();

        case 10:
            return new SmsSender();

        case 11:
        case 9:
	        return new ExternalActionHandler( type );

        case 23:
	        return new RemoveServicesHandler();

        case 24:
	        return new GprsChecker();

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 12:
        case 22:
        case 49:
	        return new ScreenDispatcher( type );

        case 31:
        case 32:
        case 33:
        case 34:
	        return new ActionHandler2( type );

        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
	        return new ServiceActionHandler2( type );

        case 48:
        	return new SignupUrlAction();
        }

        // Reached only when no case matched; a fallback factory that was never set makes this call
        // fail.
        return fallbackFactory.createAction( type );
    }

    public static final void setFallbackFactory( ActionFactory anActionFactory )
    {
        ElementCreator.fallbackFactory = anActionFactory;
    }
}
