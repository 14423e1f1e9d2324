/*
 * Has the same static surface as the other sign-in activities, but every body is empty. create
 * returns true without starting anything, isOpen stays false and getToken returns null, because
 * the static token is never assigned.
 */
package com.telvaza.app.sns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookLoginActivity extends Activity {
    private static boolean opened = false;
    private static String token;

    public static boolean isOpen() {
        return opened;
    }
    public static String getToken() {
        return token;
    }

    public static boolean create(Activity activity)
    {
        return true;
    }

    protected void onCreate(Bundle bundle)
    {
    }

    protected void onDestroy()
    {
    }

    public void finish()
    {
    }

    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
    {
    }
}
