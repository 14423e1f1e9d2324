/*
 * Wraps Google Play Billing for one-time in-app products behind a polling interface: a caller
 * starts an operation (connect, product query, purchase or consume), then calls IsReceive
 * repeatedly until it returns true, and then reads IsError, GetResponseCode and the getters. All
 * state lives in static fields shared by every instance. requestType marks the single outstanding
 * asynchronous request, and each billing callback fills the result fields and resets it to 0.
 * Initialize must succeed before the other calls. ConfirmPurchase and DeleteAllTransactions work
 * differently: they block the calling thread on a shared ResponseWaiter until
 * onQueryPurchasesResponse delivers the purchase query.
 */
package com.telvaza.app.purchase;

import android.app.Activity;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PurchaseBillingLibrary implements        BillingClientStateListener,
                                                      ConsumeResponseListener,
                                                      PurchasesUpdatedListener,
                                                      PurchasesResponseListener,
                                                      ProductDetailsResponseListener {
    /**
     * Built by Initialize and rebuilt by ProductsRequest when the connection is lost, so other
     * code must read it from this field each time rather than keep a reference.
     */
    private static BillingClient billingClient = null;
    /**
     * Replaced only by a successful product query. BuyProductItem and the GetProductData getters
     * look products up here by position.
     */
    private static List<ProductDetails> productDetailsList = null;
    /**
     * Mirrors the size of productDetailsList and bounds every index into it. While it is 0 no
     * product can be bought or read.
     */
    private static int productCount = 0;
    private static Activity activity = null;
    private static boolean connected = false;
    private static boolean initialized = false;
    private static int requestType = 0;            // 0.none 1.Initialize 2.Product 3.Purchase 4.Consume
    private static QueryProductDetailsParams.Builder pendingQueryBuilder = null;
    /**
     * Number of IsReceive polls a request may take before it is reported as a local timeout. Each
     * request that starts a wait resets timeoutCounter to this value.
     */
    final int timeoutPolls = 100;
    /**
     * 0 means no timeout is running. Values above 1 count down once per IsReceive call, and 1
     * triggers the timeout.
     */
    private static int timeoutCounter = 0;
    private static boolean error = false;
    private static int responseCode = 0;
    private static boolean oldReceipt = false;
    private static boolean canceled = false;
    /**
     * Number of purchases held in the purchases list. When it is 0 or less, GetPurchaseData and
     * GetDataSignature return an empty string.
     */
    private static int purchaseCount = 0;
    private static List<Purchase> purchases = null;
    private static String developerPayload = "";
    /**
     * Filled from the activity during Initialize.
     */
    private static String packageName = "";

    /**
     * One waiter is created by the first constructed instance and is then shared by all instances,
     * because the field is static.
     */
    private static ResponseWaiter waiter = null;  // queryPurchases の結果を受け取るために利用します。

    /**
     * Monitor object that hands a boolean result from the billing callback thread to a thread
     * blocked in awaitResponse. deleteMode tells the callback which handler to run.
     */
    class ResponseWaiter {
        boolean result = false;
        // true: 結果を消費処理 (DeleteAllTransactions) で扱う
        boolean deleteMode = false;

        public ResponseWaiter() {

        }

        /**
         * The result is stored before notify, so the woken thread reads the new value through
         * getResult.
         */
        void notifyResult(boolean result) {
            // 結果をセットしてから、待っているスレッドを起こす
            setResult(result);
            synchronized (this) {
                notify();
            }
        }

        synchronized boolean isDeleteMode() { return deleteMode; }

        synchronized boolean  getResult() {
            return result;
        }

        synchronized void setDeleteMode(boolean deleteMode) {
            this.deleteMode = deleteMode;
        }
        synchronized void setResult(boolean result) {
            this.result = result;
        }

        void resetResult() {
            setResult(false);
        }

        /**
         * Blocks until notifyResult is called on this object. An interrupt is swallowed, and the
         * caller then reads whatever result is currently set.
         */
        void awaitResponse() {
            // wait() はモニタを保持している必要があるため synchronized(this) {} で囲む
            synchronized (this) {
                try {
                    this.wait();
                } catch(InterruptedException ex) {
                    // nothing
                }
            }
        }
    }

    public PurchaseBillingLibrary() {
        if(waiter == null) {
            waiter = new ResponseWaiter();
        }
    }

    private static void log(String format, Object... args){
        String.format(format, args);
    }

    static void logArgs(String message, Object[] args) {
        log(message, args);
    }

    /**
     * Returns true only when Play services reports SUCCESS. Any other code, or an exception while
     * checking, yields false.
     */
    private static boolean checkPlayServices(Activity activity){
        log("checkPlayServices");
        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity);
            if (resultCode == ConnectionResult.SUCCESS) {
                return true;
            } else {
                if (!googleApiAvailability.isUserResolvableError(resultCode)) {
                    log("This device is not supported.");
                }
                log("resultCode=" + resultCode);
                return false;
            }
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Checks Play services before the already-initialized check, so a failing check also clears
     * initialized and connected. On success it marks requestType 1 and starts the connection;
     * onBillingSetupFinished later clears requestType, which makes IsReceive return true.
     */
    public boolean Initialize(Activity act){
        log("[Info] PurchaseBillingLibrary Initialize");
        if (!checkPlayServices(act)){
            log("[Error] checkPlayServices");
            initialized = false;
            connected = false;
            error = true;
            return false;       
        }

        // initialized stays true after EndConnection, so a second Initialize is refused. Later
        // requests reconnect through ProductsRequest instead.
        if (initialized){
            log("[Error] already Initialize");
            return false;
        }
        requestType = 1;
        timeoutCounter = timeoutPolls;
        connected = false;
        error = false;
        responseCode = 0;
        activity = act;
        packageName = activity.getPackageName();
        billingClient = BillingClient
                .newBuilder(act)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // Set before startConnection so that the setup callback and the other entry points see an
        // initialized client.
        initialized = true;
        billingClient.startConnection(this);     //next BillingClientStateListener()
        return true;
    }

    public boolean IsBillingSupported(){
        if (!initialized){
            log("[Error] Dont initialized");
            return false;
        }
        // Reports whether the client is connected right now, not whether a product query has
        // succeeded.
        return billingClient.isReady();
    }

    /**
     * keys is a comma-separated list of in-app product ids, split without trimming. For example,
     * "gem,coin" queries two products, while "gem, coin" queries "gem" and " coin". The result
     * arrives in onProductDetailsResponse.
     */
    public boolean ProductsRequest(String keys){
        if (!initialized){
            log("[Error] Dont Initialized");
            return false;
        }

        // Only one asynchronous request may be outstanding. While requestType is non-zero a new
        // query is refused.
        if (requestType != 0) {
            log("[Error] ProductsRequest already requested type:%d", requestType);
            return false;
        }

        requestType = 2;
        timeoutCounter = timeoutPolls;
        // Cleared up front, so a failed query leaves no products readable.
        productCount = 0;
        error = false;
        responseCode = 0;

        List<String> productIds = Arrays.asList(keys.split(","));
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for(String sku : productIds){
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }
        QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder().setProductList(productList);
        // When the connection has dropped, the builder is kept in pendingQueryBuilder and a fresh
        // client is connected. onBillingSetupFinished then issues the query, because requestType
        // is still 2.
        if (connected && billingClient.isReady()) {
            billingClient.queryProductDetailsAsync(
                    params.build(),this);               // next ProductDetailsResponseListener
        }else {
            pendingQueryBuilder = params;
            log("[Warning] re startConnection");
            billingClient = BillingClient
                    .newBuilder(activity)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
            billingClient.startConnection(this);    //next BillingClientStateListener()
        }
        return true;
    }
    //adding to developer payload of purchase
    public boolean SetDeveloperPayload(String payload){
        log("SetDeveloperPayload(ObfuscatedAccountId):" + payload);
        developerPayload = payload;
        return true;
    }
    /**
     * The id must match a product from the last successful ProductsRequest. Before one,
     * productCount is 0, the search finds nothing and the method returns false. The outcome
     * arrives in onPurchasesUpdated.
     */
    public boolean BuyProductItem(String productId) {
        log("BuyProductItem:"+productId);

        if (requestType != 0) {
            log("[Error] BuyProductItem already requested type:%d", requestType);
            return false;
        }

        //find productIds index
        int index = -1;
        // Linear search by product id. The first match wins.
        for(int i = 0; i < productCount; i++){
            String sku = productDetailsList.get(i).getProductId().toString();
            if ( sku.equals(productId)){
                index = i;
                break;
            }
        }
        if (index < 0){
            log("[Error] Dont productDetailsList:"+productId);
            return false;
        }
        requestType = 3;
        timeoutCounter = timeoutPolls;
        purchaseCount = 0;
        canceled = false;
        // The result is preset to failure, so it reads as SERVICE_UNAVAILABLE until
        // onPurchasesUpdated writes the real outcome.
        error = true;
        responseCode = BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;

        //BillingParams
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetailsList.get(index))
                .build()
        );
        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList);

        //Account identifiers
        if (!developerPayload.isEmpty()) {
            flowParams.setObfuscatedAccountId(developerPayload);
        }

        //BuyID launch
        BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams.build());   //next PurchasesUpdatedListener
        // A non-OK launch is reported only through the return value. error and responseCode keep
        // their preset failure values.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
            log("[Error] launchBillingFlow responseCode:%d", billingResult.getResponseCode());
            return false;
        }
        return true;
    }

    /**
     * Called repeatedly by the caller until it returns true. With timeoutPolls at 100, polls 1 to
     * 99 count the counter down from 100 to 1, and poll 100 reports the timeout. A callback that
     * arrives first sets the counter to 0, so no timeout fires.
     */
    public boolean IsReceive(){
        // PurchaseBillingLibrary is async !!!!

        // 1.For timeout
        if (timeoutCounter > 1){
            timeoutCounter--;
        }else if (timeoutCounter == 1){
            // On timeout the result becomes SERVICE_UNAVAILABLE, and EndConnection clears
            // requestType so that new requests are accepted.
            log("[Error] Local timeout requestType_ %d", requestType);
            error = true;
            responseCode = BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
            EndConnection();
            return true;
        }
        // 2.Return
        if(requestType == 0)return true;
        return false;
    }

    public int GetProductCount(){
        return productCount;
    }

    public boolean IsError(){
        return error;
    }

    public int GetResponseCode(){
        log("[Info] GetResponseCode:%d", responseCode);
        return responseCode;
    }

    /**
     * Runs on the billing callback after a product query, whether issued directly or from
     * onBillingSetupFinished. On success it replaces the product list. On failure the old list is
     * kept, but productCount was already zeroed by ProductsRequest, so it stays unreachable.
     */
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
            productDetailsList = queryProductDetailsResult.getProductDetailsList();
            productCount = productDetailsList.size();
            log("product num:%d", productCount);
        }else{
            error = true;
            responseCode = billingResult.getResponseCode();
            log("[Error] failure queryProductDetailsAsync %d", responseCode);
        }
        // Clearing requestType and the timeout completes the request, and the next IsReceive
        // returns true.
        requestType = 0;
        timeoutCounter = 0;
    }

    /**
     * Returns "" when index is at or beyond productCount. The index follows the order of the
     * product details list returned by the query.
     */
    public String GetProductDataTitle(int index){
        if (index >= productCount){
            log("[Error] GetProductData over index %d/%d", index, productCount);
            return "";
        }
        return productDetailsList.get(index).getTitle();
    }

    public String GetProductDataFormattedPrice(int index){
        if (index >= productCount){
            log("[Error] GetProductData over index %d/%d", index, productCount);
            return "";
        }
        // One-time offer details are read here because every product is queried as INAPP.
        return productDetailsList.get(index).getOneTimePurchaseOfferDetails().getFormattedPrice();
    }

    public String GetProductDataPriceCurrencyCode(int index){
        if (index >= productCount){
            log("[Error] GetProductData over index %d/%d", index, productCount);
            return "";
        }
        return productDetailsList.get(index).getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
    }

    public String GetProductDataProductId(int index){
        if (index >= productCount){
            log("[Error] GetProductData over index %d/%d", index, productCount);
            return "";
        }
        return productDetailsList.get(index).getProductId();
    }

    /**
     * The amount is in micros, where 1,000,000 micros make one currency unit. For example, 1990000
     * stands for 1.99 in the currency given by GetProductDataPriceCurrencyCode. Returns 0 for an
     * out-of-range index.
     */
    public long GetProductDataPriceAmountMicros(int index){
        if (index >= productCount){
            log("[Error] GetProductData over index %d/%d", index, productCount);
            return 0;
        }
        return productDetailsList.get(index).getOneTimePurchaseOfferDetails().getPriceAmountMicros();
    }

    /**
     * Only the first purchase of the last result is exposed, even when purchaseCount is larger.
     */
    public String GetPurchaseData(){
        if (purchaseCount <= 0){
            log("[Error] Dont Purchase Data");
            return "";
        }
        String json = purchases.get(0).getOriginalJson();
        log("GetPurchaseData:"+json);
        return json;
    }

    public String GetDataSignature(){
        if (purchaseCount <= 0){
            log("[Error] Dont Purchase Data");
            return "";
        }
        String signature = purchases.get(0).getSignature();
        log("GetDataSignature:"+signature);
        return signature;
        }

    /**
     * The state of the first purchase alone decides the outcome. PURCHASED gives success, PENDING
     * is reported as an error with ITEM_NOT_OWNED, and both return true. An empty list returns
     * false with error cleared and code 0. A non-OK response returns false and leaves the failure
     * that ConfirmPurchase preset.
     */
    private boolean handleQueryPurchases(int responseCode, List<Purchase> purchases) {
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            log("[Error] queryPurchases Response:%d", responseCode);
        } else {
            if (purchases.size() > 0) {
                if (purchases.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchaseCount = purchases.size();
                    // The parameters shadow the static fields of the same names, so the fields are
                    // written through the class name and this.
                    PurchaseBillingLibrary.purchases = purchases;
                    error = false;
                    this.responseCode = BillingClient.BillingResponseCode.OK;
                    log("[info] queryPurchases purchasesCount_:%d", purchaseCount);
                    AccountIdentifiers accountIdentifiers = purchases.get(0).getAccountIdentifiers();
                    if (accountIdentifiers != null && accountIdentifiers.getObfuscatedAccountId() != null
                            && !accountIdentifiers.getObfuscatedAccountId().isEmpty()) {
                        log("[info] queryPurchases ObfuscatedAccountId:" + accountIdentifiers.getObfuscatedAccountId());
                    } else {
                        oldReceipt = true;
                        log("[info] queryPurchases isOldReceipt");
                    }
                    return true;
                } else if ( purchases.get(0).getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    purchaseCount = purchases.size();
                    PurchaseBillingLibrary.purchases = purchases;
                    error = true;
                    this.responseCode = BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
                    log("[info] queryPurchases PENDING item 0 / %d", purchaseCount);
                    return true;
                } else {
                    log("[Error] queryPurchases Unknown state %d", purchases.get(0).getPurchaseState());
                }
            } else {
                error = false;
                this.responseCode = 0;
                log("[info] queryPurchases no purchases");
            }
        }
        return false;
    }

    // for deleting purchases
    private boolean consumePurchases(int responseCode, List<Purchase> purchases) {
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            log("[Error] queryPurchases Response:%d", responseCode);
        } else {
            if (purchases.size() == 0) {
                log("[Info] Non transactions");
                return true;
            }

            for (int i = 0; i < purchases.size(); ++i) {
                final Purchase purchase = purchases.get(i);
                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PURCHASED:
                        log("[Info] PURCHASED %s", purchases.get(i).getProducts().get(0));
                        // Each consume uses its own anonymous listener, so these results never
                        // touch requestType or the polled result fields.
                        final ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String s) {
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    logArgs("[Error] failure consume code %d : %s", new Object[]{billingResult.getResponseCode(), purchase.getProducts().get(0)});
                                } else {
                                    logArgs("[Info] success consume %s", new Object[]{purchase.getProducts().get(0)});
                                }
                            }
                        });
                        break;
                    case Purchase.PurchaseState.PENDING:
                        log("[Info] PENDING %s", purchases.get(i).getProducts().get(0));
                        break;
                    default:
                        log("[Error] %d : Unknown state %d", i, purchases.get(i).getPurchaseState());
                        break;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Synchronous: blocks the calling thread until onQueryPurchasesResponse hands back the
     * handleQueryPurchases result. The result is preset to ERROR, so a client that is not ready
     * returns false with error set.
     */
    public boolean ConfirmPurchase(){
        log("PurchaseBillingLibrary ConfirmPurchase");
        if (!initialized){
            log("[Error] Dont Initialized");
            return false;
        }
        purchaseCount = 0;
        error = true;
        responseCode = BillingClient.BillingResponseCode.ERROR;
        // Cleared here so that only the receipt found by this query can set the old-receipt flag.
        PurchaseBillingLibrary.oldReceipt = false;

        if (!billingClient.isReady()) {
            log("queryPurchases: BillingClient is not ready");
            return false;
        }
        QueryPurchasesParams params = QueryPurchasesParams
                .newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(params, this);    //next onQueryPurchasesResponse
        waiter.awaitResponse();        // 結果が得られるまでこの行で処理が止まります
        return waiter.getResult();          //record wait
    }

    /**
     * Synchronous like ConfirmPurchase. It turns on delete mode so that the purchase query
     * callback consumes every purchased item, and returns whether the query succeeded. It does not
     * wait for the consumes to finish.
     */
    public boolean DeleteAllTransactions(){
        log("PurchaseBillingLibrary DeleteAllTransactions");
        if (!initialized){
            log("[Error] Dont Initialized");
            return false;
        }
        if (requestType != 0) {
            log("[Error] already requested type:%d", requestType);
            return false;
        }

        if (!billingClient.isReady()) {
            log("queryPurchases: BillingClient is not ready");
            return false;
        }
        // purchase 削除時に利用。
        waiter.setDeleteMode(true);
        QueryPurchasesParams params = QueryPurchasesParams
                .newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(params, this);    //next onQueryPurchasesResponse
        waiter.awaitResponse();          //record wait
        // Reset after waking, so a later ConfirmPurchase is handled as a status check again.
        waiter.setDeleteMode(false);
        return waiter.getResult();
    }

    /**
     * Consumes one purchase by its token. The outcome arrives in onConsumeResponse and is read
     * through IsReceive and IsError.
     */
    public boolean ConsumePurchase(String token){
        if (!initialized){
            log("[Error] Dont Initialized");
            return false;
        }
        if (requestType != 0) {
            log("[Error] ConsumePurchase already requested type:%d", requestType);
            return false;
        }
        requestType = 4;
        timeoutCounter = timeoutPolls;

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(token)
                .build();
        billingClient.consumeAsync(consumeParams, this);    //next ConsumeResponseListener

        return true;
    }

    /**
     * Set only when a purchase is canceled with no purchase found afterwards. It is reset only by
     * the next BuyProductItem.
     */
    public boolean IsCancel(){
        return canceled;
    }

    public boolean IsOldReceipt(){
        return oldReceipt;
    }

    /**
     * Clears any outstanding request and the timeout. The client is closed only if it was
     * initialized and is ready, and initialized is left true.
     */
    public void EndConnection(){
        log("[Info] EndConnection");
        connected = false;
        requestType = 0;
        timeoutCounter = 0;
        purchaseCount = 0;
        if (initialized && billingClient.isReady())billingClient.endConnection();
    }

    /**
     * canceled and purchaseCount are left untouched.
     */
    public void ClearReceiveFlag(){
        log("[Info] ClearReceiveFlag");
        error = false;
        responseCode = 0;
        oldReceipt = false;
    }

    //-------- Callback for 3rd Payment ----------
    @Override
    public void onBillingServiceDisconnected() {
        // A pending product query keeps requestType 2, so the next successful setup can still send
        // it. Any other request is dropped. The timeout is stopped in both cases.
        log("[Info] Service Disconnected");
        connected = false;
        timeoutCounter = 0;
        if (requestType != 2){//Product
            requestType = 0;
        }
    }

    /**
     * Completes the connection started by Initialize or ProductsRequest. A failed setup only
     * records the error and leaves requestType as it was.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        log("[Info] Service Connection");
        timeoutCounter = 0;
        // Result
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
            error = true;
            responseCode = billingResult.getResponseCode();
            log("[Error] failure onBillingSetupFinished %d", responseCode);
            return;
        }
        connected = true;

        switch (requestType){
            case 1:     //Initialize
                requestType = 0;
                break;
            case 2:     //Product
                // The builder saved by ProductsRequest is used, and the timeout restarts so that
                // the query gets a full timeoutPolls of polls.
                QueryProductDetailsParams.Builder params = pendingQueryBuilder;
                billingClient.queryProductDetailsAsync(
                        params.build(),
                        this);
                timeoutCounter = timeoutPolls;
                break;
            default:
                log("[Warning] requestType_");
                requestType = 0;
                break;
        }
    }

    /**
     * Receives the result of ConsumePurchase. A response that arrives without requestType 4 only
     * flags an error. Success clears purchaseCount, so the purchase data getters return ""
     * afterwards. error is not cleared on success.
     */
    @Override
    public void onConsumeResponse(BillingResult billingResult, String s) {
        log("PurchaseBillingLibrary ConsumeResponseListener onConsumeResponse");
        if (requestType != 4) {
            log("[Error] not Purchases start! requestType_:%d", requestType);
            error = true;
        }else{
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    purchaseCount = 0;
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingClient.BillingResponseCode.NETWORK_ERROR:
                    error = true;
                    responseCode = billingResult.getResponseCode();
                    log("[Warning] failure Consume by network:%d", responseCode);
                    break;
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    error = true;
                    responseCode = billingResult.getResponseCode();
                    log("[Warning] failure Consume:%d", responseCode);
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                default:
                    error = true;
                    responseCode = billingResult.getResponseCode();
                    log("[Error] failure Consume:%d", responseCode);
                    break;
            }
        }
        requestType = 0;
        timeoutCounter = 0;
    }

    /**
     * Receives the outcome of launchBillingFlow. As in handleQueryPurchases, the state of the
     * first purchase decides the result.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        //Purchase
        log("PurchaseBillingLibrary onPurchasesUpdated");
        if (requestType != 3) {
            error = true;
            log("[Error] not Purchases start! requestType_:%d", requestType);
        }else{
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (list.size() > 0) {
                    if (list.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        purchaseCount = list.size();
                        purchases = list;
                        error = false;
                        responseCode = BillingClient.BillingResponseCode.OK;
                        log("[info] onPurchasesUpdated purchasesCount_:%d", purchaseCount);
                    } else if (list.get(0).getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        purchaseCount = list.size();
                        purchases = list;
                        error = true;
                        responseCode = BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
                        log("[info] onPurchasesUpdated PENDING item 0 / %d", purchaseCount);
                    } else {
                        error = true;
                        responseCode = BillingClient.BillingResponseCode.ERROR;
                        log("[Error] onPurchasesUpdated Unknown state %d", list.get(0).getPurchaseState());
                    }
                } else {
                    error = true;
                    responseCode = BillingClient.BillingResponseCode.ERROR;
                    log("[Error] queryPurchases no purchases");
                }
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                purchaseCount = 0;
                error = true;
                responseCode = billingResult.getResponseCode();
                log("[Warning] failure Purchases:ITEM_ALREADY_OWNED(%d)", responseCode);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:           // Canceled
                // A cancel is checked with a synchronous purchase query. If a purchase is found,
                // its state is kept. If the query succeeds with no purchases, responseCode is 0
                // and the purchase counts as a clean cancel. A failed query leaves the error that
                // ConfirmPurchase set.
                if (ConfirmPurchase()) {
                    log("[Error] queryPurchases no USER_CANCELED");
                } else if (responseCode == 0) {
                    purchaseCount = 0;
                    canceled = true;
                    error = false;
                }
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:        //Can not sold
                purchaseCount = 0;
                error = true;
                responseCode = billingResult.getResponseCode();
                log("[Warning] failure Purchases:%d", responseCode);
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:     //Network Error
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:    //Connection Error
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                purchaseCount = 0;
                error = true;
                responseCode = billingResult.getResponseCode();
                log("[Warning] failure Purchases by network:%d", responseCode);
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:     //Payment Disabled
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:   //OS API is older
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:         //API Settings Error
            default:
                purchaseCount = 0;
                error = true;
                responseCode = billingResult.getResponseCode();
                log("[Error] failure Purchases:%d", responseCode);
                break;
        }
        }
        requestType = 0;
        timeoutCounter = 0;
    }

    /**
     * Runs for both synchronous callers. It computes the result with the handler chosen by
     * deleteMode, then wakes the thread blocked in awaitResponse.
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchaseList) {
        log("onQueryPurchasesResponse: " + result.getDebugMessage() + "code=" + result.getResponseCode());

        // Cleared first, so a handler that returns false cannot leave a true result from an
        // earlier query.
        waiter.resetResult();
        boolean ret;

        // deleteMode のときは消費処理、それ以外は購入状態の確認
        if(waiter.isDeleteMode()) {
            ret = consumePurchases(result.getResponseCode(), purchaseList);
        } else {
            ret = handleQueryPurchases(result.getResponseCode(), purchaseList);
        }
                
        waiter.notifyResult(ret);
    }
}
