package host;

import android.app.Activity;
import android.content.Intent;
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
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the host, not of the app: the Play Store's billing, which is not rebuilt, as Play
 * Billing 8 reaches it. It answers an account that has bought nothing, a moment later on the main
 * looper as the store does: the connection is set up, nothing is sold, nothing is owned, a buy
 * answers item unavailable and a consume item not owned. A test that goes down the paid paths puts
 * products and purchases here from its own code; each launch of the app starts
 * unpaid.
 */
@Implements(className = "com.android.billingclient.api.BillingClientImpl", isInAndroidSdk = false)
public class ShadowBillingClient {
    public static List<ProductDetails> products = new ArrayList<>();
    public static List<Purchase> owned = new ArrayList<>();

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    static void answer(Runnable answer) {
        new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            new Handler(Looper.getMainLooper()).post(answer);
        }).start();
    }

    @Implementation
    public boolean isReady() {
        return true;
    }

    @Implementation
    public void startConnection(BillingClientStateListener listener) {
        answer(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    @Implementation
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        answer(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK),
                QueryProductDetailsResult.create(products, Collections.emptyList())));
    }

    /** A buy opens the store's purchase screen, as the client does, while something is on sale. */
    @Implementation
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (products.isEmpty()) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        activity.startActivity(new Intent(activity, ProxyBillingActivity.class));
        return result(BillingResponseCode.OK);
    }

    @Implementation
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        answer(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(owned)));
    }

    @Implementation
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        boolean consumed = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(token));
        answer(() -> listener.onConsumeResponse(
                result(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), token));
    }

    @Implementation
    public void endConnection() {
    }

    public static void reset() {
        products = new ArrayList<>();
        owned = new ArrayList<>();
    }
}
