package unnamed;

import java.util.Hashtable;

/**
 * Runs a service request and, when it completes, routes to a target screen or a follow-up action
 * taken from the session's service parameters.
 */
public final class ServiceScreen extends AsyncCommand {

    public ServiceSession session = ServiceSession.getInstance();

    private boolean offline;

    public final void onResponse(Hashtable request, Hashtable response)
            throws Exception {
        int afterServiceAction = -1;
        Hashtable params = session.serviceParams;

        // A "Screen Id" with pending extra data opens that screen and stops. Without extra data it
        // defaults to follow-up action 3, unless AfterServiceActionId overrides it below.
        if (params.containsKey("Screen Id")) {
            if (session.extraData != null) {
                // Navigate directly to the targeted screen
                ScreenNavigator.instance.showByName((String) params
                        .get("Screen Id"), session.extraData);
                // The extra data is used once, so a later response cannot reopen the same screen
                // with stale data.
                session.extraData = null;
                return;
            } else {
                afterServiceAction = 3;
            }
        }

        // A non-numeric value makes parseInt throw, and that exception leaves onResponse.
        if (params.containsKey("AfterServiceActionId")) {
            afterServiceAction = Integer.parseInt((String) params.get("AfterServiceActionId"));
        }

        // -1 means neither key was present, so nothing is dispatched.
        if (afterServiceAction != -1) {
            MessageDispatcher.dispatchTo(afterServiceAction, params);
        }
    }

    public final void execute(Hashtable request, Hashtable response) {
        setProgress(50);

        session = ServiceSession.open(request, response);
        // The user session is only filled in when the service is valid and none is attached yet.
        offline = session.isValidService();
        if (offline && session.userSession == null) {
            session.userSession = AppState.getInstance();
        }

        TransactionEngine engine = new TransactionEngine();
        BlockingActionRunner.setAction(this);
        engine.run();
    }

    public final int getScreenCode() {
        return 200;
    }

    /**
     * The router handles the error first. If the router throws an AppException, that error
     * replaces the original one. Any other exception from the router is ignored and the original
     * error is shown.
     */
    public final boolean handleError(AppException serviceError) {
        MessageScreen messageScreen;

        session = ServiceSession.getInstance();
        try {
            if (ScreenRouter.getInstance().handleError(session, serviceError)) {
                return true;
            }
        } catch (AppException routerError) {
            serviceError = routerError;
        } catch (Exception cause) {
        }

        // Severity 1 finishes the session. Code 262 finishes it without falling back to the main
        // menu, and the message gets no extra button.
        if (serviceError.severity == 1) {
            boolean fallbackToMainMenu = true;
            if (serviceError.code == 262L) {
                fallbackToMainMenu = false;
            }
            session.finish(fallbackToMainMenu);
            messageScreen = new MessageScreen(serviceError,
                    session.pendingRequests, null, 1);
        } else {
            messageScreen = new MessageScreen(serviceError,
                    session.pendingRequests, session.requestQueue, 1);
        }
        messageScreen.showIfVisible();
        return true;
    }

    public final void onSessionExpired(Hashtable request, Hashtable response) {
        if (session.isValidService()) {
            AppConfig.progressVisible = true;
            // The requester is reset only when it reports no retry is needed.
            if (!NetworkRequester.getCurrent().needsRetry()) {
                NetworkRequester.getCurrent().reset();
            }
            if (session.getLog() != null) {
                MessageDispatcher.dispatchTo(3, request);
                return;
            }
        }

        // Finishing the session happens on both paths, but the inherited handling runs only when
        // the router does not navigate.
        if (ScreenRouter.getInstance().shouldNavigate(session)) {
            session.finish(true);
            return;
        }
        super.onSessionExpired(request, response);
        session.finish(true);
    }

}
