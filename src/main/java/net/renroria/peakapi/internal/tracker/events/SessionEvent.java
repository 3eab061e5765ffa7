/*
 * Reports session state changes as "ses/" tracking URLs stored as "url" tasks. The first
 * constructor takes any state; the second always produces STOP, with durations rounded to whole
 * seconds. performEventAction builds a new map with the common fields, timestamp, session id and
 * the state's number. Both durations are added only for STOP.
 */
package net.renroria.peakapi.internal.tracker.events;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.renroria.peakapi.internal.PeakLog;
import net.renroria.peakapi.internal.db.DbOpenHelper;
import net.renroria.peakapi.internal.exceptions.PeakApiException;
import net.renroria.peakapi.internal.tracker.UrlBuilder;

public class SessionEvent extends Event {

    private static final String EVENT_TYPE = "ses/";
    private static final String KEY_STATE = "state";
    private static final String KEY_SESSION_TIME = "session_time";
    private static final String KEY_SCREEN_TIME = "screen_time";

    private String sessionId;
    private State state;
    /**
     * Stays -1 for a STOP event made with the state constructor, so such an event sends -1 for
     * both times.
     */
    private int sessionTime = -1;
    private int screenTime = -1;

    /**
     * The numbers 1 to 4 are what goes into the "state" parameter.
     */
    public enum State {
        START(1),
        BACKGROUND(2),
        FOREGROUND(3),
        STOP(4);

        private int value;

        State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public SessionEvent(Context context, String sessionId, State state) {
        super(context);
        this.sessionId = sessionId;
        this.state = state;
    }

    public SessionEvent(Context context, String sessionId, long sessionDurationMillis, long sessionScreenOnDurationMillis) {
        super(context);
        this.sessionId = sessionId;
        this.state = State.STOP;
        // Milliseconds are converted to seconds and rounded to the nearest, e.g. 65400 ms gives 65
        // and 65500 ms gives 66.
        this.sessionTime = Math.round(sessionDurationMillis / 1000f);
        this.screenTime = Math.round((sessionDurationMillis - sessionScreenOnDurationMillis) / 1000f);
    }

    @Override
    public void performEventAction() {
        Map<String, String> params = new HashMap<String, String>();
        enrichParams(params);
        enrichEpoch(params);

        // String.valueOf turns a null session id into the text "null" rather than failing.
        params.put(KEY_SESSION_ID, String.valueOf(sessionId));
        params.put(KEY_STATE, String.valueOf(state.getValue()));
        if (state == State.STOP) {
            params.put(KEY_SESSION_TIME, String.valueOf(sessionTime));
            params.put(KEY_SCREEN_TIME, String.valueOf(screenTime));
        }

        String url = new UrlBuilder().buildUrl(EVENT_TYPE, params);
        if (url != null) {
            try {
                DbOpenHelper.getInstance(context).createTask("url", url);
            } catch (PeakApiException e) {
                PeakLog.e(TAG, "SES scheduled failed.", e);
            }
        } else {
            PeakLog.w(TAG, "Ignoring SES message due to URL error");
        }
    }
}
