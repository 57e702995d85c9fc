package unnamed;

import java.util.Hashtable;

public abstract class NetworkService { // abstract class NetworkService - represents methods that can be implemented by all Network Services
	// generalized interface for network services. implementations must implement doRequest.
	public int retryCount = 1;
	public static int maxRetries = 3;
	public static short retryCode = 0x0001;
	private static NetworkService instance; // singleton
	public boolean hasMacToken; // whether a MAC token has arrived
	public static byte[] macToken;

	// severityOf maps a code to its last digit. codes up to 9999 (except 273 and 283) give 1.
	// a last digit of 3 counts a retry and becomes 2 once maxRetries is reached.
	public final int severityOf(long code) {
		int severity;
		// For example, 12343 ends in 3. Starting from retryCount 1 with maxRetries 3, the first
		// two such calls return 3, and the third returns 2 and resets the count to 1.
		if ((code > 9999) || (code == 0x0111) || (code == 0x011b)) {
			severity = (((int) code) % 10); // mod to take last digit
			if (severity == 0x0003) {
				if (retryCount == maxRetries) {
					severity = 0x0002;
					retryCount = 0x0001;
				} else {
					retryCount++;
				}
			} else {
				retryCount = 0x0001;
			}
		} else {
			severity = 0x0001;
		}
		return severity;
	}

	// doRequest interface method for sending request to a server.
	public abstract TypedVector doRequest(Hashtable header, TypedVector message);
	
	// requestWithRetry sends a request while retries are left
	public final TypedVector requestWithRetry(Hashtable header, TypedVector message, ServiceException exception) {
		// This method never increments retryCount itself. Only severityOf moves it toward
		// maxRetries.
		if (retryCount <= maxRetries) { 
			// while retryCount <= maxRetries, return doRequest(header, message)
			return doRequest(header, message);
		} else { 
			// else reset retryCount, mark the exception with severity 1 and throw it
			retryCount = 0x0001;
			// After the reset and increment, retryCount is left at 2.
			retryCount++;
			exception.severity = 0x0001;
			throw exception;
		}
	}

	// requestAsync returns an async object for a network task run on another thread
	public final AsyncResult requestAsync(final Hashtable header, final TypedVector message) throws Exception {
		// The worker thread calls getCurrent() when it runs, so it uses whichever instance is
		// installed then, not necessarily this one.
		AsyncResult async = new AsyncResult();
			// resultTask is a new object derived from the interface ResultTask
			ResultTask resultTask = new ResultTask() {
				private final Hashtable requestHeader;
				private final TypedVector requestMessage;
				// constructor sets private members
				{
					this.requestHeader = header;
					this.requestMessage = message;
				}
				// resultTask calls doRequest
				public final Object call() throws Exception {
					// NetworkService.getCurrent() returns the instance and uses NetworkService to do the network task
					return NetworkService.getCurrent().doRequest(requestHeader, requestMessage);
				}
			};
			// async.execute is invoked passing in the newly created resultTask implementation above
		async.execute(resultTask);
		return async;
	}

	public void onBegin() {}

	// getErrorCode returns the latest NetworkService error code
	public abstract int getErrorCode();

	// isRetryable returns false by default
	public boolean isRetryable() {
		return false;
	}

	// getInstance returns the singleton instance of NetworkService
	public static final NetworkService getInstance() {
		// Both accessors return the same field. It stays null until setInstance is called.
		return NetworkService.instance;
	}
	
	// getCurrent returns the singleton instance of NetworkService()
	public static final NetworkService getCurrent() {
		return NetworkService.instance;
	}

	// setInstance sets the instance member with service
	public static final void setInstance(NetworkService service) {
		NetworkService.instance = service;
	}

	public abstract void reset();

	// clearCache is used to reset secret key
	public final void clearCache() {
		// The key bytes are overwritten before the reference is dropped, so any other holder of
		// the same array no longer sees them.
		if (CryptoUtils.secretKey != null) {
			for (int i = 0; i < CryptoUtils.secretKey.length; i++) {
				CryptoUtils.secretKey[i] = 0;
			}
			CryptoUtils.secretKey = null;
		}
	}
}
