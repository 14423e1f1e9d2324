/*
 * Schedules local notifications as AlarmManager broadcasts to LocalNotificationReceiver. Each
 * alarm is keyed by its notify id, used both as the PendingIntent request code and as the intent
 * type, so scheduling the same id again replaces the earlier alarm. The JSON overload of setAlarm
 * turns a request into a Calendar and calls the Calendar overload. That overload sets a one-shot
 * or repeating alarm and can save it to the "AlarmData" preferences, which the receiver reads to
 * restore alarms after a reboot. cancelAllNotification reads the same saved index to cancel every
 * saved alarm and blank its records.
 */
package com.telvaza.app.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotification {
    public static final int REPEAT_NO = 0;	//リピート無し.
    public static final int REPEAT_DAY = 1;	//一日毎にリピート.
    public static final int REPEAT_WEEK = 2;	//一週間毎にリピート.
    public static final int REPEAT_HOUR = 3;	//一時間毎にリピート.

    public static final int NOTIFY_REMAIN_TIMER = 0;	//現在時刻からの計算で、通知メッセージ設定時間分を設定.
    public static final int NOTIFY_REPEAT_DATETIME = 1;	//日時指定でアラーム設定.

    /**
     * The explicit component name sends the broadcast only to the receiver class inside this app's
     * package.
     */
    private static Intent buildReceiverIntent(Context context) {
        Intent i = new Intent();
        i.setClassName(context.getPackageName(), "com.telvaza.app.notification.LocalNotificationReceiver");
        return i;
    }

    /**
     * If the "ids" index is empty or unparsable, a fresh object is started, so the earlier ids are
     * lost from the index. Saving an existing id overwrites both its index entry and its record. A
     * JSONException while building the record leaves the preferences unchanged.
     */
    private static void saveAlarmData(Context context, int notify_id, int repeat, long datetime, String title, String message) {
        /*
             preference
               key:AlarmData
                 key:ids ... notify_id(key) - notify_id(value)
                 key:[notify_id] ... { notify_id:xx, title:xxx, message:xxx, repeat:x, datetime:xxx }
         */

        String name;
        JSONObject dataObj, svJson;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        String keyIds, valIds;

        prefs = getSaveAlarmData(context);
        keyIds = "ids";
        valIds = prefs.getString(keyIds, "");
        try {
            svJson = new JSONObject(valIds);
        }
        catch (JSONException e) {
            svJson = new JSONObject();
        }
        try {
            name = String.valueOf(notify_id);
            // The index value repeats its key; readers iterate only the keys.
            svJson.put(name, notify_id);
            dataObj = new JSONObject();
            dataObj.put("notify_id", notify_id);
            dataObj.put("repeat", repeat);
            dataObj.put("datetime", datetime);
            if (title != null && !title.isEmpty())
                dataObj.put("title", title);
            dataObj.put("message", message);
        }
        catch (JSONException e) {
            return;
        }
        editor = prefs.edit();
        editor.putString(keyIds, svJson.toString());
        // The record is stored under the id's decimal string, for example id 42 under key "42",
        // beside the "ids" index key.
        editor.putString(name, dataObj.toString());
        editor.apply();
    }

    /**
     * Returns 0 for any key that is not an integer, so such a key is cancelled as request code 0
     * with type "0".
     */
    private static int parseNotifyId(String name) {
        try {
            return Integer.parseInt(name);
        }
        catch (NumberFormatException e) {
        }
        return 0;
    }
    /**
     * First removes every notification this app is showing, then cancels the alarms listed in the
     * saved index. If the index is empty or not valid JSON, the method returns after logging, and
     * no alarms are cancelled.
     */
    public static void cancelAllNotification(Activity  activity) {
        NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

        SharedPreferences prefs;
        String keyIds, valIds;
        JSONObject svJson;
        SharedPreferences.Editor editor;
        prefs = activity.getSharedPreferences("AlarmData", Context.MODE_PRIVATE);
        editor = prefs.edit();
        keyIds = "ids";
        valIds = prefs.getString(keyIds, "");
        try {
            svJson = new JSONObject(valIds);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Iterator<?> keys=svJson.keys();
        while(keys.hasNext()) {
            String key=(String)keys.next();
            int key_int = parseNotifyId(key);  // put 0 if parse error.

            // The intent is rebuilt with the same component and type as makeReceiverIntent.
            // PendingIntent matching ignores extras, so this resolves to the PendingIntent of the
            // scheduled alarm.
            Intent intent = buildReceiverIntent(activity);
            intent.setType(String.valueOf(key_int));
            int pendingFlag = 0;
            // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
            // there.
            if (Build.VERSION.SDK_INT >= 31) {
                pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            } else {
                pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    activity, key_int, intent,
                    pendingFlag);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();

            // Records are overwritten with "" instead of being removed. The restore code fails to
            // parse "" and skips that record.
            editor.putString(String.valueOf(key_int), "");
        }
        editor.putString(keyIds, "");
        editor.apply();
        return;
    }
    public static SharedPreferences getSaveAlarmData(Context context) {
        return context.getSharedPreferences("AlarmData", Context.MODE_PRIVATE);
    }
    public static Intent makeReceiverIntent(Context context, int notify_id, String title, String message) {
        Intent intent = buildReceiverIntent(context);
        if (title != null && !title.isEmpty())
            intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("notify_id", notify_id);
        intent.setType(String.valueOf(notify_id));
        return intent;
    }
    /**
     * Requires the keys type, repeat, id, title and message. A missing key throws, is logged, and
     * nothing is scheduled. A type other than the two NOTIFY constants also schedules nothing.
     */
    public static void setAlarm(Activity activity,String jsStr, boolean save) {
        try {
            JSONObject jsonObject = new JSONObject(jsStr);
            int type = jsonObject.getInt("type");
            int repeat = jsonObject.getInt("repeat");

            int id = jsonObject.getInt("id");
            String title = jsonObject.getString("title");
            String message = jsonObject.getString("message");

            if (type == NOTIFY_REMAIN_TIMER) {
                // remain is in seconds from now, so remain 3600 fires one hour after the call.
                int remain = jsonObject.getInt("remain");
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.add(Calendar.SECOND, remain);

                setAlarm(activity, id, repeat, calendar, title, message, save);

            } else if (type == NOTIFY_REPEAT_DATETIME) {
                int YY = jsonObject.getInt("YY");
                int MM = jsonObject.getInt("MM");
                int DD = jsonObject.getInt("DD");
                int hh = jsonObject.getInt("hh");
                int mm = jsonObject.getInt("mm");
                int ss = jsonObject.getInt("ss");
                // The fields are read in the Asia/Tokyo zone whatever the device zone is. MM is
                // 1-based and converted to Calendar's 0-based month, so MM 12 becomes 11, which is
                // December.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
                calendar.set(YY, MM-1, DD, hh, mm, ss);
                setAlarm(activity, id, repeat, calendar, title, message, save);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * FLAG_UPDATE_CURRENT with request code notify_id means a second call for the same id replaces
     * the extras of the existing PendingIntent, rather than adding a second alarm.
     */
    public static void setAlarm(Context context, int notify_id, int repeat, Calendar dataTime, String title, String message, boolean save) {
        int pendingFlag = 0;
        if (Build.VERSION.SDK_INT >= 31) {
            pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, notify_id, makeReceiverIntent(context, notify_id, title, message),
                pendingFlag );

        long triggerTime = dataTime.getTimeInMillis();

        // Logs the trigger time in the device's default zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = dataTime.getTime();
        System.out.println( dateFormat.format(date) );

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        long interval=0;
        if ( repeat == REPEAT_NO ) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);

        } else {

            //リピート間隔(ミリ秒) ...一週間毎、一日毎、一時間毎に通知タイミングを設定可能に対応.
            if ( repeat == REPEAT_DAY )
                interval = 1000 * 60 * 60 * 24;
            else if ( repeat == REPEAT_WEEK )
                interval = 1000 * 60 * 60 * 24 * 7;
            else if ( repeat == REPEAT_HOUR )
                interval = 1000 * 60 * 60 * 1;

            // Intervals are computed in int milliseconds: day 86,400,000, hour 3,600,000, and week
            // 604,800,000, all within the int range.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, interval, pendingIntent);
        }

        // The saved datetime is the first trigger in epoch milliseconds, which the receiver later
        // moves forward for repeating alarms.
        if ( save )
            saveAlarmData(context, notify_id, repeat, triggerTime, title, message);
    }
}
