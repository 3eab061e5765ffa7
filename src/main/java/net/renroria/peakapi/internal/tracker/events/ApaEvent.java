/*
 * Builds an "apa/" tracking URL from a new parameter map, then stores it as a "url" task in the
 * database to be sent later. The map holds the sender id, SDK version, device id, optional user
 * id, a timestamp in seconds and the current session id. A URL that cannot be built is logged and
 * dropped.
 */
package net.renroria.peakapi.internal.tracker.events;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.renroria.peakapi.Peak;
import net.renroria.peakapi.internal.PeakLog;
import net.renroria.peakapi.internal.db.DbOpenHelper;
import net.renroria.peakapi.internal.exceptions.PeakApiException;
import net.renroria.peakapi.internal.tracker.UrlBuilder;

public class ApaEvent extends Event {
    private static final String EVENT_TYPE = "apa/";

    public ApaEvent(Context context) {
        super(context);
    }

    @Override
    public void performEventAction() {
        // The start time is taken only so the debug log can show how long building and storing the
        // task took.
        long currentTimeMillis = System.currentTimeMillis();

        Map<String, String> params = new HashMap<String, String>();
        enrichParams(params);
        enrichEpoch(params);
        params.put(KEY_SESSION_ID, Peak.getSessionId());

        String url = new UrlBuilder()
                .buildUrl(EVENT_TYPE, params);
        if (url != null) {
            try {
                DbOpenHelper.getInstance(context).createTask("url", url);
                PeakLog.d(TAG, "APA message scheduled in %d ms.", System.currentTimeMillis() - currentTimeMillis);
            } catch (PeakApiException e) {
                PeakLog.e(TAG, "APA message scheduled failed.", e);
            }
        } else {
            PeakLog.w(TAG, "Ignoring APA message due to URL error");
        }
    }
}
