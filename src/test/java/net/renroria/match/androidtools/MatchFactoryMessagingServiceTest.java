/*
 * Tests that MatchFactoryMessagingService is declared for the Firebase messaging action and that
 * only a push whose origin is helpshift reaches HelpshiftUnity, and only while the app is not in
 * the foreground. Each test fakes the running-process list through the ActivityManager shadow,
 * then calls handleIntent directly. The result is read back from the HelpshiftUnity log tag.
 */
package net.renroria.match.androidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MatchFactoryMessagingServiceTest {
    private MatchFactoryMessagingService service;

    @Before
    public void createRegisteredService() {
        Context context = RuntimeEnvironment.getApplication();
        // resolveService matches the manifest's intent filters within this package only, so this
        // fails unless the service is declared for MESSAGING_EVENT.
        ResolveInfo registered = context.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        assertEquals(MatchFactoryMessagingService.class.getName(), registered.serviceInfo.name);
        // create() runs onCreate, which gives the service the context that runningProcess uses for
        // getSystemService.
        service = Robolectric.buildService(MatchFactoryMessagingService.class).create().get();
    }

    @Test
    public void helpshiftPushInBackgroundGoesToHelpshift() {
        // IMPORTANCE_CACHED marks this app's own process as background, so the helpshift push must
        // be forwarded.
        runningProcess(service.getPackageName(), RunningAppProcessInfo.IMPORTANCE_CACHED);

        service.handleIntent(message("helpshift", "m1"));

        assertEquals("handlePush {origin=helpshift, issue=42}", ShadowLog.getLogsForTag("HelpshiftUnity").get(0).msg);
    }

    @Test
    public void pushIsDroppedInForegroundAndOthersSkipHelpshift() {
        runningProcess(service.getPackageName(), RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // This is the same kind of helpshift push as in the first test, but with the app in the
        // foreground it must not reach HelpshiftUnity.
        service.handleIntent(message("helpshift", "m2"));

        // Another process in the foreground leaves this app in the background.
        runningProcess("com.example.other", RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // With the app now in the background, a push from another origin must still not be handed
        // to HelpshiftUnity.
        service.handleIntent(message("game", "m3"));

        assertTrue(ShadowLog.getLogsForTag("HelpshiftUnity").isEmpty());
    }

    /**
     * Replaces the whole process list with this single entry, so the service sees only this
     * process and its importance; pid 1 is arbitrary.
     */
    private void runningProcess(String name, int importance) {
        RunningAppProcessInfo process = new RunningAppProcessInfo(name, 1, new String[]{name});
        process.importance = importance;
        ActivityManager activityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setProcesses(Collections.singletonList(process));
    }

    /** A data message as Firebase hands it to the service. */
    private static Intent message(String origin, String messageId) {
        // The extras take the form of a data message: payload keys sit next to google.message_id,
        // which differs on every call (m1, m2, m3).
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("origin", origin)
                .putExtra("issue", "42")
                .putExtra("google.message_id", messageId);
    }
}
