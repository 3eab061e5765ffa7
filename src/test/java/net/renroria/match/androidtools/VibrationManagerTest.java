/*
 * Checks VibrationManager's static helpers after it has been given the activity. A one-shot
 * vibration reaches the system Vibrator, playback is allowed only with amplitude control, and a
 * Samsung hinge device needs both the hinge-angle sensor feature and the manufacturer. Inputs are
 * set through the Vibrator, PackageManager and Build shadows.
 */
package net.renroria.match.androidtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class VibrationManagerTest {
    private MatchFactoryActivity activity;

    @Before
    public void initialize() {
        activity = Robolectric.buildActivity(MatchFactoryActivity.class).setup().get();
        // Each test initialises the manager with its own fresh activity before calling any other
        // method.
        VibrationManager.initialize(activity);
    }

    @Test
    public void vibrateHandsOneShotToVibrator() {
        VibrationManager.vibrate(120, 200);

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Only the first argument, 120, is checked as the duration; the 200 is not asserted.
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void canPlayVibrationNeedsAmplitudeControl() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The same vibrator shadow is flipped both ways, so the answer follows amplitude control
        // alone.
        shadowOf(vibrator).setHasAmplitudeControl(true);
        assertTrue(VibrationManager.canPlayVibration());
        shadowOf(vibrator).setHasAmplitudeControl(false);
        assertFalse(VibrationManager.canPlayVibration());
    }

    @Test
    public void samsungHingeDeviceNeedsSensorAndManufacturer() {
        PackageManager packageManager = activity.getPackageManager();
        shadowOf(packageManager).setSystemFeature("android.hardware.sensor.hinge_angle", true);
        ShadowBuild.setManufacturer("Samsung");
        assertTrue(VibrationManager.isSamsungHingeDevice());

        // Changing only the manufacturer while the sensor stays on makes the check fail, so the
        // manufacturer is required.
        ShadowBuild.setManufacturer("Google");
        assertFalse(VibrationManager.isSamsungHingeDevice());

        // Lower-case "samsung" with the sensor off fails, which shows the sensor is required; it
        // does not settle whether case matters in the name.
        ShadowBuild.setManufacturer("samsung");
        shadowOf(packageManager).setSystemFeature("android.hardware.sensor.hinge_angle", false);
        assertFalse(VibrationManager.isSamsungHingeDevice());
    }
}
