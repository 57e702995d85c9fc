/*
 * Holds the single current service session in a static field and persists it as record 1 of the
 * Service Log store. getInstance creates the session or refreshes it from request parameters.
 * writeLog saves the step, time, serialized AppState, headers, title and cached log, and loadLog
 * restores them. finish reloads AppState for a valid service, optionally deletes the log, and
 * always drops the session.
 */
package unnamed;

import java.util.Date;
import java.util.Hashtable;

public final class ServiceSession {
    private static ServiceSession current;

    public TypedVector session;

    public Hashtable params;

    private int step;

    private TypedVector logCache;

    public Hashtable headers;

    public TypedVector serviceLog;

    public AppState user;

    public Hashtable extras;

    public TypedVector cachedLog;

    /**
     * An existing session keeps its step and service log, merges the new parameters and extras,
     * and rebuilds the request; a new session starts at step 1 and takes the extras table itself.
     */
    public static final ServiceSession getInstance(Hashtable hashtable, Hashtable hashtable1) {
        if (current != null) {
            current.setParams(hashtable);
            if (current.extras == null) {
                current.extras = new Hashtable();
            }
            AppSettings.copyHashtable(hashtable1, current.extras);

            current.session = RequestDispatcher.buildRequest(200, hashtable);
        } else {
            current = new ServiceSession();

            current.setStep(1);
            current.setParams(hashtable);
            current.extras = hashtable1;

            current.session = RequestDispatcher.buildRequest(200, hashtable);
            current.serviceLog = RequestDispatcher.buildRequest(2, null);
        }
        return current;
    }

    public static final void reset() {
        current = null;
    }

    public final int getServiceId() {
        return Integer.parseInt((String) headers.get("Service Id"));
    }

    public final void writeLog() {
        // Keys listed comma-separated under SensitiveInputs are removed from the user properties
        // before AppState is serialized. loadLog reads back slots 0, 2, 3, 4 and 5, so the date in
        // slot 1 is not restored.
        if (headers.containsKey("SensitiveInputs")) {
            removeSensitiveInputs();
        }


        final TypedVector typedvector = new TypedVector();

        typedvector.addInt(getStep());
        typedvector.addElement(AppSettings.formatDate(new Date(), 2));
        typedvector.addElement(AppState.getInstance().serialize());
        typedvector.addElement(headers);
        typedvector.addElement(AppState.getInstance().title);
        typedvector.addElement(cachedLog);
        storeLog(typedvector);
    }

    private void removeSensitiveInputs() {
        String sensitiveIps = (String) headers.get("SensitiveInputs");
        String[] values = AppSettings.splitString(sensitiveIps, ",");
        TypedVector v;
        if ((v = getCurrent().user.getProperties()) != null) {
            Hashtable h = v.getHashtable(0);
            for (int i = 0; i < values.length; i++) {
                h.remove(values[i]);
            }
        }
    }

    public final int getStep() {
        // The step is read and written on the static current session, whichever instance is
        // called.
        return current.step;
    }

    public final void setStep(int i) {
        current.step = i;
    }

    public static final ServiceSession getCurrent() {
        return current;
    }

    public final void setParams(Hashtable hashtable) {

        // headers is created once and keeps entries from earlier calls, while params holds only
        // the latest table.
        if (headers == null) {
            headers = new Hashtable();
        }

        AppSettings.copyHashtable(hashtable, headers);
        params = hashtable;
    }

    public final void loadLog() {

        TypedVector typedvector;
        // Nothing is restored when no log record exists; otherwise a session is created if needed
        // and filled from the stored vector.
        if ((typedvector = getLog()) == null) {
            return;
        }
        if (current == null) {
            current = new ServiceSession();
        }


        current.setStep(typedvector.getInt(0));
        AppState.deserialize((TypedVector) typedvector.elementAt(2));
        current.user = AppState.getInstance();
        current.headers = typedvector.getHashtable(3);
        current.user.title = typedvector.getString(4);
        current.cachedLog = typedvector.getVector(5);
    }

    private void storeLog(TypedVector typedvector) {
        RecordStoreManager.saveRecord("Service Log", 1, typedvector);
    }

    public final TypedVector getLog() {
        // The record is read once and cached; clearLog drops the cache.
        if (logCache == null) {
            logCache = RecordStoreManager.getRecord("Service Log", 1);
        }
        return logCache;
    }

    public final boolean isValidService() {
        // Valid service ids are 100 to 999 inclusive; a missing or non-numeric Service Id throws
        // from parseInt.
        return getServiceId() >= 100 && getServiceId() <= 999;
    }

    public final void clearLog() {
        logCache = null;
        if (RecordStoreManager.countRecords("Service Log") != 0) {
            RecordStoreManager.deleteRecord("Service Log", 1);
        }
    }

    public final void finish(boolean flag) {
        if (getCurrent().isValidService()) {
            AppState.reload();
            if (flag) {
                getCurrent().clearLog();
            }
        }
        // Runs in every case, so the session is dropped even for an invalid service id.
        reset();
    }
}
