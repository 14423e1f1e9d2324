/*
 * Opens a Custom Tab on a sign-in page whose URL carries a fresh random state and the nonce given
 * earlier, then closes itself. Its static fields are shared between callers and the running
 * activity: create clears authCode and idToken, sets opened and starts the activity, and setNonce
 * has to run before that so onCreate can put the nonce in the URL. The isOpen flag stays true
 * until finish runs, which happens on the first onResume or on destroy.
 */
package com.telvaza.app.sns;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import java.security.SecureRandom;

public class AppleLoginActivity extends Activity {
    private static boolean opened = false;
    public static String authCode = "";
    public static String idToken = "";
    public static String signinState = "";
    public static String nonce = "";
    public static boolean create(Activity activity) {
        opened = true;
        authCode = "";
        idToken = "";
        Intent intent = new Intent(
                activity,
                AppleLoginActivity.class
        );
        activity.startActivity(intent);
        return true;
    }
    public static void setNonce(String Nonce) {
        nonce = Nonce;
    }
    public static boolean isOpen() {
        return opened;
    }
    public static String getAuthCode() {
        return authCode;
    }
    public static String getToken() {
        return idToken;
    }

    /**
     * Each character is drawn from the 62-character alphabet: nextInt(62) yields 0 to 61, matching
     * the indices of str. A len of 0 or less gives an empty string.
     */
    public static String getRandomString(int len) {
        String str = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom rnd = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<len; i++) {
            sb.append(str.toCharArray()[rnd.nextInt(62)]);
        }
        return sb.toString();
    }

    private void launchCustomTab(String url) {
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabColorSchemeParams.Builder schemeBuilder = new CustomTabColorSchemeParams.Builder();
            schemeBuilder.setToolbarColor(0xFFAA00);
            builder.setDefaultColorSchemeParams(schemeBuilder.build());

            CustomTabsIntent intent = builder.build();    // builder 의 내용을 토대로 CustomeTabIntent 를 만든다.

            // setFlags overwrites any flags already on the intent, so it must come before
            // addFlags, or CLEAR_TOP would be lost.
            intent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); // 히스토리 스택에 액티비티를 남기지 않는다.
            intent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 이 플래그가 설정된 인텐트로 액티비티가 시작될 때, 현재 태스크의 최상위에 시작하기를 원하는 액티비티의 인스턴스가 이미 존재하는 경우
            intent.launchUrl(this, Uri.parse(url));

        } catch (ActivityNotFoundException ex) {
            // 커스텀 탭을 처리할 브라우저가 없는 경우 무시한다.
        }
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new 16-character state is made on every onCreate, so each launch gets its own value.
        signinState = AppleLoginActivity.getRandomString(16);

        // The nonce is appended as set by setNonce, with no URL encoding.
        String request = "https://siwa.example/siwa/h5k3g2s6d9h8u7f0.html?state="+signinState+"&nonce="+nonce;

        launchCustomTab(request);
    }
    protected void onResume() {
        super.onResume();

        // onResume always follows onCreate, so the activity finishes right after launching the
        // tab, and isOpen turns false at that point.
        finish();
    }

    protected void onDestroy() {
        super.onDestroy();

        finish();
    }

    /**
     * onDestroy also calls this, so opened is cleared even when the activity is destroyed without
     * finish being called first.
     */
    public void finish() {
        super.finish();
        opened = false;
    }

}
