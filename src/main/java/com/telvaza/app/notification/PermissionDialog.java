package com.telvaza.app.notification;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for the POST_NOTIFICATIONS permission, which exists from API 33 (TIRAMISU), on behalf of
 * the activity registered last.
 */
public class PermissionDialog {
    public static final int REQUEST_POST_NOTIFICATIONS = 1;

    private static Activity targetActivity = null;

    public static void registerTargetActivity(Activity activity) {
        targetActivity = activity;
    }

    /**
     * Does nothing below API 33, with no registered activity, or when the permission is granted.
     */
    public static void requestPostNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || targetActivity == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(targetActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(targetActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_POST_NOTIFICATIONS);
        }
    }
}
