package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for the ad-safety SDK's logger, which is not served for this build: writes to the log
 * under the tag "SafeDK".
 */
public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
