/*
 * Tests remote notifications: RemoteNotification start, end and topics, token storage and message
 * handling in RemoteFirebaseMessagingService, RemoteRegistrationIntentService logging, and the
 * "Remote" launch extra. receive() sets the active flag and foreground state, then hands one fixed
 * message to a freshly created service; the message mixes display keys (title, message, default)
 * with payload keys (event, empty). ShadowGoogleApiAvailability switches whether Play services
 * appear present.
 */
package com.telvaza.app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.telvaza.app.TartNativeActivity;

import host.AndroidHost;
import host.ShadowGoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationTest {
    private TartNativeActivity activity;

    @Before
    public void launch() throws Exception {
        activity = AndroidHost.<TartNativeActivity>launch().get();
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void receive(boolean active, boolean foreground) {
        // What startRemote stores once Play services gave a token.
        activity.getSharedPreferences("RemoteActiveData", 0).edit().putBoolean("isRemoteActive", active).commit();
        RemoteNotification.setAppForeground(foreground);
        RemoteFirebaseMessagingService service = Robolectric.buildService(RemoteFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "News").addData("message", "Hi[br]there").addData("default", "d")
                .addData("event", "42").addData("empty", "").build());
    }

    @Test
    public void startRemoteNeedsPlayServicesAndTokenAndEndRemoteTurnsOff() {
        ShadowGoogleApiAvailability.setPresent(false);
        RemoteFirebaseMessagingService service = Robolectric.buildService(RemoteFirebaseMessagingService.class).create().get();
        service.onNewToken("token-1");
        // With Play services absent, startRemote fails even though a token exists, and the active
        // flag stays off.
        assertFalse(RemoteNotification.startRemote(activity, "hub"));
        assertFalse(RemoteNotification.isActiveRemote(activity));

        ShadowGoogleApiAvailability.setPresent(true);
        assertTrue(RemoteNotification.startRemote(activity, "hub"));
        assertTrue(RemoteNotification.isActiveRemote(activity));
        // Starting enables Firebase Messaging auto-init; endRemote turns it off again below.
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());

        RemoteNotification.subscribeToTopicCountry("jp");
        RemoteNotification.subscribeToTopicLanguage("ja");
        RemoteNotification.unsubscribeFromTopicCountry("jp");
        // The topic calls only have to run without throwing; no result is checked.
        RemoteNotification.unsubscribeFromTopicLanguage("ja");
        RemoteNotification.endRemote(activity);
        assertFalse(RemoteNotification.isActiveRemote(activity));
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    @Test
    public void backgroundMessageIsShownWithPayloadAndKeptAsAwakeData() throws Exception {
        receive(true, false);
        Notification notification = posted().get(0);
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi\nthere", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        JSONObject payload = new JSONObject(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("Remote"));
        // The payload holds only "event": the display keys are left out and "empty", whose value
        // is empty, is dropped too.
        assertEquals(1, payload.length());
        assertEquals("42", payload.getString("event"));
        // In the background the same event value can also be read as awake data.
        assertEquals("42", RemoteNotification.getRemoteAwakeData("event"));

        RemoteNotification.setAppForeground(false);
        // Setting the app to background again clears the awake data, and a missing key reads as ""
        // rather than null.
        assertEquals("", RemoteNotification.getRemoteAwakeData("event"));
    }

    @Test
    public void olderNotificationKeepsGroupAndOpensAppWithItsOwnPayload() throws Exception {
        // Set before both notifications so each must carry it.
        NotificationBuilder.setDefaultGroupKey("garden");
        receive(true, false);
        // A local notification posted straight through the receiver, so two notifications exist
        // side by side.
        new LocalNotificationReceiver().onReceive(activity, LocalNotification.makeReceiverIntent(activity, 3, "Alarm", "m"));
        assertEquals(2, posted().size());
        Notification remote = null;
        for (Notification notification : posted()) {
            assertEquals("garden", notification.getGroup());
            assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
            if ("News".equals(notification.extras.getString(Notification.EXTRA_TITLE))) remote = notification;
        }
        // Cleared so the next started activity can only come from this tap.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        remote.contentIntent.send();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(TartNativeActivity.class.getName(), opened.getComponent().getClassName());
        // Tapping the older remote notification still opens the app with that notification's own
        // payload.
        assertEquals("42", new JSONObject(opened.getStringExtra("Remote")).getString("event"));
        // Puts the group key back to "main" for later tests.
        NotificationBuilder.setDefaultGroupKey("main");
    }

    @Test
    public void messageIsDroppedInForegroundOrWhenInactive() {
        receive(true, true);
        receive(false, false);
        // A message is dropped both in the foreground and when remote is inactive, so neither call
        // posts anything.
        assertTrue(posted().isEmpty());
    }

    @Test
    public void newTokenIsSavedAndReadByRegistrationService() throws Exception {
        // No token is stored before onNewToken runs.
        assertNull(RemoteFirebaseMessagingService.getToken(activity));
        RemoteFirebaseMessagingService service = Robolectric.buildService(RemoteFirebaseMessagingService.class).create().get();
        service.onNewToken("token-1");
        assertEquals("token-1", RemoteFirebaseMessagingService.getToken(activity));

        Intent withKey = new Intent(activity, RemoteRegistrationIntentService.class).putExtra("ProjectKey", "key");
        Robolectric.buildService(RemoteRegistrationIntentService.class, withKey).create().startCommand(0, 1);
        // The second start has no ProjectKey, which must log the missing-key line.
        Robolectric.buildService(RemoteRegistrationIntentService.class, new Intent()).create().startCommand(0, 2);
        List<String> logged = new ArrayList<>();
        // The service logs after these calls return, so the loop polls up to 100 times at 20 ms
        // until four debug lines appear.
        for (int i = 0; i < 100 && logged.size() < 4; i++) {
            Thread.sleep(20);
            logged.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RemoteRegistrationIntentService")) {
                if (item.type == Log.DEBUG) logged.add(item.msg);
            }
        }
        assertTrue(logged.toString(), logged.contains("fcmToken=token-1"));
        assertTrue(logged.toString(), logged.contains("There is no ProjectKey."));
    }

    @Test
    public void launchExtraBecomesBootDataAndMalformedKeepsIt() {
        TartNativeActivity tapped = Robolectric.buildActivity(TartNativeActivity.class,
                AndroidHost.launchIntent().putExtra("Remote", "{\"event\":\"7\"}")).setup().get();
        RemoteNotification.setup(tapped);
        assertEquals("7", RemoteNotification.getRemoteBootData("event"));
        assertTrue(RemoteNotification.isAppForeground());

        tapped.setIntent(AndroidHost.launchIntent().putExtra("Remote", "{broken"));
        RemoteNotification.setup(tapped);
        // A malformed extra leaves the earlier boot data in place, and an absent key reads as "".
        assertEquals("7", RemoteNotification.getRemoteBootData("event"));
        assertEquals("", RemoteNotification.getRemoteBootData("missing"));
    }
}
