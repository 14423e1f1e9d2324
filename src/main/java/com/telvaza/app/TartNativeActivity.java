/*
 * Hosts the native game loop in a NativeActivity and gives native code Java-side services it can
 * call. On creation it hides the system bars and starts the audio library. On API 35 and later it
 * also records display cutout insets and withholds the first draw passes. Lifecycle callbacks
 * pause and resume a Choreographer-driven vsync callback, and onResume reads Apple sign-in results
 * from a VIEW intent's query parameters. Text entry is a polled handshake: startTextInput marks a
 * request active, onActivityResult for request code 256 stores the UTF-16 bytes and clears the
 * flag, and the getters read them back.
 */
package com.telvaza.app;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.core.app.AppLaunchChecker;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.telvaza.app.analytics.eventTracerAdjust;
import com.telvaza.app.notification.PermissionDialog;
import com.telvaza.app.sns.AppleLoginActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;

import org.fmod.FMOD;

public class TartNativeActivity extends NativeActivity  {
    static {
        // Runs once at class initialization, before any instance exists, so the native
        // vsyncCallback declared below can be bound from these libraries.
        System.loadLibrary("fmod");
        System.loadLibrary("fmodstudio");
        System.loadLibrary("tart");
    }

    // Text input query states.
    private class TextInputState {
        /**
         * True from startTextInput until onActivityResult handles request code 256, whatever the
         * result code.
         */
        private boolean active;
        /**
         * UTF-16 bytes of the last accepted input, or null while none is stored;
         * getTextInputResultLength turns null into -1.
         */
        private byte[] data;

        TextInputState() {
            super();

            active=false;
            data=null;
        }
    };

    public TartNativeActivity() {
        // Each constructed activity replaces the static vSyncManager, so the most recently
        // constructed one is shared by start, stop and the lifecycle hooks.
        vSyncManager = new VSyncManager();
    }

    public void InitMetaps() {}

    public void StartMetaps() {}

    public void StopMetaps() {}


    /**
     * Returns 0 on API 30 (R) and later because the WindowInsetsController is used there instead.
     * Below that it combines the legacy flags that hide both bars, lay content out behind them and
     * re-hide them after a swipe.
     */
    private int immersiveUiFlags() {
        // SDKバージョンごとにフラグ値を変更
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            flags = 0;
        } else {
            flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        return flags;
    }
    /**
     * The four cutout fields hold pixels from the last insets pass; they stay 0 below API 35
     * because applyCutoutInsets is only installed there.
     */
    private int displayCutoutTop = 0;
    private int displayCutoutLeft = 0;
    private int displayCutoutBottom = 0;
    private int displayCutoutRight = 0;

    private WindowInsetsCompat applyCutoutInsets(View v, WindowInsetsCompat insets) {
        // Remember the display cutout insets.
        Insets cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        displayCutoutTop = cutoutInsets.top;
        displayCutoutBottom = cutoutInsets.bottom;
        displayCutoutLeft = cutoutInsets.left;
        displayCutoutRight = cutoutInsets.right;

        // Delegating to the default handling keeps the decor view's own inset processing, which
        // setting a listener would otherwise replace.
        return ViewCompat.onApplyWindowInsets(v, insets);
    }

    public int getDisplayCutoutLeft() {
        return displayCutoutLeft;
    }

    public int getDisplayCutoutTop() {
        return displayCutoutTop;
    }

    public int getDisplayCutoutRight() {
        return displayCutoutRight;
    }

    public int getDisplayCutoutBottom() {
        return displayCutoutBottom;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // getInsetsController may return null, so the bars are hidden only when a controller
            // exists; onWindowFocusChanged repeats the same two calls.
            if (getWindow().getInsetsController() != null) {
                getWindow().getInsetsController().hide(WindowInsets.Type.navigationBars() | WindowInsets.Type.statusBars());
                // With this behavior a swipe shows the bars temporarily, and they hide again on
                // their own.
                getWindow().getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(immersiveUiFlags());
        }
        eventTracerAdjust.RegisterActivity(this);
        FMOD.init(this);

        if (Build.VERSION.SDK_INT >= 35) {
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> applyCutoutInsets(v, insets));
        }

        if (Build.VERSION.SDK_INT >= 35) {
            // Hold back the first few frames
            final View content = findViewById(android.R.id.content);
            // Returning false from onPreDraw cancels that draw pass. frameCount goes from 0 to 4
            // across the first five calls, each cancelled; the sixth call sees 5, unregisters the
            // listener and lets drawing proceed, so exactly five passes are skipped.
            content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                int frameCount = 0;
                final int frameLimit = 5;
                @Override
                public boolean onPreDraw() {
                    if (frameCount >= frameLimit) {
                        content.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                    frameCount++;
                    return false;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FMOD.close();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the onCreate bar hiding each time focus returns; losing focus changes nothing.
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (getWindow().getInsetsController() != null){
                    getWindow().getInsetsController().hide(WindowInsets.Type.navigationBars() | WindowInsets.Type.statusBars());
                    getWindow().getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                this.getWindow().getDecorView().setSystemUiVisibility(immersiveUiFlags());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Crashlytics の収集を有効にする．
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // プッシュ通知表示の権限（POST_NOTIFICATIONS）を求めるダイアログのリクエストを登録する．
        PermissionDialog.registerTargetActivity(this);
        // hasStartedFromLauncher reports whether a launcher start was ever recorded. Checking it
        // before onActivityCreate records this start means the dialog is requested on every start
        // until a launcher start is stored, including that first launcher start itself.
        if (!AppLaunchChecker.hasStartedFromLauncher(this)) {
            PermissionDialog.requestPostNotifications();
        }
        AppLaunchChecker.onActivityCreate(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Without replacing the stored intent, onResume would keep reading the intent that created
        // the activity instead of a sign-in redirect delivered here.
        super.onNewIntent(intent);

        //インテント情報をアップデート
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaches the frame callback but keeps the running flag, so onResume knows whether to
        // reattach it.
        vSyncManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Apple
        Intent intent = getIntent();
        String action = intent.getAction();
        // Only VIEW intents are examined, and the same stored intent is re-read on every resume
        // until onNewIntent replaces it.
        if(Intent.ACTION_VIEW.equals(action)){
            Uri uri = intent.getData();
            String state = uri.getQueryParameter("state");
            // A matching state copies the token and code parameters, each null if absent from the
            // URI; a null state fails the comparison and takes the clearing branch.
            if (AppleLoginActivity.signinState.equals(state)) {
                AppleLoginActivity.idToken = uri.getQueryParameter("token");
                AppleLoginActivity.authCode = uri.getQueryParameter("code");
            } else {
                // stateが違う場合は正しい認証ではないと判断し、成功失敗とはみなさない
                AppleLoginActivity.idToken = "";
                AppleLoginActivity.authCode = "";
            }
        }
        vSyncManager.onResume();
    }
    TextInputState textInput = new TextInputState();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 256 is handled; results for other codes are ignored.
        switch (requestCode) {
            case 256: {
                if (resultCode == RESULT_OK) {
                    final String input = data.getStringExtra("INPUT");
                    // If the result is not RESULT_OK or INPUT is missing, data keeps what
                    // startTextInput left, normally null, so the length getter reports -1.
                    if (input != null) {
                        try {
                            // Java's UTF-16 charset writes a two-byte byte-order mark, then
                            // big-endian code units, so "ab" becomes 6 bytes and
                            // getTextInputResultLength returns 3, the mark included.
                            textInput.data = input.getBytes("UTF-16");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            textInput.data = null;
                        }
                    }

                }
                textInput.active = false;
            }
            break;
        }
    }
    /**
     * Starts a request by setting active and discarding any earlier result; it launches nothing
     * itself.
     */
    public void startTextInput() {
        textInput.active = true;
        textInput.data = null;
    }
    /**
     * Returns the count of 16-bit units, which is the byte count divided by 2 with the byte-order
     * mark included, or -1 when no result is stored.
     */
    public int getTextInputResultLength() {
        byte[] data = textInput.data;
        if (data == null) {
            return -1;
        }
        return data.length / 2;
    }
    public boolean isTextInputActive() {
        return textInput.active;
    }
    /**
     * Index i counts bytes, not the units from getTextInputResultLength, so valid indexes run up
     * to twice that length minus 1, and an index past the end yields 0. The byte is sign-extended,
     * so 0xE3 comes back as -29; mask with 0xFF to get 227.
     */
    public int getTextInputResult(int i) {
        if (getTextInputResultLength() < 0) {
            return 0;
        }
        if (i >= textInput.data.length)
            return 0;
        return textInput.data[i];
    }
    /**
     * Returns the per-app heap limit in megabytes; getLargeMemoryClass gives the larger limit that
     * applies when the app requests a large heap.
     */
    public int getMemoryClass() {
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getMemoryClass();
    }
    public int getLargeMemoryClass() {
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getLargeMemoryClass();
    }
    static private VSyncManager vSyncManager;

    public void stopVsync() {
        vSyncManager.stop();
    }

    public void startVsync() {
        vSyncManager.start();
    }

    /**
     * Implemented in the loaded native libraries; VSyncManager.doFrame calls it once per frame on
     * the Choreographer's thread.
     */
    static native void vsyncCallback();

    /**
     * Drives vsyncCallback from Choreographer frames. running records whether start or stop was
     * called last, so onPause and onResume can detach and reattach without changing that choice.
     */
    public class VSyncManager implements Choreographer.FrameCallback {
        private Choreographer choreographer;
        private Boolean running;

        public VSyncManager() {
            super();
            // getInstance returns the calling thread's Choreographer, which needs a Looper;
            // activity constructors run on the main thread.
            choreographer = Choreographer.getInstance();
            running = false;
        }

        public void start() {
            // Each start posts another callback, and each posting re-posts itself in doFrame, so
            // start is meant to be called once per stop.
            choreographer.postFrameCallback(this);
            this.running = true;
        }

        public void stop() {
            choreographer.removeFrameCallback(this);
            this.running = false;
        }

        public void onPause() {
            if (running) {
                choreographer.removeFrameCallback(this);
            }
        }

        public void onResume() {
            if (running) {
                choreographer.postFrameCallback(this);
            }
        }

        @Override
        public void doFrame(long frameTimeNanos) {
            // A Choreographer callback fires once per posting, so re-posting before the native
            // call keeps one callback on every frame.
            choreographer.postFrameCallback(this);
            vsyncCallback();
        }
    }

    public void restartApp() {
        // Schedules a relaunch of this activity about one second later by wall-clock time; it
        // neither finishes the activity nor ends the process. FLAG_CANCEL_CURRENT drops any
        // earlier pending intent with the same request code, and API 31 (S) and later require the
        // mutability flag to be stated.
        PendingIntent pi = PendingIntent.getActivity(
                this,
                214365, // anything
                new Intent(this, TartNativeActivity.class),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        (PendingIntent.FLAG_IMMUTABLE) | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pi);
    }
}
