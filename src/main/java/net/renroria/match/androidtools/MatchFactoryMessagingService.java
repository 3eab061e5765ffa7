/*
 * Routes incoming Firebase messages. While the app's process is in the foreground, messages are
 * dropped. Messages whose data origin is "helpshift" go to HelpshiftUnity, and all others go to
 * the parent service's handling.
 */
package net.renroria.match.androidtools;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.unityproxy.HelpshiftUnity;

import java.util.List;
import java.util.Map;

public class MatchFactoryMessagingService extends FirebaseMessagingService {

    private static final String TAG = "Helpshift Native";

    //Checks if the app is running on foreground
    private boolean isAppOnForeground() {
        // Scans running processes for one named after this package with foreground importance. A
        // missing manager or process list counts as background, so the message is then still
        // processed.
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (RunningAppProcessInfo runningProcessInfo : appProcesses) {
            if (runningProcessInfo.importance
                    == RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    runningProcessInfo.processName.equals(getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Returning early skips both Helpshift and the parent handler, so this method handles no
        // foreground message.
        boolean isAppInForeground = isAppOnForeground();

        if (isAppInForeground) {
            // Application is running in foreground, do not show
            // any notifications.
            return;
        }
        //Check if the message is from Helpshift
        Map<String, String> notificationData = remoteMessage.getData();
        // A missing origin key yields null, and the message falls through to the parent handler.
        String origin = notificationData.get("origin");
        if (origin != null && origin.equals("helpshift")) {
            //Pass the message to Helpshift
            HelpshiftUnity.handlePush(MatchFactoryMessagingService.this, notificationData);
            return;
        }

        //Continue with Unity for your own push notifications
        super.onMessageReceived(remoteMessage);
    }
}
