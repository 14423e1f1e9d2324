/*
 * Guesses whether the device is rooted from several independent checks. It also offers small
 * activity controls: finishing the activity, moving it to the background, and a GC hint. getStatus
 * runs the checks in a fixed order and stops at the first one that finds something.
 */
package com.telvaza.gsf.device;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.io.File;

public class DeviceStatus {
    Activity activity;

    public DeviceStatus(Activity activity_){
        activity = activity_;
    }

    private boolean hasSuBinaryInPaths(){
        String paths[] = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/data/local/",
                "/system/sd/xbin/", "/system/bin/failsafe/"};

        for(String path:paths){
            File su = new File(path + "su");
            if (su.exists()) {
                return true;
            }
        }

        return false;
    }

    private boolean hasSuperuserApk(){
        try{
            File file = new File("/system/app/Superuser.apk");
            return file.exists();
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Runs "su -c exit" and counts only a zero exit code as found. If su is absent, exec throws
     * and the result is false. The process is destroyed in finally whether or not it ran.
     */
    private boolean canExecSu(){
        Process process = null;
        try{
            process = Runtime.getRuntime().exec(new String[]{"su", "-c", "exit"});
            process.waitFor();
            return process.exitValue() == 0;
        } catch (Exception e){
            return false;
        } finally {
            if (process != null)
                process.destroy();
        }
    }

    private boolean hasSuperuserPackage(){
        try {
            // NameNotFoundException means the package is not installed, so the method falls
            // through to false.
            activity.getPackageManager().getApplicationInfo("com.noshufou.android.su", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e){
        }

        return false;
    }

    public static void execGc() { System.gc(); }

    public void termiate(){
        activity.finish();
    }

    public void moveToBackground(){
        // The argument true moves the whole task back even when this activity is not the task's
        // root.
        activity.moveTaskToBack(true);
    }

    public boolean getStatus(){
        boolean deviceRooted = hasSuBinaryInPaths();
        deviceRooted = deviceRooted || hasSuperuserApk();
        deviceRooted = deviceRooted || canExecSu();
        deviceRooted = deviceRooted || hasSuperuserPackage();

        return deviceRooted;
    }
}
