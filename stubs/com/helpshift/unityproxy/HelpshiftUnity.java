package com.helpshift.unityproxy;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the support-chat service's Unity proxy, which is not served for this build. A push
 * handed to it is written to the log under the tag "HelpshiftUnity".
 */
public class HelpshiftUnity {
    public static void handlePush(Context context, Map<String, String> data) {
        Log.i("HelpshiftUnity", "handlePush " + data);
    }
}
