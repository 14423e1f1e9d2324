/*
 * Builds and posts notifications from a Bundle carrying title, message, channel_id and notify_id,
 * and falls back to static defaults that callers set through the setters. show first builds a base
 * builder with buildNotification and wraps it in a BigTextStyle. It then posts a second builder
 * that uses that style and opens TartNativeActivity when tapped. createChannel registers the
 * channel that notifications post to on API 26 and later.
 */
package com.telvaza.app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.telvaza.app.TartNativeActivity;

import java.util.Date;

import jp.bralerex.pokemoncafemix.R;

public class NotificationBuilder {

	static private String defaultTitleMessage = "";
	static private String defaultReceivedMessage = "";
	static private String	defaultGroupKey = "main";
	static private String channelId = "";
	/**
	 * Channel used when the Bundle has no channel_id, so that channel must exist for such
	 * notifications to appear on API 26 and later.
	 */
	static public String emptyChannelId = "notice";		//値が無い場合の境界値保持チャンネル.

	/**
	 * The tap intent targets the app's launcher activity, found through the package's launch
	 * intent. SINGLE_TOP reuses that activity if it is already on top. The extra is added only
	 * when both the name and the value are non-empty.
	 */
	private static NotificationCompat.Builder buildNotification(Context context, int notifyId
			, String title, String message, String channelID
			, String app_param, String param) {
		String packageName = context.getPackageName();
		Intent getIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		Intent notificationIntent = new Intent();
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.setClassName(packageName, getIntent.getComponent().getClassName());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		if(!app_param.isEmpty() && !param.isEmpty()){
			notificationIntent.putExtra(app_param, param);
		}

		PendingIntent contentIntent;
		// The request code is notifyId, so notifications with the same id share one PendingIntent,
		// and FLAG_UPDATE_CURRENT refreshes its extras.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			contentIntent = PendingIntent.getActivity(context, notifyId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			contentIntent = PendingIntent.getActivity(context, notifyId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		NotificationCompat.Builder builder;

		//アイコン取得
		int iconId = context.getResources().getIdentifier("icon", "drawable", packageName);
		int smallIconId = context.getResources().getIdentifier("notification", "drawable", packageName);
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconId);

		builder = new NotificationCompat.Builder(context, channelID)
			.setSmallIcon(smallIconId)
			.setLargeIcon(bitmap)
			.setContentTitle(title)
			.setContentText(message)
			.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
			.setAutoCancel(true).setGroup(defaultGroupKey)
			.setContentIntent(contentIntent);

		if ( title != null && title.isEmpty() == false )
			builder.setContentTitle(title);

		return builder;
	}

	/**
	 * Returns epoch seconds cast to int; for example, 1,700,000,000,000 ms becomes 1,700,000,000.
	 * Two calls in the same second give the same id, so the later notification replaces the
	 * earlier one.
	 */
	private static int generateNotifyId() {
		return (int)(new Date().getTime() / 1000L);

	}
	/**
	 * Does nothing below API 26. The description is set only when it is non-empty.
	 */
	public static void createChannel(Context context, String channelId
			, String channelName
			, String in_channelDescription) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}

		NotificationBuilder.channelId = channelId;
		NotificationChannel channel = null;
		channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
		if (in_channelDescription.isEmpty() == false)
		{
			channel.setDescription(in_channelDescription);
		}
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(channel);
	}

	public static void setDefaultGroupKey(String in_defaultGroupKey)
	{
		defaultGroupKey = in_defaultGroupKey;
	}
	
	public static void setDefaultReceivedMessage(String in_defaultReceivedMessage)
	{
		defaultReceivedMessage = in_defaultReceivedMessage;
	}

	public static void setDefaultTitleMessage(String in_defaultTitleMessage)
	{
		defaultTitleMessage = in_defaultTitleMessage;
	}

	/**
	 * Returns true only after notify succeeds; any exception is logged and gives false.
	 */
	public static boolean show(Context context, Bundle mbundle, String methodName, String extra) {
		String title, message, channel_id;
		boolean shown = false;

		int notify_id;

		channel_id = mbundle.getString("channel_id", emptyChannelId);

		title = mbundle.getString("title", defaultTitleMessage);
		//特殊文字[br]を「\n」に変換
		title = title.replace("[br]", "\n");
		// The message falls back first to the "default" key and then to defaultReceivedMessage.
		message = mbundle.getString("message", mbundle.getString("default", defaultReceivedMessage));
		message = message.replace("[br]", "\n");

		// A missing or zero notify_id gets a time-based id.
		notify_id = mbundle.getInt("notify_id", 0);
		if (notify_id == 0)
			notify_id = generateNotifyId();
		// The builder from buildNotification becomes the style's base, and setStyle on the builder
		// below binds the style to the notification that is posted.
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(buildNotification(context, notify_id
				, title, message, channel_id, methodName, extra));

		bigTextStyle.setBigContentTitle(title);
		bigTextStyle.bigText(message);

		try {
			Intent notifyIntent = new Intent(context, TartNativeActivity.class);
			notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);

			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if(!methodName.isEmpty() && !extra.isEmpty()){
				notifyIntent.putExtra(methodName, extra);
			}

			int flags;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
			} else {
				flags = PendingIntent.FLAG_CANCEL_CURRENT;
			}
			// FLAG_CANCEL_CURRENT with request code notify_id drops any earlier PendingIntent for
			// the same id, so a tap always carries this notification's extra.
			final PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, notify_id, notifyIntent, flags);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel_id)
					.setSmallIcon(R.mipmap.notification)
					.setContentText(message)
					.setStyle(bigTextStyle)
					.setContentIntent(notifyPendingIntent)
					.setAutoCancel(true).setGroup(defaultGroupKey)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			if (title != null && title.isEmpty() == false)
				builder.setContentTitle(title);

			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
			if (title != null && title.isEmpty() == false)
				builder.setContentTitle(title);
			// Posting with an id already shown replaces that notification rather than adding
			// another.
			notificationManager.notify(notify_id, builder.build());
			shown = true;
		} catch(SecurityException e){
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}

		return shown;
	}
}
