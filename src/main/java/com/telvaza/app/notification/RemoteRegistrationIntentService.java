/*
 * Handles a request in the background: given a "ProjectKey" extra, it asks
 * RemoteFirebaseMessagingService for the messaging token and logs the outcome. IntentService runs
 * onHandleIntent on a worker thread, one intent at a time. The key's value only decides whether
 * the lookup happens and is not passed on.
 */
package com.telvaza.app.notification;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class RemoteRegistrationIntentService extends IntentService {

    public RemoteRegistrationIntentService() {
        super(RemoteRegistrationIntentService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        Log.d(RemoteRegistrationIntentService.class.getSimpleName(), "onCreate");
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(RemoteRegistrationIntentService.class.getSimpleName(), "onHandleIntent");

        String projectKey = intent.getStringExtra("ProjectKey");
        String responseText = null;

        if(projectKey == null){
            responseText = "There is no ProjectKey.";
        }else{
            String fcmToken = RemoteFirebaseMessagingService.getToken(this);
            if(fcmToken == null){
                responseText = "fcmToken is none.";
            }else {
                responseText = "fcmToken=" + fcmToken;
            }
        }
        // All three outcomes are only logged; nothing is returned or sent anywhere.
        Log.d(RemoteRegistrationIntentService.class.getSimpleName(), responseText);
    }

}
