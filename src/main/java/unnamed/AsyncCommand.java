package unnamed;

import java.util.Hashtable;

/**
 * A command that runs {@link #execute(Hashtable, Hashtable)} on its own thread and then
 * hands the result to {@link #onResponse(Hashtable, Hashtable)}, or to the alert handler
 * when an alert response is pending.
 */
public abstract class AsyncCommand implements Action, Runnable
{
	/**
	 * Request parameters.
	 */
	public Hashtable requestParams;
	/**
	 * Response parameters.
	 */
	public Hashtable responseParams;

	/* Action id used to retry the request after an error */
	private int retryActionId;

	/**
	 * Pending alert data; when set it is handled instead of calling onResponse.
	 */
	public static TypedVector pendingResponse = null;

	/**
	 * Progress target, 100 by default.
	 */
	private int progress = 100;

	/**
	 * Stores the parameters, shows a progress bar and starts the thread that calls
	 * {@link #execute(Hashtable, Hashtable)}.
	 */
	public void handle(Hashtable action, Hashtable response)
	{
		requestParams = action;
		responseParams = response;
		retryActionId = getScreenCode();
		AppSettings.showProgressBar(requestParams);
		new Thread(this).start();
	}

	/**
	 * @return Action id used to retry the request after an error.
	 */
	public abstract int getScreenCode();

	/**
	 * Called once the data has been received successfully.
	 *
	 * @param action
	 *            Request parameters.
	 * @param response
	 *            Response parameters.
	 */
	public abstract void onResponse(Hashtable action, Hashtable response) throws Exception;

	public abstract void execute(Hashtable action, Hashtable response) throws Exception;

	/**
	 * Sets the current progress value
	 *
	 * @param progress
	 *            Value of the progress bar between range 0 and 100
	 */
	public final void setProgress(int progress)
	{
		this.progress = progress;
		AppSettings.setProgressWidth(progress);
	}

	public final void run()
	{

		try
		{
			if (requestParams.containsKey("Progressbar Target"))
			{
				progress = Integer.parseInt((String) requestParams.get("Progressbar Target"));
			}
			setProgress(progress);


			BlockingActionRunner.setAction(this);
			
		    // request call
			execute(requestParams, responseParams);
			finishRequest();
			//complete request dispatch to the screen
			dispatchResponse();
			
		}
		catch (ServiceException e)
		{
			if (e.code == 1000L)
				return;

			AppSettings.handleError(e, false);
			
			boolean isHandled = handleError(e);

			finishRequest();

			if (isHandled)
				return;

			MessageScreen screen;
			if (e.severity == 2)
				screen = new MessageScreen(e, null, RequestDispatcher.buildRequest(retryActionId, requestParams), 1);
			else
				screen = new MessageScreen(e, 1);
			screen.show();
		}
		catch (Exception e)
		{
			AppSettings.handleError(e, false);
			e.printStackTrace();
			
			finishRequest();

			String message;
			if (e.getMessage() != null)
				message = e.getMessage();
			else
				message = e.getClass().getName();

			MessageScreen screen = new MessageScreen("Error", 1, message, 1);
			screen.show();
		}
		catch (OutOfMemoryError e)
		{
			AppSettings.handleError(e, false);
		}
	}

	/**
	 * Marks the request as completed.
	 */
	public final void finishRequest()
	{
		AppSettings.navigationEnabled = true;
		AppSettings.waitUntilReady();
	}

	/**
	 * Called by the {@link #run()} method to perform any custom error handling. If the
	 * error was not handled, returning false will cause the default error handling to be
	 * performed.
	 *
	 * @param e
	 *            Exception object to be handled.
	 * @return True if the error was handled, else false.
	 */
	public boolean handleError(ServiceException e)
	{
		return false;
	}
	/**
	 * Default handling dispatches action 2 with the given action table.
	 * Subclasses may override it.
	 */
	public void onSessionExpired(Hashtable action, Hashtable response)
	{
		AppSettings.locked = true;
		RequestDispatcher.dispatch(2, action);
	}

	/*
	 * Hands a pending alert to the alert handler, otherwise calls onResponse.
	 */
	private void dispatchResponse() throws Exception
	{
		if (pendingResponse != null)
		{
			TypedVector screens = pendingResponse.getVector(0);
			TypedVector alert = screens.getVector(0);

			AlertHandler.init(alert, this);
		}
		else
		{
			onResponse(requestParams, responseParams);
		}
	}


}
