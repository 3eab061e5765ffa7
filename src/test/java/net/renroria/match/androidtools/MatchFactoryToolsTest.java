/*
 * Exercises the static MatchFactoryTools helpers from a freshly set-up MatchFactoryActivity:
 * device facts, locale text, signing-certificate text, notification permission, a delayed
 * player-preferences write and Audience Network start-up. Inputs are shaped and outcomes read
 * through Robolectric shadows of ActivityManager, PackageManager, the activity and the main
 * looper. One test also shadows AudienceNetworkAds.
 */
package net.renroria.match.androidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import com.facebook.ads.AudienceNetworkAds;

import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MatchFactoryToolsTest {
    private MatchFactoryActivity activity;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(MatchFactoryActivity.class).setup().get();
    }

    @Test
    public void deviceInformation() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.availMem = 123456789L;
        // The shadow's MemoryInfo is what getMemoryInfo fills in, so getUserAvailableMemory must
        // return availMem unchanged.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);

        assertEquals(String.valueOf(Build.VERSION.SDK_INT), MatchFactoryTools.getSdkVersion());
        assertEquals(123456789L, MatchFactoryTools.getUserAvailableMemory());
        // 0x1F600 is a valid code point; -1 lies outside the code-point range and must throw
        // IllegalArgumentException rather than return false.
        assertTrue(MatchFactoryTools.isEmojiSupported(0x1F600));
        assertThrows(IllegalArgumentException.class, () -> MatchFactoryTools.isEmojiSupported(-1));
    }

    @Test
    public void cultureInfoStringFollowsDefaultLocale() {
        Locale original = Locale.getDefault();
        // The default locale is process-wide, so it is restored in finally even when an assertion
        // fails.
        try {
            Locale.setDefault(new Locale("en", "US"));
            assertEquals("en-US", MatchFactoryTools.getCultureInfoString());
            Locale.setDefault(new Locale("en"));
            assertEquals("en", MatchFactoryTools.getCultureInfoString());
            Locale.setDefault(Locale.ROOT);
            // Locale.ROOT has an empty language and country, giving "". The plain "en" case shows
            // that a missing country also drops the hyphen.
            assertEquals("", MatchFactoryTools.getCultureInfoString());
        } finally {
            Locale.setDefault(original);
        }
    }

    @Test
    public void signatureTextIsSha1OfFirstCertificateOrEmpty() {
        // With no signatures on the package info, the text is empty rather than an error.
        assertEquals("", MatchFactoryTools.getSignatureText());

        // Two certificates are set, so the result proves only the first is hashed. Each digest
        // byte is written as a signed decimal followed by a colon, so 0xa9 gives 169 − 256 = -87,
        // and the text ends with a colon.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature("abc".getBytes()), new Signature("other".getBytes())};

        // SHA-1("abc") = a9993e364706816aba3e25717850c26c9cd0d89d
        assertEquals("-87:-103:62:54:71:6:-127:106:-70:62:37:113:120:80:-62:108:-100:-48:-40:-99:",
                MatchFactoryTools.getSignatureText());
    }

    @Test
    public void notificationPermission() {
        // The permission starts out not granted under Robolectric, so DENIED is the first answer.
        assertEquals(PackageManager.PERMISSION_DENIED, MatchFactoryTools.getNotificationPermissionStatus());

        // The request is only recorded on the activity shadow and grants nothing, so the grant is
        // made separately below.
        MatchFactoryTools.showNotificationPermissionRequest();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(PackageManager.PERMISSION_GRANTED, MatchFactoryTools.getNotificationPermissionStatus());
    }

    @Test
    public void unintentionalQuitIsWrittenAfterFiveSeconds() {
        MatchFactoryTools.scheduleUnintentionalQuit("quit", "level-7");

        // At 4999 ms nothing is written; one more millisecond reaches exactly 5000 ms and the
        // posted write runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertNull(playerPrefs().getString("quit", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("level-7", playerPrefs().getString("quit", null));
    }

    @Test
    public void unintentionalQuitCancelledOrMissingIsNotWritten() {
        // A cancel drops the pending write, and a null key or null value is never written, so ten
        // seconds later the store is still empty.
        MatchFactoryTools.scheduleUnintentionalQuit("quit", "level-7");
        MatchFactoryTools.cancelUnintentionalQuit();
        MatchFactoryTools.scheduleUnintentionalQuit(null, "level-8");
        MatchFactoryTools.scheduleUnintentionalQuit("quit", null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(playerPrefs().getAll().isEmpty());
    }

    @Test
    public void audienceNetworkInitializationReachesSdk() throws InterruptedException {
        // The real SDK reports not initialised here, so initializeFBAudienceNetwork has to call
        // into it.
        assertFalse(AudienceNetworkAds.isInitialized(activity));

        MatchFactoryTools.initializeFBAudienceNetwork();

        // The SDK loads its code on a thread of its own, and can't here: it logs that.
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowLog.getLogsForTag("FBAudienceNetwork").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(ShadowLog.getLogsForTag("FBAudienceNetwork").get(0).msg.startsWith("Can't load Audience Network Dex"));
    }

    @Test
    @Config(shadows = InitializedAudienceNetworkAds.class)
    public void audienceNetworkInitializationSkipsInitializedSdk() {
        // Because the shadow reports initialised, the tools must skip initialize, which leaves the
        // counter at zero.
        MatchFactoryTools.initializeFBAudienceNetwork();

        assertEquals(0, InitializedAudienceNetworkAds.initializeCalls);
    }

    /** The SDK as it answers once initialised. */
    @Implements(AudienceNetworkAds.class)
    public static class InitializedAudienceNetworkAds {
        /**
         * Counts initialize calls. It is static and never reset, so it is read only in the one
         * test that installs this shadow.
         */
        static int initializeCalls;

        @Implementation
        protected static boolean isInitialized(Context context) {
            return true;
        }

        @Implementation
        protected static void initialize(Context context) {
            initializeCalls++;
        }
    }

    /**
     * The file name and private mode must match those the unintentional-quit write uses, or these
     * reads would see an empty store.
     */
    private SharedPreferences playerPrefs() {
        return activity.getSharedPreferences("net.renroria.match.v2.playerprefs", Context.MODE_PRIVATE);
    }
}
