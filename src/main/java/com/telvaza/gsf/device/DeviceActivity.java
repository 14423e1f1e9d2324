/*
 * Caches device build details and window geometry for one activity and hands them out through
 * getters. The constructor fills both. After that, only updateDeviceInfo refreshes the geometry,
 * so the values stay stale after a rotation or resize until it is called again.
 */
package com.telvaza.gsf.device;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class DeviceActivity {
    private Activity activity;
    private String manufacture;
    private String model;
    private String version;
    private String apiLevel;
    private int apiLevelInt;
    private Rect visibleDisplayFrame;
    private Point realDisplaySize;

    public DeviceActivity(Activity activity_){
        activity = activity_;
        visibleDisplayFrame = new Rect();
        realDisplaySize = new Point();
        updateDeviceInfo();

        loadBuildInfo();
    }

    private void loadBuildInfo(){
        manufacture = android.os.Build.MANUFACTURER;
        model = android.os.Build.MODEL;
        version = android.os.Build.VERSION.RELEASE;
        apiLevelInt = android.os.Build.VERSION.SDK_INT;
        apiLevel = Integer.toString(apiLevelInt);
    }

    /**
     * FLAG_SECURE keeps this window out of screenshots and off non-secure displays until
     * enableScreenCapture clears it.
     */
    public void disableScreenCapture(){
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    public void enableScreenCapture(){
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    public String getApiLevel() {
        return apiLevel;
    }

    public int getApiLevelInt() {
        return apiLevelInt;
    }



    /**
     * Parses the property string, e.g. "48000" gives 48000; a null or non-numeric string makes
     * parseInt throw NumberFormatException.
     */
    public int getAudioOutputSampleRate(){
        final AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        String sr = manager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);

        return Integer.parseInt(sr);
    }

    public String getManufacture() {
        return manufacture;
    }

    public String getModel() {
        return model;
    }

    public float getRealDisplayHeight(){
        return realDisplaySize.y;
    }

    public float getRealDisplayWidth(){
        return realDisplaySize.x;
    }

    public String getVersion() {
        return version;
    }

    public float getVisibleDisplayBottom(){
        return visibleDisplayFrame.bottom;
    }

    /**
     * Sizes are differences between edges, e.g. a frame from top 63 to bottom 2340 gives a height
     * of 2277.
     */
    public float getVisibleDisplayHeight(){
        return visibleDisplayFrame.bottom - visibleDisplayFrame.top;
    }

    public float getVisibleDisplayLeft(){
        return visibleDisplayFrame.left;
    }

    public float getVisibleDisplayRight(){
        return visibleDisplayFrame.right;
    }

    public float getVisibleDisplayTop(){
        return visibleDisplayFrame.top;
    }

    public float getVisibleDisplayWidth(){
        return visibleDisplayFrame.right - visibleDisplayFrame.left;
    }

    /**
     * The visible frame is the part of the decor view's window not covered by system windows such
     * as the status bar. From API 30 the real size is the current window's bounds; before that it
     * is the default display's full size.
     */
    public void updateDeviceInfo(){
        final Window hostWindow = activity.getWindow();
        hostWindow.getDecorView().getWindowVisibleDisplayFrame(visibleDisplayFrame);

        final WindowManager wm = activity.getWindowManager();
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect rect = wm.getCurrentWindowMetrics().getBounds();
            realDisplaySize.x = rect.width();
            realDisplaySize.y = rect.height();
        } else {
            Display disp = wm.getDefaultDisplay();
            disp.getRealSize(realDisplaySize);
        }
    }
}
