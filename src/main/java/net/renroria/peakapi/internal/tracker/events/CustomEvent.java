/*
 * Turns a named custom event into an "evt/" tracking URL and stores it as a "url" task in the
 * database. The constructor adds the name and session id to the given map. performEventAction then
 * writes device id and aid into the "data" JSON, adds the common fields and timestamp,
 * Base64-encodes "data" and builds the URL. Enrichment errors are logged, and the event is still
 * sent with whatever the map holds.
 */
package net.renroria.peakapi.internal.tracker.events;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.renroria.peakapi.internal.PeakLog;
import net.renroria.peakapi.internal.db.DbOpenHelper;
import net.renroria.peakapi.internal.exceptions.PeakApiException;
import net.renroria.peakapi.internal.tracker.UrlBuilder;
import net.renroria.peakapi.utils.IdHelper;
import net.renroria.peakapi.utils.PeakUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomEvent extends Event {

    private static final String KEY_EVENT_NAME = "n";
    private static final String EVENT_TYPE = "evt/";

    private final Map<String, String> params;

    public CustomEvent(Context context, String eventName, Map<String, String> parameters, String sessionId) {
        super(context);
        // A non-null map from the caller is used as is, not copied, so every key added here and in
        // performEventAction lands in the caller's map; a name or session id already in it is
        // replaced.
        this.params = (parameters != null ? parameters : new HashMap<>());
        params.put(KEY_EVENT_NAME, eventName);
        params.put(KEY_SESSION_ID, sessionId);
    }

    /**
     * Parses the existing "data" string as a JSON object, or starts an empty one, then writes
     * device id and aid into it, logging any value it replaces; if "data" is not valid JSON it
     * returns early and leaves "data" untouched.
     */
    private void enrichData(Map<String, String> params) {
        try {
            JSONObject dataInput = null;
            if (params.containsKey(KEY_DATA) && !PeakUtils.isEmpty(params.get(KEY_DATA))) {
                String jsonString = params.get(KEY_DATA);
                try {
                    dataInput = new JSONObject(jsonString);
                } catch (JSONException e) {
                    PeakLog.e(TAG, "Error enriching the '" + KEY_DATA + "' value of evt message; the 'data' is not json, cannot add " + DeviceInformationEvent.KEY_DEVICE_ID + ".", e);
                    return;
                }
            } else {
                dataInput = new JSONObject();
            }
            String deviceId = IdHelper.getAndroidId();
            if (!PeakUtils.isEmpty(deviceId)) {
                if (dataInput.has(DeviceInformationEvent.KEY_DEVICE_ID)) {
                    PeakLog.w(TAG, "Overwriting the '" + KEY_DATA + "' value of evt message, the '" + DeviceInformationEvent.KEY_DEVICE_ID + "' field value: '" + dataInput.get(DeviceInformationEvent.KEY_DEVICE_ID) + "' is being replaced with: '" + deviceId + "'.");
                }
                dataInput.put(DeviceInformationEvent.KEY_DEVICE_ID, deviceId);
            } else {
                PeakLog.w(TAG, "Couldn't get device_id.");
            }

            String aid = IdHelper.getAidInfo().getAid();
            if (!PeakUtils.isEmpty(aid)) {
                if (dataInput.has(DeviceInformationEvent.KEY_AID)) {
                    PeakLog.w(TAG, "Overwriting the '" + KEY_DATA + "' value of evt message, the '" + DeviceInformationEvent.KEY_AID + "' field value: '" + dataInput.get(DeviceInformationEvent.KEY_AID) + "' is being replaced with: '" + aid + "'.");
                }
                dataInput.put(DeviceInformationEvent.KEY_AID, aid);
            } else {
                PeakLog.w(TAG, "Couldn't get aid.");
            }

            // Stored as plain JSON text; if any step above throws, the outer catch skips this line
            // and "data" keeps its original value.
            params.put(Event.KEY_DATA, dataInput.toString());

        } catch (Exception e) {
            PeakLog.e(TAG, "Error while enriching the '" + KEY_DATA + "' value of evt message.", e);
        }
    }

    @Override
    public void performEventAction() {
        enrichData(params);
        enrichParams(params);
        enrichEpoch(params);
        // Encoding runs last so the Base64 value covers the finished JSON with device id and aid
        // already in it.
        encodeData(params);

        String url = new UrlBuilder().buildUrl(EVENT_TYPE, params);
        if (url != null) {
            try {
                DbOpenHelper.getInstance(context).createTask("url", url);
            } catch (PeakApiException e) {
                PeakLog.e(TAG, "Custom message scheduled failed.", e);
            }
        } else {
            PeakLog.w(TAG, "Ignoring EVT message due to URL error");
        }
    }
}
