/*
 * Runtime error carrying a numeric code, a severity, an optional tag and a growing list of detail
 * messages. getMessage returns the most recent detail, so each layer that adds context through
 * addDetail changes the message callers see.
 */
package unnamed;

public final class ServiceException extends RuntimeException
{
    public long           code;
    public int            severity;
    public String         tag;
    public TypedVector            details     = new TypedVector();

    public ServiceException()
    {
        // Default code 255 and severity 1, also used by the message-only constructor.
        this( 255L, "System is unable to process your request. Please try again later.", 1 );
    }

    public ServiceException( String string )
    {
        this( 255L, string, 1 );
    }

    public ServiceException( long errorCode, String desc )
    {
        this( errorCode, desc, 1 );
    }

    public ServiceException( long errorCode, String desc, int severity )
    {
        this.code = errorCode;
        this.addDetail( desc );
        this.severity  = severity;
    }

    public ServiceException( long errorCode, String desc, String aTag,
                             int severity )
    {
        this( errorCode, desc, severity );
        this.tag = aTag;
    }

    /**
     * Returns this so a caller can add context and rethrow in one statement, as WidgetBuilder
     * does.
     */
    public final ServiceException addDetail( String message )
    {
        this.details.addElement( message );
        return this;
    }

    public final String getLastDetail()
    {
        return ( String ) this.details.lastElement();
    }

    public final String getMessage()
    {
        return this.getLastDetail();
    }

    /**
     * For example an IOException with message "timeout" gives "[Root Cause:timeout,
     * java.io.IOException]"; when AppSettings.isEmpty reports the message empty, only the class
     * name appears.
     */
    public static final String describeCause( Throwable aThrowable )
    {
        String  message     = aThrowable.getMessage();

        return "[Root Cause:" +
               ( AppSettings.isEmpty( message ) ? "" : message + ", " ) +
               aThrowable.getClass().getName() + "]";
    }
}
