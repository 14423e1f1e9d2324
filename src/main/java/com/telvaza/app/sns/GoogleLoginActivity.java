package com.telvaza.app.sns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleLoginActivity extends Activity {

    private static boolean opened = false;
    private static String authCode;
    private static String idToken;
    private GoogleSignInClient client;
    /**
     * isOpen() reads this counter, not opened. create counts the launch and finish decrements it.
     */
    private static int activeCounter = 0;

    private void signIn() {
        authCode = "";
        idToken = "";
        Intent signInIntent = client.getSignInIntent();
        startActivityForResult(signInIntent, 9003);   // client.getSignInIntent 결과를 가져오기 위한 RC 코드
    }


    public static boolean create(Activity activity) {
        authCode = "";
        idToken = "";
        // Set before launching so a leftover count cannot keep isOpen() true, and isOpen() reads
        // true at once.
        activeCounter = 1;
        opened = true;
        android.content.Intent intent = new android.content.Intent(
                activity,
                GoogleLoginActivity.class
        );
        activity.startActivity(intent);
        return true;
    }

    public static boolean isOpen() {
        return activeCounter != 0;
    }
    public static String getAuthCode() {
        return authCode;
    }
    public static String getToken() {
        return idToken;
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        String serverClientId = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";

        // requestIdToken and requestServerAuthCode take the server's OAuth client ID. The returned
        // ID token and auth code are meant for that server.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .requestServerAuthCode(serverClientId)
                .requestEmail()
                .build();
        client = GoogleSignIn.getClient(this, gso);

        // A recreated activity waits for the result of the sign-in already started.
        if (bundle == null)
            signIn();
    }


    public void onActivityResult(int requestCode,  int  resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Must match the request code used in signIn.
        if (requestCode == 9003) {   // GoogleSignIn.getSignedInAccountFromIntent
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // On ApiException, authCode and idToken stay "" as signIn left them.
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                authCode = account.getServerAuthCode();
                idToken = account.getIdToken();
            }
            catch (ApiException e) {
            }
        }
        if(requestCode == 9001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
        // Finishes after every result, whatever the request code.
        finish();
    }

    public void finish() {
        // client is only set in onCreate, so finish must not run before it. The sign-out task is
        // not awaited.
        Task<Void> backexit = client.signOut();
        super.finish();
        opened = false;
        activeCounter--;
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
    }
}
