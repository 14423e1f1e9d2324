/*
 * Handles two kinds of broadcast. A boot-completed broadcast re-registers every alarm saved by
 * LocalNotification, because AlarmManager alarms do not survive a reboot. Any other broadcast is
 * an alarm firing, and its extras are passed to NotificationBuilder.show. Restored alarms use the
 * same request code, type and extras as the first scheduling, so a later cancel or replace still
 * matches them.
 */
package com.telvaza.app.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationReceiver extends BroadcastReceiver {
    private void restoreAlarms(Context context) {
        AlarmManager alarmManager;
        SharedPreferences prefs;
        String valIds, keyData;
        JSONObject  svJson, dataObj;
        prefs = LocalNotification.getSaveAlarmData(context);
        // After cancelAllNotification this index is "", which fails to parse, and nothing is
        // restored.
        valIds = prefs.getString("ids", "");
        try {
            svJson = new JSONObject(valIds);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Iterator<?> keys=svJson.keys();
        while(keys.hasNext()) {
            String key=(String)keys.next();

            // Each record is parsed inside its own try block, so a blanked or broken record is
            // logged and skipped while the other records are still restored.
            keyData = prefs.getString(key, "");
            try {
                dataObj = new JSONObject(keyData);
                long datetime = dataObj.getLong("datetime");
                int repeat = dataObj.getInt("repeat");

                // A repeating alarm whose first trigger has passed is set for its next trigger below.
                if ( repeat == LocalNotification.REPEAT_NO && datetime < System.currentTimeMillis() ) {
                    //※アラームが過ぎているのはスキップ.
                    continue;
                }

                // A missing notify_id or message throws and skips only this record.
                int notify_id = dataObj.getInt("notify_id");

                int pendingFlag = 0;
                if (Build.VERSION.SDK_INT >= 31) {
                    pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                } else {
                    pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT;
                }
                // title is not stored when it was empty
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context, notify_id, LocalNotification.makeReceiverIntent(context, notify_id, dataObj.optString("title", ""), dataObj.getString("message")),
                        pendingFlag );

                long interval;
                if ( repeat == LocalNotification.REPEAT_NO ) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, datetime, pendingIntent);

                } else {
                    if ( repeat == LocalNotification.REPEAT_DAY )
                        interval = 1000 * 60 * 60 * 24;
                    else if ( repeat == LocalNotification.REPEAT_WEEK )
                        interval = 1000 * 60 * 60 * 24 * 7;
                    else if ( repeat == LocalNotification.REPEAT_HOUR )
                        interval = 1000 * 60 * 60 * 1;
                    else
                        interval = 0;

                    // Moves the first trigger forward by whole intervals until it is in the
                    // future. For example, a daily 09:00 alarm restored at 15:00 two days later is
                    // set for 09:00 the next day. The interval > 0 test stops a repeat value that
                    // is not one of the three from looping forever. The saved record itself is not
                    // updated.
                    while ( interval > 0 && datetime < System.currentTimeMillis() )
                        datetime += interval;
                    alarmManager.setRepeating(
                            AlarmManager.RTC_WAKEUP,
                            datetime,
                            interval,
                            pendingIntent);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            //再起動後にアラームを復元
            restoreAlarms(context);
            return;
        }
        Bundle mbundle = intent.getExtras();
        NotificationBuilder.show(context, mbundle, "", "");
    }
}
