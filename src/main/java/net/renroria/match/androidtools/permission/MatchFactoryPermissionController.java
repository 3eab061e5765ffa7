package net.renroria.match.androidtools.permission;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.renroria.match.androidtools.MatchFactoryActivity;

/**
 * Notification permission for Unity. The status is PackageManager.PERMISSION_GRANTED or
 * PERMISSION_DENIED; below API 33 no runtime permission exists, so it is always granted.
 */
public class MatchFactoryPermissionController {
    private final MatchFactoryActivity masterActivity;

    public MatchFactoryPermissionController(MatchFactoryActivity activity) {
        masterActivity = activity;
    }

    public int getNotificationPermissionStatus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(masterActivity, Manifest.permission.POST_NOTIFICATIONS);
    }

    // The answer is not reported back; Unity asks getNotificationPermissionStatus() again.
    public void showNotificationPermissionRequest() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(masterActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }
}
