/*
 * Drives Analytics and eventTracerAdjust and checks their effect through log lines captured by
 * ShadowLog, which logs() filters by tag and substring. Setup makes the "FA" and "Adjust" tags
 * verbose before launch. The tests cover custom and login events reaching measurement with their
 * parameters, the Crashlytics collection flag reverting on the next start, and Adjust initialising
 * once while pairing Start with Stop.
 */
package com.telvaza.app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.google.android.gms.measurement.AppMeasurementService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telvaza.app.TartNativeActivity;

import host.AndroidHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private ActivityController<TartNativeActivity> controller;

    @Before
    public void launch() throws Exception {
        // Set before launch so verbose lines under these tags are loggable from start-up on.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        ShadowLog.setLoggable("Adjust", Log.VERBOSE);
        controller = AndroidHost.launch();
    }

    private static List<String> logs(String tag, String part) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Plain substring match; messages keep their logged order and the result is empty when
            // nothing matches.
            if (item.msg.contains(part)) found.add(item.msg);
        }
        return found;
    }

    @Test
    public void loggedEventsLeaveWithNameAndParameters() throws Exception {
        AndroidHost.serve(AppMeasurementService.class, "com.google.android.gms.measurement.START");
        Analytics.setup(controller.get());
        Analytics.setAnalyticsCollectionEnabled(true);
        // The payload is not JSON, so the test expects no "broken" event to be logged at all.
        Analytics.logEventCustom("broken", "not json");
        // Values tagged <INT> and <DEC> must arrive as the numbers 42 and 1.5; the untagged
        // "forest" arrives as is.
        Analytics.logEventCustom("stage_clear", "{\"stage\":\"<INT>42\",\"rate\":\"<DEC>1.5\",\"name\":\"forest\"}");
        Analytics.logEventLogin("apple");
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper each time;
        // the wait ends on login, the last event logged.
        for (int i = 0; i < 100 && logs("FA", "name=login").isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String stage = logs("FA", "origin=app,name=stage_clear").get(0);
        assertTrue(stage, stage.contains("stage=42") && stage.contains("rate=1.5") && stage.contains("name=forest"));
        assertTrue(logs("FA", "name=login").get(0).contains("method=apple"));
        assertTrue(logs("FA", "name=broken").isEmpty());
    }

    @Test
    public void crashlyticsCollectionFollowsSettingUntilNextStart() {
        Analytics.setCrashlyticsCollectionEnabled(false);
        // Turning collection off takes effect at once.
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        controller.stop().start();
        // A stop and start of the activity sets collection back on, so the setting lasts only
        // until the next start.
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
    }

    @Test
    public void adjustInitialisesOnceAndPairsStartWithStop() {
        eventTracerAdjust.Start();
        // Start before Initialize has no effect.
        assertFalse(eventTracerAdjust.IsStarted());
        eventTracerAdjust.SetProductionMode(false);
        eventTracerAdjust.SetCoppa(true);
        eventTracerAdjust.Initialize();
        // The second Initialize must be ignored, which the single config report below confirms.
        eventTracerAdjust.Initialize();
        assertTrue(eventTracerAdjust.IsInitialized());
        // The first commit's app token is a placeholder, which Adjust reports once per config.
        assertEquals(1, logs("Adjust", "App Token").size());

        eventTracerAdjust.Start();
        eventTracerAdjust.Start();
        eventTracerAdjust.EventLogin();
        eventTracerAdjust.Stop();
        eventTracerAdjust.Stop();
        // The doubled Start and Stop calls must each collapse into one onResume and one onPause.
        assertEquals(1, logs("Adjust", "onResume").size());
        assertEquals(1, logs("Adjust", "trackEvent").size());
        assertEquals(1, logs("Adjust", "onPause").size());
    }
}
