/*
 * Tests PurchaseBillingLibrary, the wrapper over the Play Billing client. Every request returns at
 * once; the test then polls IsReceive until the shadow's answer arrives, and reads IsError,
 * GetResponseCode and the product or purchase getters, while ClearReceiveFlag prepares for the
 * next request. Setup registers one product in the static ShadowBillingClient.products list,
 * connects, and loads that product. Purchase results are injected by calling onPurchasesUpdated
 * directly, and ShadowBillingClient.owned stands for what the store already owns.
 */
package com.telvaza.app.purchase;

import static com.telvaza.app.purchase.PurchaseAndroidTest.onMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.telvaza.app.TartNativeActivity;

import host.AndroidHost;
import host.ShadowBillingClient;
import host.ShadowGoogleApiAvailability;

import java.lang.reflect.Constructor;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * Runs against the host's Play services and Play Store billing (host.ShadowGoogleApiAvailability,
 * host.ShadowBillingClient), which answer a moment later on the main looper. Each test but the
 * unpaid one has paid: the store sells "gem".
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PurchaseBillingLibraryTest {
    static final String RECEIPT = "{\"orderId\":\"o1\",\"productId\":\"gem\",\"purchaseState\":0,\"purchaseToken\":\"tok\",\"obfuscatedAccountId\":\"player-1\"}";
    /**
     * The same product in purchase state 4 with token "tok2"; the wrapper is expected to report it
     * as not owned.
     */
    static final String PENDING = "{\"orderId\":\"o2\",\"productId\":\"gem\",\"purchaseState\":4,\"purchaseToken\":\"tok2\"}";

    private Activity activity;
    private PurchaseBillingLibrary billing;

    /**
     * Builds a BillingResult that carries only a response code, the form the purchase listener
     * receives.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Has no timeout, so it must only follow a request that returned true and will be answered.
     */
    private void awaitReceive() throws InterruptedException {
        while (!billing.IsReceive()) {
            Thread.sleep(10);
        }
    }

    /**
     * Clears recorded activities so the next started one comes from BuyProductItem, then checks
     * that some activity resolves that intent.
     */
    private void buy() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        assertTrue(billing.BuyProductItem("gem"));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(activity.getPackageManager().resolveActivity(store, 0));
    }

    @Before
    public void initialize() throws Exception {
        activity = onMain(() -> {
            return AndroidHost.<TartNativeActivity>launch().get();
        });
        // ProductDetails has no public constructor, so its JSON-string constructor is reached by
        // reflection to build the product the shadow sells.
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        ShadowBillingClient.products.add(details.newInstance(
                "{\"productId\":\"gem\",\"type\":\"inapp\",\"title\":\"Gem\",\"name\":\"Gem\",\"description\":\"A gem\","
                        + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":1200000,\"priceCurrencyCode\":\"JPY\",\"formattedPrice\":\"JP¥1\"}}"));
        billing = new PurchaseBillingLibrary();
        // The library's state is static; a failed Play services check clears it, so that each
        // test's client works on its own activity.
        ShadowGoogleApiAvailability.setPresent(false);
        billing.Initialize(activity);
        ShadowGoogleApiAvailability.setPresent(true);
        assertTrue(billing.Initialize(activity));
        // The first wait covers the connection and the second the product list; the receive flag
        // is then cleared so each test starts with no pending reply.
        awaitReceive();
        onMain(() -> billing.ProductsRequest("gem"));
        awaitReceive();
        billing.ClearReceiveFlag();
    }

    @Test
    public void productsPurchaseConfirmAndConsume() throws Exception {
        assertTrue(billing.IsBillingSupported());
        assertEquals(1, billing.GetProductCount());
        assertEquals("Gem", billing.GetProductDataTitle(0));
        assertEquals("gem", billing.GetProductDataProductId(0));
        assertEquals("JPY", billing.GetProductDataPriceCurrencyCode(0));
        assertEquals("JP¥1", billing.GetProductDataFormattedPrice(0));
        assertEquals(1200000, billing.GetProductDataPriceAmountMicros(0));
        // An index past the one-product list returns an empty string instead of throwing.
        assertEquals("", billing.GetProductDataTitle(1));

        assertTrue(billing.SetDeveloperPayload("player-1"));
        buy();
        // Added to the shadow's owned list as well, so later queries to the store see the same
        // purchase as the update below.
        ShadowBillingClient.owned.add(new Purchase(RECEIPT, "sig"));
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(new Purchase(RECEIPT, "sig")));
        assertTrue(billing.IsReceive());
        assertFalse(billing.IsError());
        assertEquals(RECEIPT, billing.GetPurchaseData());
        assertEquals("sig", billing.GetDataSignature());
        // The consume is answered later; once it is, the purchase data reads empty.
        assertTrue(billing.ConsumePurchase("tok"));
        awaitReceive();
        assertEquals("", billing.GetPurchaseData());

        ShadowBillingClient.owned.add(new Purchase(RECEIPT, "sig"));
        // ConfirmPurchase finds the re-added receipt among the owned purchases and exposes it
        // straight away.
        assertTrue(billing.ConfirmPurchase());
        assertEquals(RECEIPT, billing.GetPurchaseData());
        assertFalse(billing.IsOldReceipt());
        assertTrue(billing.DeleteAllTransactions());
        // EndConnection leaves no purchase data behind.
        billing.EndConnection();
        assertEquals("", billing.GetPurchaseData());
    }

    @Test
    public void withoutPlayServicesNothingStartsAndUnpaidStoreSellsNothing() throws Exception {
        // Without Play services, Initialize fails at once and sets the error flag, billing stays
        // unsupported, and requests are refused.
        ShadowGoogleApiAvailability.setPresent(false);
        assertFalse(billing.Initialize(activity));
        assertTrue(billing.IsError());
        assertFalse(billing.IsBillingSupported());
        assertFalse(billing.ProductsRequest("gem"));

        ShadowGoogleApiAvailability.setPresent(true);
        // With no products registered the store sells nothing: a comma-separated request for two
        // ids succeeds but returns no products and no error.
        ShadowBillingClient.products.clear();
        assertTrue(billing.Initialize(activity));
        awaitReceive();
        assertTrue(billing.IsBillingSupported());
        assertTrue(onMain(() -> billing.ProductsRequest("gem,coin")));
        awaitReceive();
        assertFalse(billing.IsError());
        assertEquals(0, billing.GetProductCount());
        assertFalse(billing.BuyProductItem("gem"));
        assertFalse(billing.ConfirmPurchase());
        // The consume request is still sent and returns true; the failure arrives with the reply,
        // as ITEM_NOT_OWNED.
        assertTrue(billing.ConsumePurchase("tok"));
        awaitReceive();
        assertTrue(billing.IsError());
        assertEquals(BillingResponseCode.ITEM_NOT_OWNED, billing.GetResponseCode());
    }

    @Test
    public void singleRequestGateAndUnknownProduct() throws Exception {
        // "coin" was never loaded, so buying it is refused before any request is made.
        assertFalse(billing.BuyProductItem("coin"));
        // The shadow answers on the main looper, so inside this block the first request stays
        // open, and the second request, the buy and the consume are all refused.
        onMain(() -> {
            assertTrue(billing.ProductsRequest("gem"));
            assertFalse(billing.ProductsRequest("gem"));
            assertFalse(billing.BuyProductItem("gem"));
            assertFalse(billing.ConsumePurchase("tok"));
            return null;
        });
        // Waits for the open request's reply so that nothing is left pending.
        awaitReceive();
    }

    @Test
    public void unansweredRequestTimesOutAsServiceUnavailable() throws Exception {
        // The main looper stays busy, so the store's answer comes too late.
        onMain(() -> {
            assertTrue(billing.ProductsRequest("gem"));
            // With the main looper held, the first 99 IsReceive calls return false and the 100th
            // reports the request as answered, with an error and SERVICE_UNAVAILABLE.
            for (int i = 1; i < 100; i++) {
                assertFalse(billing.IsReceive());
            }
            assertTrue(billing.IsReceive());
            assertTrue(billing.IsError());
            assertEquals(BillingResponseCode.SERVICE_UNAVAILABLE, billing.GetResponseCode());
            return null;
        });
    }

    @Test
    public void purchaseUpdatesPerResponseCode() throws Exception {
        buy();
        // A purchase not in the completed state counts as an error with ITEM_NOT_OWNED.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(new Purchase(PENDING, "")));
        assertTrue(billing.IsError());
        assertEquals(BillingResponseCode.ITEM_NOT_OWNED, billing.GetResponseCode());

        buy();
        // ITEM_ALREADY_OWNED with no purchase list is passed on as the response code and leaves
        // the purchase data empty.
        billing.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertEquals(BillingResponseCode.ITEM_ALREADY_OWNED, billing.GetResponseCode());
        assertEquals("", billing.GetPurchaseData());

        buy();
        // When nothing is owned, USER_CANCELED sets the cancel flag and not the error flag.
        billing.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        assertTrue(billing.IsCancel());
        assertFalse(billing.IsError());

        // If the shadow already owns a receipt, the same cancel sets neither flag and exposes that
        // receipt instead.
        ShadowBillingClient.owned.add(new Purchase(RECEIPT, "sig"));
        buy();
        billing.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        assertFalse(billing.IsCancel());
        assertFalse(billing.IsError());
        assertEquals(RECEIPT, billing.GetPurchaseData());
    }
}
