package unnamed;

import java.util.Hashtable;

/**
 * Holds a pending action until the user allows or denies it, and polls network requests that give
 * up once such a wait starts. setPending arms it, handle blocks its thread until allow or deny,
 * and only allow calls abort on the pending action.
 */
public final class BlockingRequestAction implements CommandHandler {
    public static boolean inProgress = false;
    private static int result=-1;
    private static AsyncActionTask pendingAction;

    /**
     * Ignored without a pending action or while one is already waiting; the calling thread then
     * polls every 100 ms until allow sets 1 or deny sets 0.
     */
    public final void handle(Hashtable actionData, Hashtable formData) {
        if (pendingAction == null) {
            return;
        }
        if (isInProgress()) {
            return;
        }
        inProgress = true;
        
        if (waitForResult()) {
            pendingAction.abort(actionData, formData);
        }
    }

    public static final void setPending(AsyncActionTask action) {
        inProgress = false;
        result = -1;
        pendingAction = action;
        ScreenNavigator.instance.hideProgressBar();
    }

    private boolean waitForResult() {
        while (result == -1) {
            AppSettings.sleep(100);
        }
        if (result == 1) {
            return true;
        }
        return false;
    }

    public static final void allow() {
        ScreenNavigator.instance.showProgressBar();
        result = 1;
    }

    public static final void deny() {
        ScreenNavigator.instance.showProgressBar();
        result = 0;
    }

    public static final boolean isInProgress() {
        return inProgress;
    }

    public static final TypedVector requestData(Hashtable ctx, TypedVector query)
            throws Exception {
        // This local hides the static result, so requestData never changes the allow or deny
        // state.
        TypedVector result = null;
        AsyncResult promise = NetworkService.getInstance().requestAsync(ctx,
                query);
        // Polls in 100 ms slices and hands errors to handleError without stopping; a handle call
        // starting ends the loop, and a null result then goes to checkCancelled.
        while (result == null) {
            if (BlockingRequestAction.isInProgress()) {
                break;
            }
            try {
                result = (TypedVector) promise
                        .getResultWithTimeout(100);
            } catch (Exception e) {
                AppSettings.handleError(e, true);
            }
        }
        if (result == null) {
            AppSettings.checkCancelled();
        }
        return result;
    }
    
    public static final int getResult() {
        return result;
    }

}
