/*
 * Robolectric checks that the launcher intent opens MatchFactoryActivity and that setting it up
 * sets MatchFactoryTools' country from the configured locale. It also checks that a touch is both
 * reported to DetectTouchUtils and delivered to the content view.
 */
package net.renroria.match.androidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MatchFactoryActivityTest {
    @Test
    @Config(qualifiers = "fr-rCA")
    public void launcherStartsActivityAndInitializesTools() {
        // getLaunchIntentForPackage resolves the manifest's launcher entry for this package; if
        // nothing matched it would return null and the next line would throw.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.renroria.match");
        assertEquals(MatchFactoryActivity.class.getName(), launch.getComponent().getClassName());

        // setup() drives the activity through create, start, resume and visible, and the country
        // code must be set by the end of it.
        Robolectric.buildActivity(MatchFactoryActivity.class, launch).setup();

        // The qualifier fr-rCA sets both language and region, so "CA" proves the region is read,
        // not the language "fr".
        assertEquals("CA", MatchFactoryTools.getCountryCode());
    }

    @Test
    public void touchIsReportedThenDispatched() {
        MatchFactoryActivity activity = Robolectric.buildActivity(MatchFactoryActivity.class).setup().get();
        List<MotionEvent> received = new ArrayList<>();
        View content = new View(activity);
        content.setOnTouchListener((view, event) -> received.add(event));
        activity.setContentView(content);
        // Idling the main looper lets the pending layout run, so the view has a position before
        // the touch is aimed at it.
        shadowOf(Looper.getMainLooper()).idle();

        // The touch lands one pixel inside the view's top-left corner in window coordinates, so
        // the window routes it to this view.
        int[] origin = new int[2];
        content.getLocationInWindow(origin);
        boolean handled = activity.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, origin[0] + 1, origin[1] + 1, 0));

        // The listener returns the result of add(), which is true, so handled is true and exactly
        // one event arrives.
        assertTrue(handled);
        assertEquals(1, received.size());
        // The log line is built by DetectTouchUtils from the activity's simple name, the package
        // string passed in and the action's name.
        assertEquals("activityOnTouch MatchFactoryActivity com.google.firebase.messaging ACTION_DOWN",
                ShadowLog.getLogsForTag("SafeDK").get(0).msg);
    }
}
