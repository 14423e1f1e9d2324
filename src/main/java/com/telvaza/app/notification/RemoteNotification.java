/*
 * Tracks whether Firebase Cloud Messaging push delivery is switched on, and holds the JSON
 * payloads that arrive with remote notifications. startRemote checks Google Play services and
 * enables FCM auto-init. It stores an active flag in private SharedPreferences only once
 * RemoteFirebaseMessagingService returns a token; endRemote disables auto-init and clears that
 * flag. setup reads the launching Intent's "Remote" extra as boot data, while setAppForeground and
 * setRemoteAwakeData manage the awake payload during the run. All of this state lives in static
 * volatile fields shared by every caller.
 */
package com.telvaza.app.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotification {
	static public final String EXTRAKEY = "Remote";
	/**
	 * Replaced only when setup parses a non-empty extra; an empty or malformed extra leaves the
	 * earlier object in place.
	 */
	static private volatile JSONObject bootData = new JSONObject();
	/**
	 * Emptied by setup and by setAppForeground(false), and replaced by setRemoteAwakeData.
	 */
	static private volatile JSONObject awakeData = new JSONObject();
	static private volatile boolean appForeground = false;

	/**
	 * apply() writes asynchronously, and isActiveRemote reads the same file and key.
	 */
	private static void setRemoteActive(Context context, boolean remote) {
		SharedPreferences prefs = context.getSharedPreferences("RemoteActiveData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isRemoteActive", remote);
		editor.apply();
	}

	public static boolean isActiveRemote(Context context) {
		SharedPreferences pref = context.getSharedPreferences("RemoteActiveData", Context.MODE_PRIVATE);
		// Returns false if the flag was never written.
		return pref.getBoolean("isRemoteActive", false);
	}
	public static boolean isActiveRemote(Activity activity) {
		// The cast selects the Context overload; without it the call would resolve to this method
		// and recurse forever.
		return isActiveRemote((Context)activity);
	}

	public static boolean isRegisteredRemote() {
		return true;
	}

	private static boolean isPlayServicesAvailable(Activity activity) {
		try {
			GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
			int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
			// Any result other than SUCCESS counts as unavailable, and so does any exception
			// thrown by the check.
			if (resultCode != ConnectionResult.SUCCESS) {
				apiAvailability.isUserResolvableError(resultCode);
				String msg = "resultCode=" + String.valueOf(resultCode);
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public static boolean startRemote(Activity activity, String notificationHubName) {
		if (!isPlayServicesAvailable(activity))
			return false;
		FirebaseMessaging.getInstance().setAutoInitEnabled(true);
		String fcmToken = RemoteFirebaseMessagingService.getToken(activity);
		// With no token yet, a recovery request is made and false is returned, so the flag stays
		// unset until a later call finds a token. Auto-init has already been enabled at this
		// point.
		if (fcmToken == null) {
			RemoteFirebaseMessagingService.recoverTokenRequest(activity);
			return false;
		}
		String str = "fcmToken=" + fcmToken;

		setRemoteActive(activity, true);
		return true;
	}

	public static void endRemote(Activity activity) {
		FirebaseMessaging.getInstance().setAutoInitEnabled(false);
		setRemoteActive(activity, false);

	}

	public static void subscribeToTopicCountry(String topicCountryCode) {
		// Subscription finishes asynchronously, so this method returns before the outcome is
		// known.
		FirebaseMessaging.getInstance().subscribeToTopic(topicCountryCode)
			.addOnCompleteListener(new OnCompleteListener<Void>() {
				@Override
				public void onComplete(Task<Void> task) {
					if (task == null)
						return;
					String msg = task.isSuccessful() ? "ok" : "ng";
				}
			});
	}
	public static void unsubscribeFromTopicCountry(String topicCountryCode) {
		// Works like subscribeToTopicCountry but removes the topic.
		FirebaseMessaging.getInstance().unsubscribeFromTopic(topicCountryCode)
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						if (task == null)
							return;
						String msg = task.isSuccessful() ? "ok" : "ng";
					}
				});
	}

	public static void subscribeToTopicLanguage(String topicLanguageCode) {
		FirebaseMessaging.getInstance().subscribeToTopic(topicLanguageCode)
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						if (task == null)
							return;
						String msg = task.isSuccessful() ? "ok" : "ng";
					}
				});
	}
	public static void unsubscribeFromTopicLanguage(String topicLanguageCode) {
		FirebaseMessaging.getInstance().unsubscribeFromTopic(topicLanguageCode)
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						if (task == null)
							return;
						String msg = task.isSuccessful() ? "ok" : "ng";
					}
				});
	}

	public static boolean publish(String targetArn, String msg) {
		String str = "publish:targetArn=" + targetArn + ":msg=" + msg;
		return true;
	}

	public static void setup(Activity activity) {
		// The awake payload is cleared before anything else, so data from an earlier run is never
		// read after a fresh launch.
		awakeData = new JSONObject();
		Intent intent = activity.getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// A missing extra and an empty string both default to "" and skip parsing.
			String remoteData = extras.getString(EXTRAKEY, "");
			if (!remoteData.isEmpty()) {
				try {
					JSONObject localBootData = new JSONObject(remoteData);
					bootData = localBootData;
					String str = "bootData:" + remoteData;
				} catch (JSONException e) {
				}
			}
		}
		appForeground = true;
	}

	public static void setAppForeground(boolean on) {
		appForeground = on;
		// Leaving the foreground drops the awake payload, so a stale one is not read on return.
		if (on == false) {
			awakeData = new JSONObject();
		}
	}
	public static boolean isAppForeground() {
		return appForeground;
	}
	public static void setRemoteAwakeData(String data) {
		// data must be non-null, since isEmpty is called on it directly; an empty string keeps the
		// current payload.
		if (data.isEmpty())
			return;
		String str = "setRemoteAwakeData:" + data;
		try {
			awakeData = new JSONObject(data);
		} catch (JSONException e) {
		}
	}
	/**
	 * getString throws JSONException for a missing key, which is caught, so "" comes back. For
	 * example, with awake data {"id":"7"}, key "id" gives "7" and key "x" gives "".
	 */
	public static String getRemoteAwakeData(String key) {
		String val = "";
		try {
			val = awakeData.getString(key);
		} catch (JSONException e) {
		}
		return val;
	}
	public static String getRemoteBootData(String key) {
		String val = "";
		try {
			val = bootData.getString(key);
		} catch (JSONException e) {
		}
		return val;
	}
	public static String getRemoteArn() {
		return "";
	}
}
