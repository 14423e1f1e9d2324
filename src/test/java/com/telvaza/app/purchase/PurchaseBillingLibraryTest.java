package com.telvaza.app.purchase;

import static com.telvaza.app.purchase.PurchaseAndroidTest.onMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.common.GoogleApiAvailability;
import com.telvaza.app.TartNativeActivity;

import host.AndroidHost;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;

/**
 * Goes behind the Play services check: Play services are present, and the store that the billing
 * client talks to answers with the products and purchases of this test, a moment later on the
 * main looper, as the store does.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = {PurchaseBillingLibraryTest.PlayServicesPresent.class, PurchaseBillingLibraryTest.TestStore.class},
        instrumentedPackages = {"com.android.billingclient.api.BillingClientImpl", "com.google.android.gms.common.GoogleApiAvailability"})
public class PurchaseBillingLibraryTest {
    static final String RECEIPT = "{\"orderId\":\"o1\",\"productId\":\"gem\",\"purchaseState\":0,\"purchaseToken\":\"tok\",\"obfuscatedAccountId\":\"player-1\"}";
    static final String PENDING = "{\"orderId\":\"o2\",\"productId\":\"gem\",\"purchaseState\":4,\"purchaseToken\":\"tok2\"}";

    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return 0;
        }
    }

    @Implements(className = "com.android.billingclient.api.BillingClientImpl")
    public static class TestStore {
        static List<ProductDetails> products = new ArrayList<>();
        static List<Purchase> owned = new ArrayList<>();
        static boolean silent = false;

        static BillingResult result(int code) {
            return BillingResult.newBuilder().setResponseCode(code).build();
        }

        static void answer(Runnable answer) {
            if (silent) return;
            new Thread(() -> {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                new Handler(Looper.getMainLooper()).post(answer);
            }).start();
        }

        @Implementation
        public boolean isReady() { return true; }

        @Implementation
        public void startConnection(BillingClientStateListener listener) {
            answer(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
        }

        @Implementation
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
            answer(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK),
                    QueryProductDetailsResult.create(products, Collections.emptyList())));
        }

        @Implementation
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            return result(BillingResponseCode.OK);
        }

        @Implementation
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            answer(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
        }

        @Implementation
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            answer(() -> listener.onConsumeResponse(result(BillingResponseCode.OK), params.getPurchaseToken()));
        }

        @Implementation
        public void endConnection() {
        }
    }

    private PurchaseBillingLibrary billing;

    private void awaitReceive() throws InterruptedException {
        while (!billing.IsReceive()) {
            Thread.sleep(10);
        }
    }

    private void buy() throws Exception {
        assertTrue(billing.BuyProductItem("gem"));
    }

    @Before
    public void initialize() throws Exception {
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        TestStore.products = new ArrayList<>(Collections.singletonList(details.newInstance(
                "{\"productId\":\"gem\",\"type\":\"inapp\",\"title\":\"Gem\",\"name\":\"Gem\",\"description\":\"A gem\","
                        + "\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":1200000,\"priceCurrencyCode\":\"JPY\",\"formattedPrice\":\"JP¥1\"}}")));
        TestStore.owned = new ArrayList<>();
        TestStore.silent = false;
        Activity activity = onMain(() -> {
            return AndroidHost.<TartNativeActivity>launch().get();
        });
        billing = new PurchaseBillingLibrary();
        billing.Initialize(activity);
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
        assertEquals("", billing.GetProductDataTitle(1));

        assertTrue(billing.SetDeveloperPayload("player-1"));
        buy();
        billing.onPurchasesUpdated(TestStore.result(BillingResponseCode.OK), Collections.singletonList(new Purchase(RECEIPT, "sig")));
        assertTrue(billing.IsReceive());
        assertFalse(billing.IsError());
        assertEquals(RECEIPT, billing.GetPurchaseData());
        assertEquals("sig", billing.GetDataSignature());
        assertTrue(billing.ConsumePurchase("tok"));
        awaitReceive();
        assertEquals("", billing.GetPurchaseData());

        TestStore.owned.add(new Purchase(RECEIPT, "sig"));
        assertTrue(billing.ConfirmPurchase());
        assertEquals(RECEIPT, billing.GetPurchaseData());
        assertFalse(billing.IsOldReceipt());
        assertTrue(billing.DeleteAllTransactions());
        billing.EndConnection();
        assertEquals("", billing.GetPurchaseData());
    }

    @Test
    public void singleRequestGateAndUnknownProduct() throws Exception {
        assertFalse(billing.BuyProductItem("coin"));
        onMain(() -> {
            assertTrue(billing.ProductsRequest("gem"));
            assertFalse(billing.ProductsRequest("gem"));
            assertFalse(billing.BuyProductItem("gem"));
            assertFalse(billing.ConsumePurchase("tok"));
            return null;
        });
        awaitReceive();
    }

    @Test
    public void unansweredRequestTimesOutAsServiceUnavailable() throws Exception {
        TestStore.silent = true;
        assertTrue(billing.ProductsRequest("gem"));
        for (int i = 1; i < 100; i++) {
            assertFalse(billing.IsReceive());
        }
        assertTrue(billing.IsReceive());
        assertTrue(billing.IsError());
        assertEquals(BillingResponseCode.SERVICE_UNAVAILABLE, billing.GetResponseCode());
    }

    @Test
    public void purchaseUpdatesPerResponseCode() throws Exception {
        buy();
        billing.onPurchasesUpdated(TestStore.result(BillingResponseCode.OK), Collections.singletonList(new Purchase(PENDING, "")));
        assertTrue(billing.IsError());
        assertEquals(BillingResponseCode.ITEM_NOT_OWNED, billing.GetResponseCode());

        buy();
        billing.onPurchasesUpdated(TestStore.result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertEquals(BillingResponseCode.ITEM_ALREADY_OWNED, billing.GetResponseCode());
        assertEquals("", billing.GetPurchaseData());

        buy();
        billing.onPurchasesUpdated(TestStore.result(BillingResponseCode.USER_CANCELED), null);
        assertTrue(billing.IsCancel());
        assertFalse(billing.IsError());

        TestStore.owned.add(new Purchase(RECEIPT, "sig"));
        buy();
        billing.onPurchasesUpdated(TestStore.result(BillingResponseCode.USER_CANCELED), null);
        assertFalse(billing.IsCancel());
        assertFalse(billing.IsError());
        assertEquals(RECEIPT, billing.GetPurchaseData());
    }
}
