/*
 * Acts as the Unity player activity with Firebase messaging support. On creation it hands itself
 * to MatchFactoryTools, and it reports every touch to the SafeDK touch detector before normal
 * dispatch.
 */
package net.renroria.match.androidtools;

import android.os.Bundle;
import android.view.MotionEvent;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

public class MatchFactoryActivity extends MessagingUnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the activity is set up before the static helpers keep it.
        MatchFactoryTools.Initialize(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        DetectTouchUtils.activityOnTouch(this, "com.google.firebase.messaging", ev);

        return super.dispatchTouchEvent(ev);
    }
}
