/*
 * Tests whether a data connection works by posting a zero-filled byte payload to a server action
 * and reporting the outcome on an info screen. execute builds the URL from the request data,
 * starts a watcher thread for cancellation and calls sendRequest. sendRequest runs the post in an
 * AsyncResult and polls it until a reply arrives or the timeout timer sets done, and gprsActive
 * records whether bytes came back. onComplete then either records success through onSuccess or,
 * when the default scheme is HTTPS, retries once over plain HTTP before showing a failure message.
 * url, host and connector are static, so all instances share whatever the latest call wrote.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public final class GprsChecker extends AsyncActionTask {
    private String actionName;
    /**
     * Rebuilt by execute and by the HTTP retry in onComplete, and read by the non-socket post.
     */
    private static String url;
    private TimerTask timeoutTask;
    private Timer timer;
    /**
     * Milliseconds before the timer ends the poll in sendRequest; a "timeout" entry in the request
     * data replaces it and must parse as a long.
     */
    private long timeout = 60000L;
    /**
     * Keys under which the request data carries the screen and content ids to install once the
     * check succeeds; onSuccess copies their values to "Screen Id", "Content Type" and "Content
     * Id".
     */
    private static final Object screenIdKey = "Screen Id After Success";
    private static final Object contentTypeKey = "Content Type After Success";
    private static final Object contentIdKey = "Content Id After Success";
    private boolean gprsActive;
    /**
     * Set by the timeout task so the poll loop in sendRequest stops waiting.
     */
    private boolean done;
    /**
     * Set by the watcher thread when cancellation is detected; onComplete then shows nothing and
     * sendRequest rethrows it.
     */
    private Exception error;
    private String statusMessage = null;
    private static HttpTransport connector = new HttpTransport();
    private static String host;

    public final void execute(Hashtable data, Hashtable extra) {
      setProgress(50);
      // Runs while BlockingRequestAction.getResult is non-zero, checking for cancellation every
      // 500 ms; on cancellation it stores the exception and clears inProgress.
      AsyncResult.startThread(new Runnable() {
        public final void run() {
           while (BlockingRequestAction.getResult() != 0) {
             try {
               AppSettings.checkCancelled();
               AppSettings.sleep(500L);
             } catch (ServiceException e) {
               GprsChecker.setError(GprsChecker.this, e);
               BlockingRequestAction.inProgress = false;
               break;
             }
           }
        }
      });
      data.put("Progressbar Target", "75");

      String host;
      if ((host = (String) data.get("Host")) == null) {
        host = AppSettings.baseUrl;
      }

      // Keeps only the part before the first slash, so "host/path" becomes "host"; the action name
      // is appended separately.
      if (host.indexOf("/") != -1) {
        host = host.substring(0, host.indexOf("/"));
      }

      String commsScheme;
      if ((commsScheme = (String) data.get("Comms Scheme")) == null) {
        commsScheme = AppSettings.defaultCommsScheme;
      }

      String urlProtocol = commsScheme.startsWith("HTTPS")?"https://":"http://";
      GprsChecker.host = host;

      if (data.containsKey("Server Action Name") && data.get("Server Action Name") != null) {
        actionName = new StringBuffer().append("/").append(data.get("Server Action Name").toString()).toString();
      } else {
        actionName = "/GprsTest";
      }

      url = new StringBuffer().append(urlProtocol).append(GprsChecker.host).append(actionName).toString();
  
      if (data.containsKey("timeout")) {
        this.timeout = Long.parseLong((String) data.get("timeout"));
      }
      
      gprsActive = false;
      try {
        // A "socketurl" entry switches sendRequest to a raw post to host and action name instead
        // of the URL.
        this.sendRequest(this.buildPayload(data), data.containsKey("socketurl"));
      } catch (Exception e) {
        BlockingRequestAction.deny();
        gprsActive = false;
      }
    }

    /**
     * The payload is zero-filled; its length comes from "dataSize", defaulting to one byte.
     */
    private byte[] buildPayload(Hashtable data) {
      String dataSizeStr = (String) data.get("dataSize");
      int size = 1;
      if (dataSizeStr != null) {
        size = Integer.parseInt(dataSizeStr);
      }
      return new byte[size];
    }

    public final void onComplete(Hashtable data, Hashtable extra) {
      // A cancellation recorded by the watcher thread suppresses any result screen.
      if (error != null) {
        return;
      }

      if (gprsActive) {
        onSuccess(data, extra);
      } else if (AppSettings.defaultCommsScheme.startsWith("HTTPS") && !gprsActive) {
        String host;
        if ((host = (String) data.get("Host")) == null) {
          host = AppSettings.baseUrl;
        }

        if (host.indexOf("/") != -1) {
          host = host.substring(0, host.indexOf("/"));
        }

        String urlProtocol = "http://";
        if (data.containsKey("Server Action Name") && data.get("Server Action Name") != null) {
          actionName = new StringBuffer().append("/").append(data.get("Server Action Name").toString()).toString();
        } else {
          actionName = "/GprsTest";
        }

        url = new StringBuffer().append(urlProtocol).append(host).append(actionName).toString();
        try {
          this.sendRequest(this.buildPayload(data), false);
          if (gprsActive) {
            AppSettings.gprsFlag = true;
            onSuccess(data, extra);
          }
        } catch (Exception e) {
          throw new ServiceException(e.getMessage());
        }
      }

      // Failure, including a failed retry, clears the stored APN and flag and shows the failure
      // text on a screen built from request 3.
      if (!gprsActive) {
        AppSettings.gprsApn = null;
        AppSettings.gprsFlag = false;
        statusMessage = "Sorry, GPRS Connectivity is not available or GPRS settings are incorrect. Please contact your service provider for further assistance.";
        TypedVector vector = RequestDispatcher.buildRequest(3, data);
        MessageScreen screen = new MessageScreen("Info", 1, statusMessage, vector, null, 1);
        screen.show();
        return;
      }

      if (!gprsActive) {
        statusMessage = "Sorry, GPRS Connectivity is not available or GPRS settings are incorrect. Please contact your service provider for further assistance.";
        if (data.containsKey("socketurl")) {
          data.put("Screen Id", data.get(screenIdKey));
          data.put("Content Type", data.get(contentTypeKey));
          data.put("Content Id", data.get(contentIdKey));
          AppSettings.storeStartupConfig((String) data.get("Screen Id"), (String) data.get("Content Type"), (String) data.get("Content Id"));
          TypedVector vector = RequestDispatcher.buildRequest(3, data);
          MessageScreen screen = new MessageScreen("Info", 1, statusMessage, vector, null, 1);
          screen.show();
        }
      }
    }

    private void onSuccess(Hashtable data, Hashtable extra) {
      // Only the socket path keeps the APN that sendRequest copied from "socketurl".
      if (!data.containsKey("socketurl")) {
        AppSettings.gprsApn = null;
      }
      if (gprsActive) {
        statusMessage = "GPRS check is successful. GPRS is active on this phone. Please go ahead and enjoy PocketPortal.";
        data.put("Screen Id", data.get(screenIdKey));
        data.put("Content Type", data.get(contentTypeKey));
        data.put("Content Id", data.get(contentIdKey));
        // Runs after the success ids are copied, persisting the APN and flag before the startup
        // config is written.
        storeResult();
        AppSettings.storeStartupConfig((String) data.get("Screen Id"), (String) data.get("Content Type"), (String) data.get("Content Id"));
        TypedVector vector = RequestDispatcher.buildRequest(3, data);
        MessageScreen screen = new MessageScreen("Info", 1, statusMessage, vector, null, 1);
        screen.show();
      } else {
        int actionId;
        if (data.get("actionId") != null) {
          actionId = Integer.parseInt(new StringBuffer().append("").append(data.get("actionId")).toString());
        } else {
          actionId = 3;
        }
        
        RequestDispatcher.dispatch(actionId, data);
      }
    }

    public final int getActionId() {
      return 24;
    }

    /**
     * Blocks the caller until the post finishes or the timer fires; a null reply, an exception
     * from the post or the timeout each leave gprsActive false.
     */
    public final void sendRequest(final byte[] payload, final boolean useSocket) throws Exception {
      AppSettings.gprsApn = null;
      done = false;
      startTimer();
      Exception e;
      // A cancellation already recorded aborts before any network call starts.
      if ((e = this.error) != null) {
        throw e;
      }
  
      AsyncResult asyncResult;
      (asyncResult = new AsyncResult()).execute(new ResultTask() {
        public final Object call() throws Exception {
          if (useSocket) {
            AppSettings.gprsApn = (String) requestParams.get("socketurl");
            return connector.postRaw(GprsChecker.getHost(), GprsChecker.getActionName(GprsChecker.this), payload);
          } else {
            return connector.postBytes(GprsChecker.getUrl(), payload);
          }
        }
      });
  
      byte[] result = null;
  
      try {
        // Polls in 100 ms slices so the done flag set by the timeout task is seen; an exception
        // from the wait ends the loop with result null.
        do {
          result = (byte[]) asyncResult.getResultWithTimeout(100L);
        } while(result == null && !done);
      } catch (Exception e1) {
      }
  
      BlockingRequestAction.deny();
      cancelTimer();
      // Any non-null reply, whatever its content, counts as working connectivity.
      gprsActive = result != null;
    }
  
    /**
     * Creates a fresh Timer per request; when timeout elapses the task cancels the timer, resets
     * the network service and sets done.
     */
    private void startTimer() {
      timer = new Timer();
      timeoutTask = new TimerTask() {
        public final void run() {
          stopTimer(GprsChecker.this);
          NetworkService.getInstance().reset();
          setDone(GprsChecker.this, true);
        }
      };
      timer.schedule(timeoutTask, timeout);
    }
  
    private void cancelTimer() {
      try {
        if (timer != null) {
          timer.cancel();
          timer = null;
        }

        if (timeoutTask != null) {
          timeoutTask.cancel();
          timeoutTask = null;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Persists the APN and then the flag as 1 or 0 to the "gprs_rec_store" record store.
     */
    private void storeResult() {
      TypedVector vector;
      (vector = new TypedVector()).addElement(AppSettings.gprsApn);
      vector.addShort((short)(AppSettings.gprsFlag?1:0));

      RecordStoreManager.saveRecord("gprs_rec_store", 1000L, vector);
    }

    /**
     * These static helpers let the anonymous timer and thread classes reach private state;
     * setError and setDone return the value they store.
     */
    public static final Exception setError(GprsChecker checker, Exception error) {
       checker.error = error;
       return error;
    }

    public static final String getHost() {
       return GprsChecker.host;
    }

    public static final String getActionName(GprsChecker checker) {
       return checker.actionName;
    }

    public static final HttpTransport getConnector() {
       return GprsChecker.connector;
    }

    public static final String getUrl() {
       return GprsChecker.url;
    }

    public static final void stopTimer(GprsChecker checker) {
       checker.cancelTimer();
    }

    public static final boolean setDone(GprsChecker checker, boolean done) {
       checker.done = done;
       return done;
    }
 }
