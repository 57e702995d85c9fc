/*
 * Runs one service call as an asynchronous command. execute fetches the session for the request,
 * gives a valid service a user if it has none, registers this command with BlockingActionRunner
 * and runs a TransactionRunner. onResponse then picks the follow-up from the session headers,
 * while handleError and onSessionExpired route failures, both ending the session in some paths.
 * execute and handleError replace the session field from ServiceSession.
 */
package unnamed;

import java.util.Hashtable;

public final class ServiceScreen extends AsyncCommand {

    public ServiceSession session = ServiceSession.getCurrent();

    private boolean validService;

    public final void onResponse(Hashtable request, Hashtable response)
            throws Exception {
        // -1 means no follow-up action. A Screen Id with a cached log shows that screen at once
        // and clears the cache, so it is used once; without a cached log, action 3 is chosen.
        int afterServiceAction = -1;
        Hashtable params = session.headers;

        if (params.containsKey("Screen Id")) {
            if (session.cachedLog != null) {
                // Navigate directly to the targeted screen
                ScreenNavigator.instance.showScreen((String) params
                        .get("Screen Id"), session.cachedLog);
                session.cachedLog = null;
                return;
            } else {
                afterServiceAction = 3;
            }
        }

        if (params.containsKey("AfterServiceActionId")) {
            // AfterServiceActionId overrides the choice; a non-numeric value throws
            // NumberFormatException out of onResponse.
            afterServiceAction = Integer.parseInt((String) params.get("AfterServiceActionId"));
        }

        if (afterServiceAction != -1) {
            RequestDispatcher.dispatch(afterServiceAction, params);
        }
    }

    public final void execute(Hashtable request, Hashtable response) throws Exception {
        setProgress(50);

        session = ServiceSession.getInstance(request, response);
        validService = session.isValidService();
        // Only a valid service without a user gets the application state as its user.
        if (validService && session.user == null) {
            session.user = AppState.getInstance();
        }

        TransactionRunner engine = new TransactionRunner();
        // The command is registered before engine.run().
        BlockingActionRunner.setAction(this);
        engine.run();
    }

    public final int getScreenCode() {
        return 200;
    }

    /**
     * The router handles the error first. If the router throws a ServiceException, that error
     * replaces the original one. Any other exception from the router is ignored and the original
     * error is shown.
     */
    public final boolean handleError(ServiceException serviceError) {
        MessageScreen messageScreen;

        session = ServiceSession.getCurrent();
        try {
            if (ActionHandler.getInstance().handleError(session, serviceError)) {
                return true;
            }
        } catch (ServiceException routerError) {
            serviceError = routerError;
        } catch (Exception cause) {
        }

        // Severity 1 finishes the session, and the message screen gets no session. Code 262
        // finishes without the main-menu fallback. Other severities keep the session and pass it
        // to the screen.
        if (serviceError.severity == 1) {
            boolean fallbackToMainMenu = true;
            if (serviceError.code == 262L) {
                fallbackToMainMenu = false;
            }
            session.finish(fallbackToMainMenu);
            messageScreen = new MessageScreen(serviceError,
                    session.serviceLog, null, 1);
        } else {
            messageScreen = new MessageScreen(serviceError,
                    session.serviceLog, session.session, 1);
        }
        messageScreen.show();
        return true;
    }

    public final void onSessionExpired(Hashtable request, Hashtable response) {
        // For a valid service, settings are locked, the network service is started if it is not
        // retryable, and when a log exists action 3 is dispatched with the request, ending
        // handling here.
        if (session.isValidService()) {
            AppSettings.locked = true;
            if (!NetworkService.getInstance().isRetryable()) {
                NetworkService.getInstance().onBegin();
            }
            if (session.getLog() != null) {
                RequestDispatcher.dispatch(3, request);
                return;
            }
        }

        // Otherwise, if the start state check passes, the session just finishes; if not, the
        // inherited handling runs first and the session then finishes.
        if (ActionHandler.getInstance().checkStartState(session)) {
            session.finish(true);
            return;
        }
        super.onSessionExpired(request, response);
        session.finish(true);
    }

}
