/*
 * Tests PurchaseAndroid, the engine-facing wrapper over the older in-app billing service
 * interface, under Robolectric. Each test first launches TartNativeActivity on the main thread.
 * connect then registers a fake store stub with AndroidHost, starts PurchaseService through
 * Initialize, and polls the static PurchaseAndroid.bound flag until the service connects. The
 * paid-store tests run a purchase through PurchaseActivity, hand it the store's reply directly,
 * and then check the flags, receipt and consumption that PurchaseAndroid reports. The last test
 * checks purchase signature verification with a freshly generated RSA key pair.
 */
package com.telvaza.app.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.vending.billing.IInAppBillingService;
import com.telvaza.app.TartNativeActivity;

import host.AndroidHost;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowApplication;

/** Requests come from a thread of the engine's own while the main looper answers. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PurchaseAndroidTest {
    /**
     * Product detail JSON that PaidStore lists for every request; GetProductData(0) must return it
     * unchanged.
     */
    static final String GEM = "{\"productId\":\"gem\",\"price\":\"$1\"}";
    /**
     * Receipt whose quoted token "tok" is what consumePurchase matches; the signature test also
     * signs these exact bytes.
     */
    static final String RECEIPT = "{\"productId\":\"gem\",\"purchaseToken\":\"tok\"}";

    /** A store where the test has paid: it sells "gem" and owns one purchase of it. */
    static class PaidStore extends IInAppBillingService.Stub {
        /**
         * Receipts the store currently owns: getPurchases reports them and consumePurchase removes
         * from them, so tests read this list to see what was consumed.
         */
        final ArrayList<String> owned = new ArrayList<>(Arrays.asList(RECEIPT));

        /**
         * Returns 0, the same value the bundles below carry as RESPONSE_CODE, which the tests
         * treat as success.
         */
        public int isBillingSupported(int v, String p, String t) { return 0; }

        /**
         * Ignores the requested skus and always lists GEM, so any ProductsRequest yields exactly
         * one product.
         */
        public Bundle getSkuDetails(int v, String p, String t, Bundle skus) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("DETAILS_LIST", new ArrayList<>(Arrays.asList(GEM)));
            return b;
        }

        /**
         * The buy intent targets an activity with action store.BUY and carries the developer
         * payload as the "payload" extra, which paidPurchaseRunsThroughPurchaseScreen reads back.
         */
        public Bundle getBuyIntent(int v, String p, String sku, String t, String payload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("store.BUY").putExtra("payload", payload), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        /**
         * The three lists are parallel, one entry per owned receipt: two owned receipts give two
         * "gem" items and two "sig" signatures beside the two receipts.
         */
        public Bundle getPurchases(int v, String p, String t, String token) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Collections.nCopies(owned.size(), "gem")));
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned));
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(owned.size(), "sig")));
            return b;
        }

        public int consumePurchase(int v, String p, String token) {
            // A receipt matches only if it contains the token wrapped in quotes, so "tok" matches
            // "\"tok\"" but not "\"tok2\"". Every matching receipt is removed, and the method
            // returns 0 if any were removed and 8 if none matched.
            return owned.removeIf(receipt -> receipt.contains("\"" + token + "\"")) ? 0 : 8;
        }
    }

    private TartNativeActivity activity;
    private ShadowApplication app;

    /**
     * Runs call on the main thread and blocks until it finishes, then returns the value through a
     * one-slot array because the lambda cannot assign a local. Checked exceptions are rethrown
     * wrapped in RuntimeException, and the caller picks T unchecked.
     */
    @SuppressWarnings("unchecked")
    static <T> T onMain(Callable<T> call) {
        Object[] result = new Object[1];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return (T) result[0];
    }

    @Before
    public void launch() throws Exception {
        // In instrumentation looper mode the test body runs off the main looper, so the launch is
        // pushed onto it.
        activity = onMain(() -> {
            return AndroidHost.<TartNativeActivity>launch().get();
        });
        // The application shadow records started services and activities, which the tests read
        // back.
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the wrapper after the service has bound, or after about one second if it never does.
     */
    private PurchaseAndroid connect(IInAppBillingService.Stub store) throws Exception {
        // Registers the stub and serves PurchaseService on the main thread, before Initialize asks
        // for the service to be started.
        onMain(() -> {
            AndroidHost.bindStore(store);
            return AndroidHost.serve(PurchaseService.class);
        });
        // bound is static and can still be true from an earlier test, so it is reset before
        // Initialize; the wait below then sees only this connection.
        PurchaseAndroid.bound = false;
        PurchaseAndroid purchase = new PurchaseAndroid();
        // Cleared so that getNextStartedService returns the service started by this Initialize,
        // not one left over from launch.
        app.clearStartedServices();
        assertTrue(purchase.Initialize(activity));
        assertEquals(PurchaseService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        // Polls at most 100 times, 10 ms apart, about one second in all. If the bind is slower,
        // connect still returns and the failure shows up in later assertions.
        for (int i = 0; i < 100 && !PurchaseAndroid.bound; i++) {
            Thread.sleep(10);
        }
        return purchase;
    }

    @Test
    public void unpaidStoreSellsNothingAndOwnsNothing() throws Exception {
        // The unpaid store still reports billing as supported, but every call that needs a product
        // or a receipt fails, and 8 remains the last response code.
        PurchaseAndroid purchase = connect(new com.android.vending.billing.UnpaidBillingService());
        assertTrue(purchase.IsBillingSupported());
        assertFalse(purchase.ProductsRequest("gem"));
        assertEquals(0, purchase.GetProductCount());
        assertFalse(purchase.BuyProductItem("gem"));
        assertFalse(purchase.ConfirmPurchase());
        assertFalse(purchase.ConsumePurchase("tok"));
        assertEquals(8, purchase.GetResponseCode());
    }

    @Test
    public void paidPurchaseRunsThroughPurchaseScreen() throws Exception {
        PaidStore store = new PaidStore();
        PurchaseAndroid purchase = connect(store);
        // The payload set here must reach the buy intent's "payload" extra, which is checked after
        // the purchase screen starts.
        assertTrue(purchase.SetDeveloperPayload("player-1"));
        assertTrue(purchase.ProductsRequest("gem"));
        assertEquals(1, purchase.GetProductCount());
        assertEquals(GEM, purchase.GetProductData(0));
        assertTrue(purchase.BuyProductItem("gem"));

        // BuyProductItem starts PurchaseActivity; its intent is captured here and replayed to
        // build the screen.
        Intent screen = app.getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), screen.getComponent().getClassName());
        // Setting up the screen on the main thread runs its creation; waitForIdleSync then lets it
        // start the store's buy intent for result.
        ActivityController<PurchaseActivity> controller = onMain(() -> Robolectric.buildActivity(PurchaseActivity.class, screen).setup());
        PurchaseActivity purchaseActivity = controller.get();
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
        Intent buy = shadowOf(purchaseActivity).getNextStartedActivityForResult().intent;
        assertEquals("player-1", buy.getStringExtra("payload"));

        // A hand-made reply shaped like the store's buy result: response code, receipt and
        // signature.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", RECEIPT).putExtra("INAPP_DATA_SIGNATURE", "sig");
        // The result is delivered with request code 1001 and RESULT_OK. The screen is then paused,
        // stopped and destroyed in the same main-thread step, so the wrapper's flags are read only
        // after teardown.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            purchaseActivity.onActivityResult(1001, Activity.RESULT_OK, result);
            controller.pause().stop().destroy();
        });
        assertTrue(purchase.IsActivityReceive());
        assertFalse(purchase.IsError());
        assertFalse(purchase.IsCancel());
        assertEquals(0, purchase.GetResponseCode());
        assertTrue(purchase.ConfirmPurchase());
        assertEquals(RECEIPT, purchase.GetPurchaseData());
        assertEquals("sig", purchase.GetDataSignature());
        // This reaches PaidStore.consumePurchase, which removes the only owned receipt.
        assertTrue(purchase.ConsumePurchase("tok"));
        assertTrue(store.owned.isEmpty());
        // The receive flag stays set until it is cleared explicitly, so a later request can be
        // told apart from this one.
        purchase.ClearReciveFlag();
        assertFalse(purchase.IsActivityReceive());
    }

    @Test
    public void deleteAllTransactionsAnswersForItsOwnConsumption() throws Exception {
        PaidStore store = new PaidStore();
        // A second receipt with token "tok2" shows that the quoted-token match keeps "tok" and
        // "tok2" apart.
        store.owned.add("{\"productId\":\"gem\",\"purchaseToken\":\"tok2\"}");
        PurchaseAndroid purchase = connect(store);
        // No receipt holds "unknown", so the store answers 8 and the list is untouched.
        assertFalse(purchase.ConsumePurchase("unknown"));
        // Both owned receipts are consumed, leaving the store's list empty.
        assertTrue(purchase.DeleteAllTransactions());
        assertTrue(store.owned.isEmpty());
    }

    @Test
    public void purchaseScreenLeftWithoutResultBringsLauncherBack() throws Exception {
        PurchaseAndroid purchase = connect(new PaidStore());
        assertTrue(purchase.ProductsRequest("gem"));
        assertTrue(purchase.BuyProductItem("gem"));
        Intent screen = app.getNextStartedActivity();
        ActivityController<PurchaseActivity> controller = onMain(() -> Robolectric.buildActivity(PurchaseActivity.class, screen).setup());
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
        // Cleared so the next started activity is only the one the screen starts on its way out.
        app.clearNextStartedActivities();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            // A cancel with no data intent should make the screen bring TartNativeActivity back
            // and report an error with the receive flag set.
            controller.get().onActivityResult(1001, Activity.RESULT_CANCELED, null);
            controller.pause().stop().destroy();
        });
        assertEquals(TartNativeActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertTrue(purchase.IsActivityReceive());
        assertTrue(purchase.IsError());
    }

    @Test
    public void purchaseSignatureIsVerifiedWithPublicKey() throws Exception {
        // The key pair here plays the store's signing key: the receipt is signed with SHA1withRSA,
        // and both the key and the signature are turned into text with the package's Base64, the
        // form verifyPurchase takes.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(RECEIPT.getBytes());
        String signature = Base64.encode(signer.sign());
        String publicKey = Base64.encode(pair.getPublic().getEncoded());

        assertTrue(PurchaseActivity.verifyPurchase(publicKey, RECEIPT, signature));
        // Any change to the signed data fails verification, even a single trailing space; an empty
        // receipt fails too.
        assertFalse(PurchaseActivity.verifyPurchase(publicKey, RECEIPT + " ", signature));
        assertFalse(PurchaseActivity.verifyPurchase(publicKey, "", signature));
        // A malformed signature makes verifyPurchase return false, while a malformed key throws
        // IllegalArgumentException.
        assertFalse(PurchaseActivity.verifyPurchase(publicKey, RECEIPT, "not*base64"));
        assertThrows(IllegalArgumentException.class, () -> PurchaseActivity.verifyPurchase("not*base64", RECEIPT, signature));
        // keyMake returns Base64 text that decodes to 128 bytes.
        assertEquals(128, Base64.decode(PurchaseActivity.keyMake()).length);
        assertNotNull(PurchaseActivity.generatePublicKey(publicKey));
    }
}
