/*
 * Sends device details as a "cpu/" tracking URL stored as a "url" task. performEventAction saves
 * the raw "data" value and lets enrichDeviceParams add the common fields, app version, OS,
 * manufacturer, carrier, device id, aid, push token, model and timestamp. That method also merges
 * extra device details into the "data" JSON and Base64-encodes it. The URL is then built and the
 * raw value restored, since the parameter map belongs to the caller and is changed in place.
 */
package net.renroria.peakapi.internal.tracker.events;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Map;

import net.renroria.peakapi.internal.PeakLog;
import net.renroria.peakapi.internal.db.DbOpenHelper;
import net.renroria.peakapi.internal.exceptions.PeakApiException;
import net.renroria.peakapi.internal.tracker.UrlBuilder;
import net.renroria.peakapi.utils.DeviceHelper;
import net.renroria.peakapi.utils.IdHelper;
import net.renroria.peakapi.utils.PeakUtils;

import org.json.JSONObject;

public class DeviceInformationEvent extends Event {
    private static final String EVENT_TYPE = "cpu/";

    // app version major
    private static final String KEY_V_MAJ = "v_maj";
    // OS
    private static final String KEY_OS = "os";
    // device model
    private static final String KEY_MODEL = "d";
    // carrier
    private static final String KEY_CARRIER = "c";
    // manufacturer
    private static final String KEY_MANUFACTURER = "m";

    /**
     * Package-visible because Event and CustomEvent use the same key for the device id.
     */
    static final String KEY_DEVICE_ID = "device_id";

    private static final String KEY_PUSH_TOKEN = "push_token";
    static final String KEY_AID = "aid";

    private Map<String, String> params;

    /**
     * parameters must not be null, because the session id is put into it straight away.
     */
    public DeviceInformationEvent(Context context, Map<String, String> parameters, String sessionId) {
        super(context);
        this.params = parameters;
        params.put(KEY_SESSION_ID, sessionId);
    }

    @Override
    void enrichEpoch(Map<String, String> params) {
        params.put(KEY_TIMESTAMP, String.valueOf(System.currentTimeMillis() / 1000));
    }

    @Override
    public void performEventAction() {
        String data = params.get(KEY_DATA);
        enrichDeviceParams();
        PeakLog.d(TAG, "Scheduling Device Information event.");
        String url = new UrlBuilder().buildUrl(EVENT_TYPE, params);
        // Puts back the "data" value read before enrichment, possibly null, so the caller's map is
        // left without the encoded JSON; the other added keys stay.
        params.put(KEY_DATA, data);
        if (url != null) {
            try {
                DbOpenHelper.getInstance(context).createTask("url", url);
            } catch (PeakApiException e) {
                PeakLog.e(TAG, "Device Information event schedule failed.", e);
            }
        } else {
            PeakLog.w(TAG, "Ignoring Device Information event due to URL error.");
        }
    }

    /**
     * Each group of fields is filled in turn; an exception in the outer try skips every later
     * step, including timestamp and encoding.
     */
    private void enrichDeviceParams() {
        try {
            enrichParams(params);
            params.put(KEY_SDK_VERSION, "1.10.0");
            PackageInfo pInfo = null;
            try {
                // If this fails, pInfo stays null, so the app version fields are left out of the
                // "data" JSON below.
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String versionName = pInfo.versionName;
                params.put(KEY_V_MAJ, versionName);
            } catch (Exception e) {
                PeakLog.e(TAG, "Error getting v_maj value.", e);
            }
            IdHelper.AidInfo aidInfo = IdHelper.getAidInfo();
            try {
                // Only an existing "data" value is extended; without one, no device-details JSON
                // is sent. If it is not valid JSON, the error is logged and "data" stays as given.
                if (params.containsKey(KEY_DATA)) {
                    String data = params.get(KEY_DATA);
                    //Device Info extended
                    JSONObject jsonObject = new JSONObject(data);
                    jsonObject.put("dev_aid_enabled", aidInfo.isAidEnabled());
                    JSONObject deviceDetails = new DeviceHelper(context).getDeviceDetails();
                    jsonObject = PeakUtils.mergeJsonObjects(jsonObject, deviceDetails);
                    if (pInfo != null) {
                        jsonObject.put("dev_game_v_name", pInfo.versionName);
                        jsonObject.put("dev_game_v_code", pInfo.versionCode);
                        jsonObject.put("dev_sdk_v", "1.10.0");
                    }
                    params.put(KEY_DATA, jsonObject.toString());
                }
            } catch (Exception e) {
                PeakLog.e(TAG, e.getMessage(), e);
            }
            String osVersion = "android_" + Build.VERSION.SDK_INT;
            params.put(KEY_OS, osVersion);
            params.put(KEY_MANUFACTURER, Build.MANUFACTURER);
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String carrier = manager.getNetworkOperatorName();
            // The carrier key is added only when the operator name is non-empty.
            if (PeakUtils.isNotEmpty(carrier)) {
                params.put(KEY_CARRIER, carrier);
            }

            String deviceId = IdHelper.getAndroidId();
            params.put(KEY_DEVICE_ID, deviceId);

            // An aid supplied by the caller is kept; the looked-up aid fills only a missing or
            // empty value.
            String aid = params.get(KEY_AID);
            if (aid == null || aid.isEmpty()) {
                aid = aidInfo.getAid();
                if (PeakUtils.isNotEmpty(aid)) {
                    params.put(KEY_AID, aid);
                }
            }

            // The push token is the stored value under "registration_id" and is added only when
            // non-empty.
            String pushToken = PeakUtils.getString("registration_id", null);
            if (PeakUtils.isNotEmpty(pushToken)) {
                params.put(KEY_PUSH_TOKEN, pushToken);
            }

            params.put(KEY_MODEL, Build.MODEL);
            // Timestamp and encoding come last, so the Base64 value covers all JSON additions made
            // above.
            enrichEpoch(params);
            encodeData(params);

        } catch (Exception e) {
            PeakLog.e(TAG, "Cannot enrich device params", e);
        }
    }

}
