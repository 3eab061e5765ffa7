/*
 * Delays a key-value write to the app's player-prefs SharedPreferences by five seconds on the main
 * thread, and lets the caller drop pending writes before they run. Each schedule call posts a new
 * delayed write, and cancel removes everything queued on the handler.
 */
package net.renroria.match.androidtools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class UnintentionalQuitHelper {
    private final MatchFactoryActivity masterActivity;
    private final Handler unintentionalQuitHandler;
    /**
     * Holds only the latest scheduled write. It is never reset to null, so after the first
     * schedule the cancel check always passes.
     */
    private Runnable unintentionalQuitRunnable;

    UnintentionalQuitHelper(MatchFactoryActivity activity) {
        masterActivity = activity;
        unintentionalQuitHandler = new Handler(Looper.getMainLooper());
    }

    public void cancelUnintentionalQuit() {
        if (unintentionalQuitRunnable != null) {
            // Removes every pending write of this handler, not only the latest one.
            unintentionalQuitHandler.removeCallbacksAndMessages(null);
        }
    }

    public void scheduleUnintentionalQuit(String playerPrefsKey, String playerPrefsValue) {
        // A null key or value schedules nothing.
        if (playerPrefsKey == null || playerPrefsValue == null) return;

        // Save the information to shared preference
        unintentionalQuitRunnable = () -> {
            Context applicationContext = this.masterActivity.getApplicationContext();
            String appName = applicationContext.getPackageName();
            // The file name is the package name plus ".v2.playerprefs". apply updates memory at
            // once and writes to disk in the background.
            SharedPreferences playerPrefs = applicationContext.getSharedPreferences(appName + ".v2.playerprefs", Context.MODE_PRIVATE);
            
            SharedPreferences.Editor editor = playerPrefs.edit();
            editor.putString(playerPrefsKey, playerPrefsValue);
            editor.apply();
        };
        unintentionalQuitHandler.postDelayed(unintentionalQuitRunnable, 5000);
    }
}
