package unnamed;

import java.util.Hashtable;

/**
 * Base class for actions that run their work on a separate thread.
 * <code>execute</code> performs the work for the request/response pair, and
 * <code>onComplete</code> handles the result afterwards. Errors are reported
 * to the user with a MessageScreen unless <code>handleError</code> manages
 * them.
 */
public abstract class AsyncActionTask implements Action, Runnable {

	/**
	 * The actionId associated with this task instance.
	 */
	private int actionId;

	/**
	 * Used to manage the pending result delivery
	 */
	public static TypedVector pendingResult = null;

	/**
	 * The progress indicator value.
	 */
	private int progress = 75; // default large value
	/**
	 * The request parameters from the screen.
	 */
	public Hashtable requestParams;

	/**
	 * The response parameters passed from the screen.
	 */
	public Hashtable responseParams;
	/**
	 * Stores the parameters, shows the progress bar and starts a thread that
	 * runs this task.
	 *
	 * @param requestParams the storage transfer facility for parameters from
	 * the server or screen.
	 * 
	 * @param responseParams the storage transfer facility for parameters from
	 * the server or screen.
	 * 
	 */

	public void handle(Hashtable requestParams, Hashtable responseParams) {

		// Kept on the instance because run() reads them on the new thread. handle returns as soon
		// as the thread starts.
		this.requestParams = requestParams;
		this.responseParams = responseParams;

		// Read once here so a restart request built after a severity 2 error reuses the same id.
		actionId = getActionId();

		AppSettings.showProgressBar(requestParams);

		new Thread(this).start();

	}

	public abstract int getActionId();

	/**
	 * Handles the result after <code>execute</code> has finished
	 * successfully.
	 */
	public abstract void onComplete(Hashtable requestParams,
			Hashtable responseParams) throws Exception;

	/**
	 * Performs the work of the task on the task's thread. Any exception
	 * thrown is handled in <code>run()</code>.
	 */
	public abstract void execute(Hashtable requestParams,
			Hashtable responseParams) throws Exception;

	/**
	 * Sets the progress to the provided value.
	 * 
	 * @param progress
	 *            the progress indicator value
	 */
	public final void setProgress(int progress) {
		this.progress = progress;
		AppSettings.setProgressWidth(progress);
	}

	/**
	 * This is the actual execution code of the task on the offscreen thread.
	 * This method should not be invoked directly; rather, {@link #handle}
	 * should be called.
	 */
	public final void run() {
		
		try {
			// "Progressbar Target" must be an integer string. It replaces the stored progress
			// before execute runs.
			if (requestParams.containsKey("Progressbar Target")) {
				progress = Integer
						.parseInt((String) requestParams
								.get("Progressbar Target"));
			}

			setProgress(progress);

			// Must happen before execute. finishProcessing then runs before deliver, so navigation
			// is enabled again before the result screen appears.
			BlockingRequestAction.setPending(this);
			execute(requestParams, responseParams); // let the actual work
			// happen

			finishProcessing();

			// show the resulting content
			deliver();

		} catch (ServiceException e) {

			// Code 1000 returns at once, skipping AppSettings.handleError, the handleError hook,
			// finishProcessing and any message.
			if (e.code == 1000L)
				return;

			// Every other service error reaches AppSettings.handleError before the subclass hook
			// decides how it is shown.
			AppSettings.handleError(e, false);

			// If the implemented handleError method returns true then we assume
			// that the error handling has been managed.
			boolean isManaged = handleError(e);

			// Runs for managed and unmanaged errors alike, and always before any message screen.
			finishProcessing();
			if (isManaged) {
				return;
			}

			MessageScreen showError;
			// Severity 2 errors get a restart option that rebuilds this action with the same
			// request table.
			if (e.severity == 2) {
				TypedVector restart = RequestDispatcher.buildRequest(actionId,
						requestParams);
				showError = new MessageScreen(e, null, restart,
						1);
			} else {
				showError = new MessageScreen(e, 1);
			}
			showError.show();

		} catch (Exception e) {

			AppSettings.handleError(e, false);
			e.printStackTrace();
			finishProcessing();

			// Falls back to the class name when the exception carries no message.
			String errorMessage = e.getMessage() != null ? e.getMessage() : e
					.getClass().getName();

			MessageScreen showError = new MessageScreen("Error",
					1, errorMessage,
					1);
			showError.show();
		} catch (OutOfMemoryError e1) {

			// Out of memory only reaches AppSettings.handleError. No finishProcessing or message
			// follows.
			AppSettings.handleError(e1, false);
		}
	}

	/**
	 * This is the final work that should be performed before data delivery.
	 * This sets the navigation to enabled and resets the wait cursor.
	 */
	public final void finishProcessing() {
		AppSettings.navigationEnabled = true;
		AppSettings.waitUntilReady();
	}

	/**
	 * Override this method to provide custom error handling. Returning true
	 * means the error has been handled; returning false makes the error be
	 * shown to the user in a MessageScreen.
	 * 
	 * @param e the exception for instance for which to determine cause
	 */
	public boolean handleError(ServiceException e) {
		return false;
	}

	/**
	 * Locks the application and dispatches the denied action.
	 */
	public void abort(Hashtable requestParams, Hashtable responseParams) {
		// The application is locked before action 2 is dispatched.
		AppSettings.locked = true;
		RequestDispatcher.dispatch(2, requestParams);
	}

	/**
	 * Delivers the pending result if there is one, otherwise calls
	 * <code>onComplete</code>.
	 * 
	 * @throws Exception
	 *             if last action performed threw an exception
	 */
	private void deliver() throws Exception {
		// A pending result takes priority over onComplete. The first entry of its first screen is
		// the action handed to ActionHandler2.
		if (pendingResult != null) {

			TypedVector action;
			TypedVector screens = pendingResult.getVector(0);
			action = screens.getVector(0);

			ActionHandler2.initialize(action, this);

		} else {
			onComplete(requestParams, responseParams);
		}

	}

}
