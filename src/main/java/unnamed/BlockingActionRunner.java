/*
 * Holds one pending AsyncCommand and a shared result: -1 waiting, 1 ready, 0 done. signalReady and
 * signalDone set that result. setAction must run first, to arm a command and clear busy and
 * result. handle then blocks once and runs onSessionExpired only when the result is 1.
 */
package unnamed;

import java.util.Hashtable;

public final class BlockingActionRunner implements EventHandler {

	public static boolean busy = false;
	private static int result = -1;

	private static AsyncCommand action;

	public final void handle(Hashtable params, Hashtable ctx) {
		if (action != null) {
			if (isBusy()) {
				return;
			}
			busy = true;
			if (waitForResult()) {
				action.onSessionExpired(params, ctx);
			}
		}
	}

	public static final void setAction(AsyncCommand action) {
		busy = false;
		result = -1;
		BlockingActionRunner.action = action;
	}

	private boolean waitForResult() {
		// Sleeps in 100 ms steps on the calling thread and never returns if no signal arrives.
		while (result == -1) {
			AppSettings.sleep(100);
		}
		if (result == 1) {
			return true;
		}
		return false;
	}

	public final static void signalReady() {
		ScreenNavigator.instance.showProgressBar();
		result = 1;
	}

	public final static void signalDone() {
		ScreenNavigator.instance.showProgressBar();
		result = 0;
	}

	public final static boolean isBusy() {
		return busy;
	}

	/**
	 * Polls in 100 ms slices so it can stop once busy is set. Without a response, the caller goes
	 * through AppSettings.checkCancelled.
	 */
	public final static TypedVector request(Hashtable params, TypedVector data) throws Exception {
		TypedVector response = null;
		AsyncResult connection = NetworkService.getInstance().requestAsync(params, data);
		// A caught error also keeps the loop going, so it ends only on a non-null response or once
		// busy is set.
		while (response == null) {
			if (isBusy()) {
				break;
			}
			try {
				response = (TypedVector) connection.getResultWithTimeout(100);
			} catch (Exception e) {
				AppSettings.handleError(e, true);
			}
		}
		if (response == null) {
			AppSettings.checkCancelled();
		}
		return response;
	}

	public final static int getResult() {
		return result;
	}
}
