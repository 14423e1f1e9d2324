/*
 * Tests the sign-in screens AppleLoginActivity and GoogleLoginActivity over a launched
 * TartNativeActivity. AppleLoginActivity.create starts the login activity, which opens a page
 * carrying its state and nonce and then finishes at once. The page answers with a VIEW intent
 * delivered to TartNativeActivity, and token and code are set only when the state matches.
 * GoogleLoginActivity starts its sign-in intent for result with request code 9003 and reads the
 * account from that result; the tests check that isOpen stays true until the result finishes the
 * activity. All results are read through static getters.
 */
package com.telvaza.app.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.common.api.Status;
import com.telvaza.app.TartNativeActivity;

import host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private ActivityController<TartNativeActivity> tart;

    @Before
    public void launch() throws Exception {
        tart = AndroidHost.<TartNativeActivity>launch();
    }

    /**
     * Builds the redirect URI with the given state and a fixed token and code, checks that the
     * manifest routes it to TartNativeActivity, and delivers it as a new intent followed by pause
     * and resume.
     */
    private void callback(String state) {
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse("jp.bralerex.pokemoncafemix://siwa?state=" + state + "&token=id-token&code=auth-code"));
        assertEquals(TartNativeActivity.class.getName(),
                tart.get().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        tart.newIntent(view).pause().resume();
    }

    @Test
    public void appleSignInOpensTabAndReadsCallbackWithMatchingState() {
        // The nonce is set before create because the page opened by the login activity must carry
        // it.
        AppleLoginActivity.setNonce("nonce-1");
        assertTrue(AppleLoginActivity.create(tart.get()));
        Intent apple = shadowOf(tart.get()).getNextStartedActivity();
        ActivityController<AppleLoginActivity> login = Robolectric.buildActivity(AppleLoginActivity.class, apple).setup();
        Uri page = shadowOf(login.get()).getNextStartedActivity().getData();
        assertEquals(AppleLoginActivity.signinState, page.getQueryParameter("state"));
        assertEquals("nonce-1", page.getQueryParameter("nonce"));
        // The login activity finishes right after opening the page, so isOpen is already false
        // before any callback.
        assertTrue(login.get().isFinishing());
        assertFalse(AppleLoginActivity.isOpen());

        callback(AppleLoginActivity.signinState);
        assertEquals("id-token", AppleLoginActivity.getToken());
        assertEquals("auth-code", AppleLoginActivity.getAuthCode());
        // A callback with a different state clears token and code to empty strings rather than
        // keeping the earlier values.
        callback("other");
        assertEquals("", AppleLoginActivity.getToken());
        assertEquals("", AppleLoginActivity.getAuthCode());
    }

    @Test
    public void randomStringHasAskedLengthOfLettersAndDigits() {
        assertTrue(AppleLoginActivity.getRandomString(16).matches("[A-Za-z0-9]{16}"));
        // A length of zero gives an empty string.
        assertEquals("", AppleLoginActivity.getRandomString(0));
    }

    private GoogleLoginActivity googleResult(Intent data) {
        // With activity checking on, starting an activity that the manifest does not declare
        // fails, so the sign-in chain is checked against the declared activities.
        shadowOf(tart.get().getApplication()).checkActivities(true);
        assertTrue(GoogleLoginActivity.create(tart.get()));
        assertTrue(GoogleLoginActivity.isOpen());
        Intent google = shadowOf(tart.get()).getNextStartedActivity();
        GoogleLoginActivity login = Robolectric.buildActivity(GoogleLoginActivity.class, google).setup().get();
        assertTrue(GoogleLoginActivity.isOpen());
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        // 9003 is the request code the login activity uses for the sign-in intent.
        assertEquals(9003, signIn.requestCode);
        // The sign-in configuration travels as a "config" parcelable inside a "config" bundle
        // extra, and it must ask for an ID token.
        SignInConfiguration config = signIn.intent.getBundleExtra("config").getParcelable("config");
        assertTrue(config.zba().isIdTokenRequested());
        // The given data is returned as a successful result to the pending sign-in request.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, data);
        return login;
    }

    @Test
    public void googleSignInResultSetsCodeAndToken() throws Exception {
        // The account is built from JSON; its tokenId and serverAuthCode are what getToken and
        // getAuthCode must return.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"1\",\"tokenId\":\"g-token\",\"email\":\"a@b.c\","
                + "\"serverAuthCode\":\"g-code\",\"expirationTime\":9999999999,\"obfuscatedIdentifier\":\"x\",\"grantedScopes\":[\"email\"]}");
        GoogleLoginActivity login = googleResult(new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        assertEquals("g-code", GoogleLoginActivity.getAuthCode());
        assertEquals("g-token", GoogleLoginActivity.getToken());
        assertTrue(login.isFinishing());
        assertFalse(GoogleLoginActivity.isOpen());
    }

    @Test
    public void googleSignInSurvivesRecreationWithOneRequest() {
        assertTrue(GoogleLoginActivity.create(tart.get()));
        ActivityController<GoogleLoginActivity> login = Robolectric.buildActivity(GoogleLoginActivity.class,
                shadowOf(tart.get()).getNextStartedActivity()).setup();
        Intent signIn = shadowOf(login.get()).getNextStartedActivityForResult().intent;
        shadowOf(login.get()).clearNextStartedActivities();
        // Recreating the activity must not send a second sign-in request, yet the result of the
        // first one still reaches the new instance and finishes it.
        login.recreate();
        assertNull(shadowOf(login.get()).getNextStartedActivityForResult());
        shadowOf(login.get()).receiveResult(signIn, Activity.RESULT_CANCELED, new Intent());
        assertTrue(login.get().isFinishing());
        assertFalse(GoogleLoginActivity.isOpen());
    }

    @Test
    public void googleSignInWithoutAccountLeavesEmpty() {
        // A result with no account and no status leaves both getters at the empty string.
        googleResult(new Intent());
        assertEquals("", GoogleLoginActivity.getAuthCode());
        assertEquals("", GoogleLoginActivity.getToken());
    }
}
