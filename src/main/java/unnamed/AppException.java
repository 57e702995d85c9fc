/*
 * Unchecked exception carrying a numeric code, a severity and a growing list of cause messages.
 * getMessage returns the newest cause, so every addCause changes the reported message. The shorter
 * constructors default to code 255 and severity 1.
 */
package unnamed;

public final class AppException extends RuntimeException {

	public int severity;

	public long code;

	public String messageText;

	public TypedVector causes;

	public AppException() {
		this(255L, "System is unable to process your request. Please try again later.",
				1);
	}

	public AppException(String message) {
		this(255L, message, 1);
	}

	public AppException(long errorCode, String message) {
		this(errorCode, message, 1);
	}

	public AppException(long code, String message, int severity) {
		// The list must exist before addCause records the first message.
		causes = new TypedVector();
		this.code = code;
		this.addCause(message);
		this.severity = severity;
	}

	public final AppException addCause(String cause) {
		causes.addElement(cause);
		return this;
	}

	public final String getLastCause() {
		return (String) causes.lastElement();
	}

	public final String getMessage() {
		return getLastCause();
	}

	public final static String describe(Throwable cause) {
		String text = cause.getMessage();
		// Produces text such as "[Root Cause:timeout, java.io.IOException]", dropping the message
		// part when it is empty.
		return new StringBuffer().append("[Root Cause:").append(
				AppSettings.isEmpty(text) ? "" : text + ", ").append(
				cause.getClass().getName()).append("]").toString();
	}

}
