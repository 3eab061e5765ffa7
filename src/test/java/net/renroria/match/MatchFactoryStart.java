/*
 * Prints each bridge result instead of asserting, so it fails only when a step throws.
 */
package net.renroria.match;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import net.renroria.match.androidtools.MatchFactoryActivity;
import net.renroria.match.androidtools.MatchFactoryTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (see README): the launcher starts MatchFactoryActivity, then this does the Unity
 * engine's part, calling a few MatchFactoryTools bridges and printing what Unity gets back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class MatchFactoryStart {
    @Test
    public void start() {
        // The launch intent is resolved from the package manifest, so the printed class is
        // whichever activity the manifest marks as the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.renroria.match");
        System.out.println("launcher starts " + launch.getComponent().getClassName());
        // setup takes the activity through create, start and resume before any bridge is called.
        Robolectric.buildActivity(MatchFactoryActivity.class, launch).setup();

        System.out.println("getSdkVersion -> " + MatchFactoryTools.getSdkVersion());
        System.out.println("getCultureInfoString -> " + MatchFactoryTools.getCultureInfoString());
        System.out.println("getCountryCode -> " + MatchFactoryTools.getCountryCode());
        System.out.println("getNotificationPermissionStatus -> " + MatchFactoryTools.getNotificationPermissionStatus());

        MatchFactoryTools.requestAgeData();
        MatchFactoryTools.showConsentPopup("Consent", "Read the Terms and the Privacy Policy.", "OK", "Terms",
                "Privacy Policy", "https://example.com/terms", "https://example.com/privacy");
        // Presses OK. Idling the main looper then runs work posted to it, such as the age data
        // reply requested above, so those messages exist before the logs are read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Messages sent to Unity are read back from the log entries under the Unity tag.
        ShadowLog.getLogsForTag("Unity").forEach(log -> System.out.println("UnitySendMessage " + log.msg));
    }
}
