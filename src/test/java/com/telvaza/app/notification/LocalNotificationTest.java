/*
 * Tests LocalNotification scheduling, saving and delivery, plus NotificationBuilder channels and
 * defaults and PermissionDialog, against Robolectric's alarm and notification shadows. timer()
 * builds the JSON for a countdown alarm (type 0, seconds in "remain"), and the date test builds
 * type 1 specs with explicit date fields. Tests that check the "AlarmData" preferences pass true
 * as setAlarm's last argument. fire() sends an alarm's pending intent and idles the main looper so
 * the receiver posts its notification.
 */
package com.telvaza.app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.telvaza.app.TartNativeActivity;

import host.AndroidHost;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private TartNativeActivity activity;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void launch() throws Exception {
        activity = AndroidHost.<TartNativeActivity>launch().get();
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    private static String timer(int id, int repeat, int remain, String title) {
        // The "[br]" in the message is expected to become a newline in the posted text.
        return "{\"type\":0,\"repeat\":" + repeat + ",\"id\":" + id + ",\"title\":\"" + title
                + "\",\"message\":\"line1[br]line2\",\"remain\":" + remain + "}";
    }

    private void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmIsScheduledSavedAndCancelled() {
        long now = System.currentTimeMillis();
        LocalNotification.setAlarm(activity, timer(7, LocalNotification.REPEAT_NO, 3600, "Title"), true);
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // remain is in seconds: 3600 becomes now + 3,600,000 ms, with 2000 ms of slack.
        assertEquals(now + 3600_000, alarm.triggerAtTime, 2000);
        SharedPreferences saved = activity.getSharedPreferences("AlarmData", Context.MODE_PRIVATE);
        // The id list is stored as a string holding each id quoted, here "7".
        assertTrue(saved.getString("ids", "").contains("\"7\""));

        LocalNotification.cancelAllNotification(activity);
        assertTrue(alarms().isEmpty());
        // Cancelling leaves the id list and the per-id entry as empty strings rather than removing
        // the keys.
        assertEquals("", saved.getString("ids", null));
        assertEquals("", saved.getString("7", null));
    }

    @Test
    public void dateIsTokyoTimeAndEachRepeatHasItsInterval() {
        // The index is both the repeat value and the id: none, one day, one week and one hour in
        // milliseconds.
        long[] intervals = {0, 86_400_000L, 604_800_000L, 3_600_000L};
        for (int repeat = 0; repeat < 4; repeat++) {
            LocalNotification.setAlarm(activity, "{\"type\":1,\"repeat\":" + repeat + ",\"id\":" + repeat
                    + ",\"title\":\"t\",\"message\":\"m\",\"YY\":2030,\"MM\":1,\"DD\":2,\"hh\":9,\"mm\":30,\"ss\":0}", false);
        }
        // The date fields are read as Asia/Tokyo time; 999 ms of slack covers sub-second
        // differences.
        long tokyo = ZonedDateTime.of(2030, 1, 2, 9, 30, 0, 0, ZoneId.of("Asia/Tokyo")).toInstant().toEpochMilli();
        assertEquals(4, alarms().size());
        for (ScheduledAlarm alarm : alarms()) {
            assertEquals(tokyo, alarm.triggerAtTime, 999);
            // Each pending intent carries its id as the intent type, used here to pick the
            // expected interval.
            int id = Integer.parseInt(shadowOf(alarm.operation).getSavedIntent().getType());
            assertEquals(intervals[id], alarm.interval);
        }
    }

    @Test
    public void missingKeySchedulesNothing() {
        // The spec has no "message" key, so nothing is scheduled or saved.
        LocalNotification.setAlarm(activity, "{\"type\":0,\"repeat\":0,\"id\":1,\"title\":\"t\",\"remain\":5}", true);
        assertTrue(alarms().isEmpty());
        assertEquals("", LocalNotification.getSaveAlarmData(activity).getString("ids", ""));
    }

    @Test
    public void firedAlarmPostsNotificationThroughReceiver() throws Exception {
        LocalNotification.setAlarm(activity, timer(3, LocalNotification.REPEAT_NO, 60, "Hello"), false);
        fire(alarms().get(0));

        Notification posted = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("line1\nline2", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Notifications posted by the receiver use the "notice" channel, and tapping one opens
        // TartNativeActivity.
        assertEquals("notice", posted.getChannelId());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(TartNativeActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void bootSetsAgainFutureAndRepeatingAlarms() throws Exception {
        // An empty title, a daily repeat and a first trigger ten minutes ahead.
        LocalNotification.setAlarm(activity, timer(1, LocalNotification.REPEAT_DAY, 600, ""), true);
        // A one-shot alarm already ten minutes past, which boot must not bring back.
        LocalNotification.setAlarm(activity, timer(2, LocalNotification.REPEAT_NO, -600, "past"), true);
        // An hourly alarm whose first trigger was ten minutes ago.
        LocalNotification.setAlarm(activity, timer(3, LocalNotification.REPEAT_HOUR, -600, "hourly"), true);
        JSONObject saved = new JSONObject(LocalNotification.getSaveAlarmData(activity).getString("1", ""));
        // The empty title is left out of the saved data.
        assertFalse(saved.has("title"));
        for (ScheduledAlarm alarm : alarms()) {
            // Cancels through AlarmManager directly, so alarms are gone while the saved data
            // stays, as after a reboot.
            alarmManager.cancel(alarm.operation);
        }

        long now = System.currentTimeMillis();
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Only ids 1 and 3 come back; the past one-shot id 2 is dropped.
        assertEquals(2, alarms().size());
        for (ScheduledAlarm restored : alarms()) {
            Intent intent = shadowOf(restored.operation).getSavedIntent();
            if (intent.getType().equals("1")) {
                assertEquals(86_400_000L, restored.interval);
                // Nothing was saved for the title, so the restored intent has none.
                assertNull(intent.getStringExtra("title"));
            } else {
                assertEquals("3", intent.getType());
                // The hourly alarm started 600 s ago, so its next trigger is 3600 - 600 = 3000 s
                // ahead, now + 3,000,000 ms.
                assertEquals(now + 3_000_000, restored.triggerAtTime, 2000);
            }
        }
    }

    @Test
    public void channelAndDefaultsApplyWhenBundleLacksThem() {
        NotificationBuilder.createChannel(activity, "news", "News", "Daily news");
        assertEquals("Daily news", notificationManager.getNotificationChannel("news").getDescription());

        NotificationBuilder.setDefaultTitleMessage("Default title");
        NotificationBuilder.setDefaultReceivedMessage("Default text");
        NotificationBuilder.setDefaultGroupKey("group");
        Bundle bundle = new Bundle();
        bundle.putString("channel_id", "news");
        // The bundle holds only channel_id, so title and text must come from the defaults set
        // above.
        assertTrue(NotificationBuilder.show(activity, bundle, "", ""));
        Notification posted = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Default title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Default text", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("news", posted.getChannelId());
        // Clears the title and text defaults so later tests do not see them.
        NotificationBuilder.setDefaultTitleMessage("");
        NotificationBuilder.setDefaultReceivedMessage("");
    }

    @Test
    public void notificationPermissionIsAskedOnlyWhenNotGranted() {
        Activity asked = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionDialog.registerTargetActivity(asked);
        PermissionDialog.requestPostNotifications();
        // A fresh activity without the permission gets exactly this request.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(asked).getLastRequestedPermission().requestedPermissions[0]);

        Activity granted = Robolectric.buildActivity(Activity.class).setup().get();
        // The grant is made on the application both activities share, so the check for the second
        // one sees it granted and no request is made.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PermissionDialog.registerTargetActivity(granted);
        PermissionDialog.requestPostNotifications();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }
}
