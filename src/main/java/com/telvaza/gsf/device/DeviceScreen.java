/*
 * Sets or clears the window's keep-screen-on flag on the UI thread and blocks the caller until the
 * change is done.
 */
package com.telvaza.gsf.device;

import android.app.Activity;
import android.view.WindowManager;

import java.util.concurrent.Semaphore;

public class DeviceScreen {
    Activity activity;

    public DeviceScreen(Activity activity_) {
        activity = activity_;
    }

    public void keepScreenOn(boolean keep) {
        // The runnable releases the single permit. When called on the UI thread, runOnUiThread
        // runs the runnable at once, so acquire does not wait forever.
        final Semaphore semaphore = new Semaphore(0);
        activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (keep) {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                semaphore.release();
                }
        });

        try{
            semaphore.acquire();
        } catch (InterruptedException e){
            e.printStackTrace();
        }
    }

}
