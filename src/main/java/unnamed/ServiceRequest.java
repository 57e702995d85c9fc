/*
 * Runs a service call as an async task and decides what follows it. execute reports 50 progress,
 * gets the session for the request and response, attaches the user for a valid service, registers
 * this task as pending and runs a transaction. onComplete picks the next screen or action from the
 * session headers. handleError first lets ActionHandler deal with the error, then shows a message
 * screen. abort either hands off to action 3 or finishes the session.
 */
package unnamed;

import java.util.Hashtable;

public final class ServiceRequest extends AsyncActionTask
{
    /**
     * Taken at construction; execute replaces it with the session for the request, and handleError
     * re-reads the current one.
     */
    public ServiceSession session = ServiceSession.getCurrent();
    private boolean validService;

    public final void onComplete(Hashtable request, Hashtable response)
        throws Exception
    {
        // -1 means nothing is dispatched.
        int actionId = -1;
        Hashtable params = session.headers;
        // With a Screen Id and a cached log, that screen is shown and the log cleared; without a
        // cached log, action 3 follows.
        if(params.containsKey("Screen Id"))
	        if(session.cachedLog != null)
	        {
	            ScreenNavigator.instance.showScreen((String)params.get("Screen Id"),
	                                               session.cachedLog);
	            session.cachedLog = null;
	            return;
	        } else
	        {
	            actionId = 3;
	        }
        // Overrides action 3 or -1; for example, the header "7" dispatches action 7 with the
        // headers.
        if(params.containsKey("AfterServiceActionId"))
            actionId = Integer.parseInt((String)params.get("AfterServiceActionId"));
        if(actionId != -1)
            RequestDispatcher.dispatch(actionId, params);
    }

    public final void execute(Hashtable request, Hashtable response)
        throws Exception
    {
        setProgress(50);
        session = ServiceSession.getInstance(request, response);
        validService = session.isValidService();
        if(validService && session.user == null)
            session.user = AppState.getInstance();
        TransactionRunner tp = new TransactionRunner();
        // Registered as pending before the transaction runs.
        BlockingRequestAction.setPending(this);
        tp.run();
    }

    public final int getActionId()
    {
        return 200;
    }

    public final boolean handleError(ServiceException serviceexception)
    {
            session = ServiceSession.getCurrent();
            try
            {
                // True means ActionHandler handled the error and no screen is shown. A
                // ServiceException it throws replaces the one shown, while other exceptions leave
                // the original.
                if(ActionHandler.getInstance().handleError(session, serviceexception))
                    return true;
            }
            catch(ServiceException e)
            {
                serviceexception = e;
            }
            catch(Exception e)
            {
            }
            MessageScreen messageScreen;
            if(serviceexception.severity == 1)
            {
                boolean flag = true;
                // Only code 262 finishes the session with false.
                if(serviceexception.code == 262L)
                    flag = false;
                session.finish(flag);
                // The session's service log becomes the main action, with no retry button.
                messageScreen = new MessageScreen(serviceexception, session.serviceLog, null, 1);
            } else
            {
                // Only errors that are not severity 1 offer session.session as the retry action.
                // Cancel ends the session as a route's Cancel does (its log stays for the pending
                // screen), then runs the session's next action.
                Hashtable cancel = new Hashtable();
                // For example, an int 5 at index 1 of the log gives NextActionId "5" in a copy of
                // the log's table at index 2, sent as request 101.
                AppSettings.copyHashtable(session.serviceLog.getHashtable(2), cancel);
                cancel.put("Cancel", "");
                cancel.put("NextActionId", String.valueOf(session.serviceLog.getInt(1)));
                messageScreen = new MessageScreen(serviceexception, RequestDispatcher.buildRequest(101, cancel), session.session, 1);
            }
            messageScreen.show();
            return true;
    }

    public final void abort(Hashtable request, Hashtable response)
    {
        // For a valid service, settings are locked and the network begins if not retryable; a
        // session log sends action 3 without finishing the session.
        if(session.isValidService())
        {
            AppSettings.locked = true;
            if(!NetworkService.getInstance().isRetryable())
                NetworkService.getInstance().onBegin();
            if(session.getLog() != null)
            {
                RequestDispatcher.dispatch(3, request);
                return;
            }
        }
        // When the start-state check passes, the session finishes without the base abort.
        if(ActionHandler.getInstance().checkStartState(session))
        {
            session.finish(true);
            return;
        } else
        {
            super.abort(request, response);
            session.finish(true);
            return;
        }
    }

}
