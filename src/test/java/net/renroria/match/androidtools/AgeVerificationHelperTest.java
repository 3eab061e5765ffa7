/*
 * Tests how requestAgeData turns an age signals reply into the text sent to Unity as
 * OnAgeDataReceived. Each call has to be followed by idling the main looper before its message
 * appears. The shadow factory swaps in the fake manager chosen for each case.
 */
package net.renroria.match.androidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.tasks.Tasks;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class AgeVerificationHelperTest {
    @Before
    public void startActivity() {
        Robolectric.buildActivity(MatchFactoryActivity.class).setup();
    }

    /**
     * Without the shadow the real factory is used and the request fails. Only the prefix up to the
     * code is checked, because the rest of the text is not fixed.
     */
    @Test
    public void requestAgeDataReportsFailureWithoutPlayStore() {
        MatchFactoryTools.requestAgeData();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> sent = UnityMessages.sent();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("NativeSupportToolProxy.OnAgeDataReceived: FAILED_WITH_CODE:-2:"));
    }

    @Test
    @Config(shadows = FakeAgeSignalsManagerFactory.class)
    public void requestAgeDataReportsEachResult() {
        // Success is reported as status, lower age and upper age, with a missing age shown as -1.
        // Here a lower age of 21 comes out as 18.
        assertEquals("SUCCESS:0:18:-1", ageDataFor(result(0, 21, null)));
        assertEquals("SUCCESS:1:-1:17", ageDataFor(result(1, null, 17)));
        assertEquals("SUCCESS:2:13:-1", ageDataFor(result(2, 13, null)));
        // Status 5 reports only the status and leaves both ages out.
        assertEquals("SUCCESS:5", ageDataFor(result(5, 13, 17)));
        assertEquals("NULL_STATUS", ageDataFor(result(null, null, null)));

        // A manager whose task fails gives UNKNOWN_EXCEPTION followed by the exception's message.
        FakeAgeSignalsManagerFactory.manager = request -> Tasks.forException(new IllegalStateException("no service"));
        assertEquals("UNKNOWN_EXCEPTION:no service", requestAgeData());
    }

    private static AgeSignalsResult result(Integer status, Integer lower, Integer upper) {
        return AgeSignalsResult.builder().setUserStatus(status).setAgeLower(lower).setAgeUpper(upper).build();
    }

    private static String ageDataFor(AgeSignalsResult result) {
        // Each case gets a new fake, so only the given result is queued.
        FakeAgeSignalsManager fake = new FakeAgeSignalsManager();
        fake.setNextAgeSignalsResult(result);
        FakeAgeSignalsManagerFactory.manager = fake;
        return requestAgeData();
    }

    private static String requestAgeData() {
        // Counting first lets the helper require exactly one new message and return it without the
        // shared prefix.
        int before = UnityMessages.sent().size();
        MatchFactoryTools.requestAgeData();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = UnityMessages.sent();
        assertEquals(before + 1, sent.size());
        return sent.get(before).substring("NativeSupportToolProxy.OnAgeDataReceived: ".length());
    }

    /** Hands the test's manager to AgeVerificationHelper in place of the Play Store one. */
    @Implements(AgeSignalsManagerFactory.class)
    public static class FakeAgeSignalsManagerFactory {
        /**
         * The field is static, so a manager set by one case stays until the next assignment.
         */
        static AgeSignalsManager manager;

        @Implementation
        protected static AgeSignalsManager create(Context context) {
            return manager;
        }
    }
}
