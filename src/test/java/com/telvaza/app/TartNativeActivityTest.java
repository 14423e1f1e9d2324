/*
 * Exercises TartNativeActivity under Robolectric after AndroidHost.launch: engine and Crashlytics
 * start-up, the notification permission prompt, the pre-draw gate, the vsync frame loop with pause
 * and resume, memory class, restart scheduling and display cutout insets. Frame counts come from
 * the "tart.vsyncCallback" system property, which vsyncsOver samples before and after advancing
 * the main looper clock in 16 ms steps.
 */
package com.telvaza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import host.AndroidHost;

import java.time.Duration;

import org.fmod.FMOD;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class TartNativeActivityTest {
    private ActivityController<TartNativeActivity> controller;

    @Before
    public void launch() throws Exception {
        // Frame callbacks fire 16 ms after being posted, matching the 16 ms steps in vsyncsOver,
        // so each step can deliver about one frame.
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        controller = AndroidHost.launch();
    }

    private static long vsyncs() {
        // A missing property reads as "0", so the counter starts at zero instead of failing to
        // parse.
        return Long.parseLong(System.getProperty("tart.vsyncCallback", "0"));
    }

    private static long vsyncsOver(int frames) {
        long before = vsyncs();
        for (int i = 0; i < frames; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // Taking the difference keeps frames counted before this call out of the result, since the
        // property is process-wide.
        return vsyncs() - before;
    }

    @Test
    public void launchStartsEngineAndAsksForNotifications() {
        TartNativeActivity activity = controller.get();
        assertTrue(FMOD.checkInit());
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        // Launching alone must have produced a POST_NOTIFICATIONS request on this activity.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        View content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < 5; i++) {
            // dispatchOnPreDraw returns true when a listener cancels the draw, so the first five
            // draws are held back and the sixth goes through.
            assertTrue(content.getViewTreeObserver().dispatchOnPreDraw());
        }
        assertFalse(content.getViewTreeObserver().dispatchOnPreDraw());

        controller.pause().stop().destroy();
        // Tearing the activity down through destroy is expected to release FMOD again.
        assertFalse(FMOD.checkInit());
    }

    @Test
    public void permissionIsAskedOnlyUntilALauncherStartIsRecorded() {
        // A second launch in the same test, after setup already launched once, must not ask for
        // the permission again.
        TartNativeActivity second = Robolectric.buildActivity(TartNativeActivity.class, AndroidHost.launchIntent()).setup().get();
        assertNull(shadowOf(second).getLastRequestedPermission());
    }

    @Test
    public void vsyncRunsFramesUntilStopped() {
        TartNativeActivity activity = controller.get();
        activity.startVsync();
        // Five 16 ms steps must run more than one frame; the test does not require exactly five.
        assertTrue(vsyncsOver(5) > 1);
        activity.stopVsync();
        // After stopVsync no callback may run at all, so the count over five steps is exactly
        // zero.
        assertEquals(0, vsyncsOver(5));
    }

    @Test
    public void pauseHoldsVsyncAndResumeRestartsIt() {
        controller.get().startVsync();
        controller.pause();
        // Pausing alone stops frames even though stopVsync was never called.
        assertEquals(0, vsyncsOver(5));
        controller.resume();
        assertTrue(vsyncsOver(5) > 1);
        // Stopping at the end keeps the restarted loop from running past this test.
        controller.get().stopVsync();
    }

    @Test
    public void memoryClassComesFromActivityManager() {
        TartNativeActivity activity = controller.get();
        // The shadow reports 192, so getMemoryClass must read it from ActivityManager; the large
        // class is only checked to be positive.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(192);
        assertEquals(192, activity.getMemoryClass());
        assertTrue(activity.getLargeMemoryClass() > 0);
    }

    @Test
    public void restartSchedulesLaunchOneSecondLater() {
        TartNativeActivity activity = controller.get();
        long now = System.currentTimeMillis();
        activity.restartApp();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The alarm must fire about one second after the call, with 500 ms of slack: for now =
        // 10,000 any trigger from 10,500 to 11,500 passes.
        assertEquals(now + 1000, alarm.getTriggerAtMs(), 500);
        // The pending intent relaunches TartNativeActivity itself.
        assertEquals(TartNativeActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void cutoutInsetsAreReportedOnceDispatched() {
        TartNativeActivity activity = controller.get();
        // Before any insets are dispatched the cutout reads 0.
        assertEquals(0, activity.getDisplayCutoutTop());
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(1, 2, 3, 4)).build();
        ViewCompat.dispatchApplyWindowInsets(activity.getWindow().getDecorView(), insets);
        assertEquals(1, activity.getDisplayCutoutLeft());
        assertEquals(2, activity.getDisplayCutoutTop());
        assertEquals(3, activity.getDisplayCutoutRight());
        assertEquals(4, activity.getDisplayCutoutBottom());
    }
}
