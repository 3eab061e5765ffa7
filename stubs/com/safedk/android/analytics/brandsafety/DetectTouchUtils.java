package com.safedk.android.analytics.brandsafety;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;

/**
 * Stand-in for the ad-safety SDK's touch reporting, which is not served for this build. A touch
 * handed to it is written to the log under the tag "SafeDK".
 */
public class DetectTouchUtils {
    public static void activityOnTouch(Activity activity, String sdkPackage, MotionEvent event) {
        Log.d("SafeDK", "activityOnTouch " + activity.getClass().getSimpleName() + " " + sdkPackage
                + " " + MotionEvent.actionToString(event.getAction()));
    }
}
