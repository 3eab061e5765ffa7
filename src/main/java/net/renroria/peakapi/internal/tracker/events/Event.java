/*
 * Common base for tracking events run on an executor. run calls the subclass's performEventAction,
 * which builds and stores a URL task, then hands the ServiceInvoker to the executor so stored
 * tasks are sent at once. The helpers fill a parameter map with shared fields, set a timestamp in
 * seconds only when absent, and Base64-encode the "data" value. Subclasses call them in the order
 * they need, and setPushToDbServiceAndScheduler must be called before run.
 */
package net.renroria.peakapi.internal.tracker.events;

import android.content.Context;
import android.util.Base64;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import net.renroria.peakapi.Peak;
import net.renroria.peakapi.internal.PeakLog;
import net.renroria.peakapi.internal.tracker.ServiceInvoker;
import net.renroria.peakapi.utils.IdHelper;
import net.renroria.peakapi.utils.PeakUtils;

public abstract class Event implements Runnable {

    protected static final String TAG = "Peak-Event";
    static final String KEY_TIMESTAMP = "ts";
    static final String KEY_SESSION_ID = "session_id";
    static final String KEY_SDK_VERSION = "sdk_v";
    static final String KEY_APP_USER_ID = "user_id";
    public static final String KEY_DATA = "data";
    private static final String KEY_SENDER_ID = "s";

    protected final Context context;

    private ExecutorService serviceInvokerScheduledExecutor;

    protected abstract void performEventAction();

    Event(Context context) {
        this.context = context;
    }

    /**
     * Base64-encodes the 'data' parameter.
     */
    void encodeData(Map<String, String> params) {
        try {
            String dataInput = params.get(KEY_DATA);
            if (PeakUtils.isNotEmpty(dataInput)) {
                // NO_WRAP keeps the output on one line so it can go into the URL as a single
                // value, e.g. "{}" becomes "e30=". Empty or missing data is left as it is.
                String result = Base64.encodeToString(dataInput.getBytes(), Base64.NO_WRAP);
                params.put(KEY_DATA, result);
            }
        } catch (Exception e) {
            PeakLog.e(TAG, "Cannot encode data", e);
        }
    }

    void enrichEpoch(Map<String, String> params) {
        // A timestamp already in the map is kept; otherwise the current time in whole seconds is
        // used.
        if (params.get(KEY_TIMESTAMP) == null) {
            params.put(KEY_TIMESTAMP, String.valueOf(System.currentTimeMillis() / 1000));
        }
    }

    void enrichParams(Map<String, String> params) {
        try {
            String senderId = params.get(KEY_SENDER_ID);
            // A sender id already in the map wins; only a missing or empty one is replaced with
            // the global value.
            if (PeakUtils.isEmpty(senderId)) {
                senderId = Peak.getSenderId();
                params.put(KEY_SENDER_ID, senderId);
            }
            try {
                params.put(KEY_SDK_VERSION, "1.10.0");
                // Any device id already in the map is replaced here.
                params.put(DeviceInformationEvent.KEY_DEVICE_ID, IdHelper.getAndroidId());
            } catch (Exception e) {
                // device id is optional
            }
            long appUserId = PeakUtils.getAppUserId();
            // Long.MIN_VALUE is treated as having no user id, so the key is left out.
            if (appUserId != Long.MIN_VALUE) {
                params.put(KEY_APP_USER_ID, String.valueOf(appUserId));
            }

        } catch (Exception e) {
            PeakLog.e(TAG, "Cannot enrich with senderId", e);
        }
    }

    @Override
    public void run() {
        try {
            performEventAction();
            PeakLog.d(TAG, "Forcing execution of serviceInvoker now!");
            // If the executor rejects this, the catch below logs it, but the URL task stored by
            // performEventAction remains in the database.
            serviceInvokerScheduledExecutor.execute(serviceInvoker);
        } catch (RejectedExecutionException e) {
            PeakLog.e(TAG, "Queue is at maximum capacity, request ignored.");
        } catch (Exception e) {
            PeakLog.e(TAG, "Unknown exception raised:", e);
        }
    }

    private ServiceInvoker serviceInvoker;

    public void setPushToDbServiceAndScheduler(ServiceInvoker serviceInvoker, ExecutorService serviceInvokerScheduledExecutor) {
        this.serviceInvoker = serviceInvoker;
        this.serviceInvokerScheduledExecutor = serviceInvokerScheduledExecutor;
    }

}
