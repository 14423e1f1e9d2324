/*
 * Receives Firebase Cloud Messaging tokens and data messages. onNewToken and recoverTokenRequest
 * both save the token in the "TokenData" preferences under "FcmToken4", and getToken reads it
 * back, returning null if it was never saved. onMessageReceived copies the data payload into a
 * Bundle and turns its non-display keys into JSON. When RemoteNotification allows it and the app
 * is in the background, the JSON is stored and the notification is shown.
 */
package com.telvaza.app.notification;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteFirebaseMessagingService extends FirebaseMessagingService {

    public static String getToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences("TokenData", Context.MODE_PRIVATE);
        String token = sp.getString("FcmToken4",null);
        return token;
    }

    /**
     * Leaves out the display keys message, default and title, and any empty value, so only routing
     * data goes into the JSON. A null bundle gives "".
     */
    private static String bundleToJson(Bundle bundle) {
        if (bundle == null)
            return "";
        JSONObject json = new JSONObject();
        String key;
        String value;
        for (String k : bundle.keySet()) {
            key = k;
            if(key.equals("message") || key.equals("default") || key.equals("title")) {
                continue;
            }
            value = bundle.getString(k,"");
            if(value.isEmpty()) {
                continue;
            }
            try {
                json.put(key, value);
            }
            catch(JSONException e) {
            }
        }
        return json.toString();
    }
    /**
     * The token is fetched asynchronously. A failed task or a null result leaves the stored token
     * as it was.
     */
    public static void recoverTokenRequest(Activity activity) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            //Failed to fetch token.
                            task.getException();
                            return;
                        }
                        //get device token
                        String token = task.getResult();
                        if (token == null)
                            return;
                        //save token
                        SharedPreferences sp = activity.getSharedPreferences("TokenData", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("FcmToken4", token);
                        editor.apply();
                    }
                });
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Incoming messages are dropped while RemoteNotification.isActiveRemote reports false.
        if (RemoteNotification.isActiveRemote(this) == false)
            return;
        Map<String, String> data = remoteMessage.getData();
        if(data == null)
            return;

        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet())
            extras.putString(entry.getKey(), entry.getValue());

        String json =  bundleToJson(extras);
        // While the app is in the foreground, nothing is stored or shown here.
        if (RemoteNotification.isAppForeground() == false)
        {
            RemoteNotification.setRemoteAwakeData(json);
            // "Remote" and the JSON become the name and value of an extra on the tap intent, so
            // the opened activity can read the payload under "Remote".
            NotificationBuilder.show(this, extras, "Remote", json);
        }

    }
    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        SharedPreferences sp = getSharedPreferences("TokenData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("FcmToken4", token);
        // commit writes synchronously on the service thread, while recoverTokenRequest uses apply.
        editor.commit();
    }
}
