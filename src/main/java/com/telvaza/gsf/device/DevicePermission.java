/*
 * Maps small integer IDs to Android runtime permissions, then checks them, requests them, or asks
 * whether to show a rationale, all against one activity.
 */
package com.telvaza.gsf.device;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class DevicePermission {
    private Activity activity;

    public DevicePermission(Activity activity_){
        activity = activity_;
    }

    /**
     * IDs 1 to 4 map to fine location, accounts, camera and external storage writes. Any other ID
     * gives null, which the callers turn into false.
     */
    private String permissionName(int permissionID){
        switch(permissionID){
            case 1:
                return Manifest.permission.ACCESS_FINE_LOCATION;
            case 2:
                return Manifest.permission.GET_ACCOUNTS;
            case 3:
                return Manifest.permission.CAMERA;
            case 4:
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }

        return null;
    }

    public boolean checkPermission(int permissionID){
        String s = permissionName(permissionID);
        if(s == null){
            return false;
        }

        int check = ContextCompat.checkSelfPermission(activity, s);
        if (check == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    // return 0 if no permission is requested.
    // return 1 once the request has been made
    public int requestPermission(int nPermissions, int s0, int s1, int s2, int s3){
        // IDs are taken from s0 to s3 in order, e.g. nPermissions 2 requests only s0 and s1. The
        // outcome arrives later in the activity's permission callback with request code 1, so a
        // return of 1 means only that the request was sent.
        String requestPermissions[] = new String[nPermissions];

        if(nPermissions == 0){
            return 0;
        }

        if(nPermissions > 0){
            requestPermissions[0] = permissionName(s0);
        }

        if(nPermissions > 1){
            requestPermissions[1] = permissionName(s1);
        }

        if(nPermissions > 2){
            requestPermissions[2] = permissionName(s2);
        }

        if(nPermissions > 3){
            requestPermissions[3] = permissionName(s3);
        }

        ActivityCompat.requestPermissions(activity, requestPermissions, 1);

        return 1;
    }

    public boolean shouldShowPermissionDesc(int permissionID){
        String s = permissionName(permissionID);
        if(s == null){
            return false;
        }

        return ActivityCompat.shouldShowRequestPermissionRationale(activity, s);
    }
}
