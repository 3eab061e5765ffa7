/*
 * Wraps the system Vibrator behind static calls. initialize must run first, because vibrate and
 * isSamsungHingeDevice dereference the stored service and context.
 */
package net.renroria.match.androidtools;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

@SuppressWarnings("unused")
public class VibrationManager {
    private static Vibrator vibrator;
    private static Context PlayerContext;

    public static void initialize(Context context){
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        PlayerContext = context;
    }

    /**
     * Does nothing below API 26. duration is in milliseconds, and amplitude must be 1 to 255 or
     * VibrationEffect.DEFAULT_AMPLITUDE; createOneShot throws on other values.
     */
    public static void vibrate(int duration, int amplitude){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VibrationEffect vibe = VibrationEffect.createOneShot(duration, amplitude);
            vibrator.vibrate(vibe);
        }
    }

    public static boolean canPlayVibration(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vibrator != null && vibrator.hasAmplitudeControl();
    }

    /**
     * True only when the device declares the hinge-angle sensor feature and its manufacturer
     * string matches, ignoring case.
     */
    public static boolean isSamsungHingeDevice(){
        return PlayerContext.getPackageManager()
                .hasSystemFeature("android.hardware.sensor.hinge_angle")
                && "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
