/*
 * Relays in-app billing requests from client components to the platform's in-app billing
 * interface, and answers each request with a reply Message that carries a Bundle. onStartCommand
 * records the package name and binds to the billing service, and the connection callback later
 * fills billingService; most billing methods return null or false while it is still null. Clients
 * send Message codes to IncomingHandler, which calls the SKU query, buy-intent, purchase-listing
 * and consume methods and sends their results to msg.replyTo. The fields responseCode, hasError,
 * userCancelled, activityResultReceived, hasPurchases and purchaseResult persist between messages,
 * so one message sets them and later ones (MSG_GETRESPONSECODE, MSG_ISERROR, MSG_ISCANCEL,
 * MSG_GETRECEIPTDATA) read them back.
 */
package com.telvaza.app.purchase;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseService extends Service {
   /**
    * Alias for this service, used by bindBillingService as the Context that owns the billing
    * binding.
    */
   final Context context = this;

   /**
    * Request codes taken from Message.what; each handled request replies with the same code so the
    * client can match the answer to the request.
    */
   public static final int MSG_ISBILLINGSUPPORTED = 0x01;
   public static final int MSG_CHECKSKUDETAILS = 0x02;
   public static final int MSG_BUYPRODUCTITEM = 0x03;
   public static final int MSG_GETPURCHASES = 0x04;
   public static final int MSG_CONFIRMPURCHASE = 0x05;
   public static final int MSG_CONSUMEPURCHASE = 0x06;
   public static final int MSG_DELETEALLTRANSACTION = 0x09;

   /**
    * The payload code stores a string for later buy intents; the two SKU-details codes read back
    * the list cached by the last MSG_CHECKSKUDETAILS without calling the billing service again.
    */
   public static final int MSG_DEVELOPERPAYLOAD = 0x1f;
   public static final int MSG_CHECKSKUDETAILS_COUNT = 0x15;
   public static final int MSG_CHECKSKUDETAILS_DATA = 0x16;

   /**
    * MSG_ACTIVITYRESULT delivers the purchase flow's result Bundle and gets no reply; the other
    * two codes share one handler case.
    */
   public static final int MSG_ACTIVITYRESULT = 0x29;
   public static final int MSG_GETRECEIPTDATA = 0x2a;
   public static final int MSG_GETDATASIGNATURE = 0x2b;

   /**
    * Status polls that only read flags left by earlier requests; MSG_CLEARRECEIVE resets them
    * before a new flow.
    */
   public static final int MSG_GETRESPONSECODE = 0x50;
   public static final int MSG_ISCANCEL = 0x51;
   public static final int MSG_ISERROR = 0x52;
   public static final int MSG_ISACTIVITYRECEIVE = 0x53;
   public static final int MSG_CLEARRECEIVE =  0x54;

   /**
    * Static, so it is shared by every instance; it stays empty until onStartCommand has run, and
    * every billing call passes it as the calling package.
    */
   private static String packageName = "";
   /**
    * Sent with each getBuyIntent call; it keeps its value until MSG_DEVELOPERPAYLOAD replaces it.
    */
   private static String developerPayload = "";
   /**
    * Gates MSG_GETRECEIPTDATA and MSG_GETDATASIGNATURE: set by getPurchases when at least one
    * purchase is owned and by every MSG_ACTIVITYRESULT, cleared at the start of getPurchases and
    * getBuyIntent.
    */
   private boolean hasPurchases = false;

   /**
    * Lets unbindBillingService call unbindService at most once per bind attempt.
    */
   private static boolean serviceBound = false;

   /**
    * Latest purchase data returned to clients; replaced by getPurchases, consumeAllPurchases and
    * MSG_ACTIVITYRESULT.
    */
   private Bundle purchaseResult = null;
   private boolean userCancelled = false;
   private boolean hasError = false;
   private boolean activityResultReceived = false;
   /**
    * Result code of the most recent billing call or activity result; -1 means none since start or
    * since MSG_CLEARRECEIVE.
    */
   private int responseCode = -1;

   IInAppBillingService billingService;
   /**
    * The binding is asynchronous, so billingService stays null until onServiceConnected runs and
    * becomes null again on disconnect; requests handled in between take the null branches.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
         @Override
         public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("PurchaseService", "ServiceConnection::onServiceConnected");
            billingService = IInAppBillingService.Stub.asInterface(service);
         }
         @Override
         public void onServiceDisconnected(ComponentName name) {
            billingService = null;
            Log.d("PurchaseService", "ServiceConnection::onServiceDisconnected");
         }
      };

   /**
    * JSON strings from the last SKU query; null before any query, and getBuyIntent refuses to run
    * while it is null.
    */
   ArrayList<String> skuDetailsList = null;
   int getSkuDetailsCount () {
      return (skuDetailsList == null) ? 0 : skuDetailsList.size();
   }

   /**
    * Only the whole string is trimmed before splitting on commas, so " gem,coin " yields "gem" and
    * "coin" but "gem, coin" yields "gem" and " coin" with its space kept.
    */
   Bundle querySkuDetails(String products) {
      if (billingService == null) {
         Log.d("PurchaseService", "CheckSkuDetails mService is null");
         return null;
      } else {
         Log.d("PurchaseService", "CheckSkuDetails::products + [" + products + "]");
      }
      {
         // Then get skudetails from Google Play.
         ArrayList<String> skuList = new ArrayList<String>();
         String[] items = products.trim().split(",");
         for( int i=0; i<items.length; i++)
            skuList.add(items[i]);

         Bundle querySkus = new Bundle();
         querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
         Log.d("PurchaseService", "CheckSkuDetails::querySkus + [" + querySkus + "]");
         Bundle skuDetails = new Bundle();
         try {
            // API version 3 with item type "inapp", the same version and type used by every other
            // billing call here.
            skuDetails = billingService.getSkuDetails(3, packageName, "inapp", querySkus);
            Log.d("PurchaseService", "CheckSkuDetails::skuDetails + [" + skuDetails + "]");
         } catch (RemoteException e) {
            e.printStackTrace();
         } catch (NullPointerException e) {
            Log.d("PurchaseService", "NullPointerException in CheckSkuDetails");
            e.printStackTrace();
         }

         // If the remote call threw, skuDetails is still the empty Bundle, so getInt gives 0 and
         // DETAILS_LIST reads as null, leaving the count at 0.
         responseCode = skuDetails.getInt("RESPONSE_CODE");
         Log.d("PurchaseService", "CheckSkuDetails::response + [" + responseCode + "]");
         skuDetailsList = skuDetails.getStringArrayList("DETAILS_LIST");
         Log.d("PurchaseService", "CheckSkuDetails::responseList + [" + skuDetailsList + "]");
         return  skuDetails;
      }
   }
    /**
     * The index must lie in 0 to getSkuDetailsCount() minus one, otherwise the list get throws;
     * with no cached list it returns an empty string.
     */
    String getSkuDetail(int index) {
      return (skuDetailsList == null) ? "" : skuDetailsList.get(index);
   }
   /**
    * Lists the owned "inapp" purchases, reads each purchase JSON's purchaseToken and passes it to
    * consumePurchase; it ignores those results and returns true whatever the outcome.
    */
   boolean consumeAllPurchases() {
       Bundle ownedItems = new Bundle();
       purchaseResult = new Bundle();
      try {
         // A null continuation token requests the first page; the returned token is only logged,
         // so later pages are not fetched.
         ownedItems = billingService.getPurchases(3, packageName, "inapp", null);
         Log.d("PurchaseService", "GetPurchases::ownedItems = [" + ownedItems + "]");
      } catch (RemoteException e) {
         e.printStackTrace();
      }

      int response = ownedItems.getInt("RESPONSE_CODE");
      Log.d("PurchaseService", "GetPurchases::response = [" + response + "]");
      if ( response == 0 ) {
         ArrayList<String> skuList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
         ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
         ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
         String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
         Log.d("PurchaseService", "GetPurchases::[" + skuList + "][" + purchaseDataList + "][" + signatureList + "][" + continuationToken + "]");
         int length = purchaseDataList.size();
         String signature = "";
         Log.d("PurchaseService", "GetPurchases::purchaseDataList.size() = [" + length + "]");
         for (int i = 0; i < length; i++) {
            String purchaseData = purchaseDataList.get(i);
            Log.d("PurchaseService", "GetPurchases::purchaseData = [" + purchaseData + "]");
            if (signatureList != null) {
               signature = signatureList.get(i);
               Log.d("PurchaseService", "GetPurchases::signature = [" + signature + "]");
            }
            String sku = skuList.get(i);
            Log.d("PurchaseService", "GetPurchases::sku = [" + sku + "]");
            Log.d("PurchaseService", "GetPurchases::putString:INAPP_PURCHASE_DATA ok");
            Log.d("PurchaseService", "GetPurchases::putString:INAPP_DATA_SIGNATURE ok");

            // When the purchase JSON cannot be parsed the token stays an empty string, which is
            // not null and so still reaches the billing consume call.
            String token = "";
            try {
               JSONObject purchaseObject = new JSONObject(purchaseData);
               token = purchaseObject.getString("purchaseToken");
               Log.d("PurchaseService", "token::token + [" + token + "]");
            } catch( JSONException e) {
               e.printStackTrace();
            }
            consumePurchase(token);
         }
      }
      return true;
   }

   /**
    * Returns true only when the billing service answers 0; with no connection or a null token it
    * returns false and leaves responseCode untouched.
    */
   boolean consumePurchase(String token) {
      boolean ret = false;
      if (billingService == null) {
         Log.d("PurchaseService", "ConsumePurchase mService is null");
         ret = false;
      } else if( token == null){
         ret = false;
      } else {
         try {
            responseCode = billingService.consumePurchase(3, packageName, token);
            Log.d("PurchaseService", "ConsumePurchase::ConsumePurchase + [" + responseCode + "]");
         } catch (RemoteException e) {
            e.printStackTrace();
         } catch (NullPointerException e) {
            Log.d("PurchaseService", "NullPointerException in ConsumePurchase");
            e.printStackTrace();
         }
         Log.d("PurchaseService", (responseCode == 0) ? "ConsumePurchase::ConsumePurchase + [RESULT_OK]" : "ConsumePurchase::ConsumePurchase + [something error occurs !!]");
         ret = responseCode == 0;
      }
      return ret;
   }

   /**
    * Builds a fresh purchaseResult whose "result" is true only when at least one purchase is
    * owned; returns null while billing is not connected.
    */
   Bundle getPurchases() {
      if (billingService == null) {
         Log.d("PurchaseService", "GetPurchases mService is null");
         return null;
      }
      hasPurchases = false;
      Bundle ownedItems = new Bundle();
      purchaseResult = new Bundle();
      try {
         ownedItems = billingService.getPurchases(3, packageName, "inapp", null);
         Log.d("PurchaseService", "GetPurchases::ownedItems = [" + ownedItems + "]");
      } catch (RemoteException e) {
         e.printStackTrace();
      } catch (NullPointerException e) {
         Log.d("PurchaseService", "NullPointerException in GetPurchases");
         e.printStackTrace();
      }

      responseCode = ownedItems.getInt("RESPONSE_CODE");
      Log.d("PurchaseService", "GetPurchases::response = [" + responseCode + "]");

      // Any non-zero code sets hasError and returns a Bundle whose "result" is false.
      switch (responseCode) {
         case 0:
            ArrayList<String> skuList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            Log.d("PurchaseService", "GetPurchases::[" + skuList + "][" + purchaseDataList + "][" + signatureList + "][" + continuationToken + "]");
            int length = purchaseDataList.size();
            String signature = null;
            Log.d("PurchaseService", "GetPurchases::purchaseDataList.size() = [" + length + "]");
            for (int i = 0; i < length; i++) {
               String purchaseData = purchaseDataList.get(i);
               Log.d("PurchaseService", "GetPurchases::purchaseData = [" + purchaseData + "]");
               if (signatureList != null) {
                  signature = signatureList.get(i);
                  Log.d("PurchaseService", "GetPurchases::signature = [" + signature + "]");
               }
               String sku = skuList.get(i);
               Log.d("PurchaseService", "GetPurchases::sku = [" + sku + "]");
               // The same keys are overwritten on each pass, so with three owned purchases only
               // the third purchase's data and signature remain in the Bundle.
               purchaseResult.putString("INAPP_PURCHASE_DATA", purchaseData);
               Log.d("PurchaseService", "GetPurchases::putString:INAPP_PURCHASE_DATA ok");
               purchaseResult.putString("INAPP_DATA_SIGNATURE", signature);
               Log.d("PurchaseService", "GetPurchases::putString:INAPP_DATA_SIGNATURE ok");
            }
            if (length > 0)
               hasPurchases = true;
            break;
         default:
            hasError = true;
            break;
      }
      purchaseResult.putBoolean("result", hasPurchases);
      Log.d("PurchaseService", "GetPurchases:: RESULT_OK");
      return purchaseResult;
   }
   /**
    * Needs an earlier SKU query, because it returns null while skuDetailsList is null; on success
    * it returns the billing Bundle, which holds the PendingIntent under BUY_INTENT.
    */
   Bundle getBuyIntent(String sku) {
      PendingIntent pendingIntent;
      if (billingService == null) {
         Log.d("PurchaseService", "GetBuyIntent mService is null");
         hasError = true;
         return null;
      }
      hasPurchases = false;
      if( skuDetailsList == null)
         return null;
      Log.d("PurchaseService", "GetBuyIntent sku = [" + sku + "]");
      // get buy intent.
      Bundle buyIntent = new Bundle();
      try {
         // The stored developerPayload goes with the request, so MSG_DEVELOPERPAYLOAD must come
         // before MSG_BUYPRODUCTITEM for a payload to be attached.
         buyIntent = billingService.getBuyIntent(3, packageName, sku, "inapp", developerPayload);
         responseCode = buyIntent.getInt("RESPONSE_CODE");
         if( responseCode == 0) {
            pendingIntent = buyIntent.getParcelable("BUY_INTENT");
         } else {
            Log.d("PurchaseService", "GetBuyIntent::something wrong !! " + responseCode);
            hasError = true;
            return null;
         }

      } catch (RemoteException e) {
         e.printStackTrace();
         hasError = true;
      } catch (NullPointerException e) {
         Log.d("PurchaseService", "NullPointerException in GetBuyIntent");
         e.printStackTrace();
         hasError = true;
      }
      Log.d("PurchaseService", "GetBuyIntent:: RESULT_OK");
      return  buyIntent;
   }

   /**
    * Stores the payload for later buy intents; a null argument is stored as is.
    */
   void setDeveloperPayload(String data) {
      developerPayload = data;
      Log.d("PurchaseService", "SetDeveloperPayload[" + developerPayload + "]");
   }
   /**
    * Returns true only when billing is connected and the support check yields 0 for type "inapp".
    */
   boolean isBillingSupported() {
      boolean ret = false;
      if (billingService == null) {
         Log.d("PurchaseService", "isBillingSupported mService is null");
         ret = false;
      } else {
         int response = 0;
         try {
            response = billingService.isBillingSupported(3, packageName, "inapp");
            Log.d("PurchaseService", "CheckSkuDetails::isBillingSupported + [" + response + "]");
         } catch (RemoteException e) {
            e.printStackTrace();
         } catch (NullPointerException e) {
            Log.d("PurchaseService", "NullPointerException in IsBillingSupported");
            e.printStackTrace();
         }
         Log.d("PurchaseService", (response == 0) ? "isBillingSupported + [RESULT_OK]" : "isBillingSupported + [something error occurs !!]");
         ret = response == 0;
      }
      return ret;
   }
   // Handler
   public class IncomingHandler extends Handler {
      // Handle incoming data structure
      @Override
      public void handleMessage(Message msg) {
         Log.d("PurchaseService", "handleMessage:: [" + msg + "]");
         Messenger replyTo;
         int msgWhat = 0;
         Bundle reply = null;
         // Handles one request per call; most cases reply to msg.replyTo under the same what code,
         // while MSG_ACTIVITYRESULT only updates state and unknown codes go to the base Handler.
         switch (msg.what) {
            case MSG_ISBILLINGSUPPORTED:
               reply = new Bundle();
               reply.putBoolean("result", isBillingSupported());
               msgWhat = MSG_ISBILLINGSUPPORTED;
               sendReply(msg.replyTo, reply, MSG_ISBILLINGSUPPORTED);
               break;
            case MSG_CHECKSKUDETAILS:
               // Clearing hasError first makes a later MSG_ISERROR describe this query only.
               hasError = false;
               Bundle data = msg.getData();
               // The reply is null when billing is not connected, so the client receives a reply
               // with no data.
               reply = querySkuDetails(data.getString("arg1"));
               msgWhat = MSG_CHECKSKUDETAILS;
               sendReply(msg.replyTo, reply, msgWhat);
               break;
            case MSG_BUYPRODUCTITEM:
               // Resets the three flow flags so later polls report only the outcome of this
               // purchase attempt.
               userCancelled = false;
               hasError = false;
               activityResultReceived = false;
               reply = getBuyIntent(msg.getData().getString("arg1"));
               msgWhat = MSG_BUYPRODUCTITEM;
               sendReply(msg.replyTo, reply, msgWhat);
               Log.d("PurchaseService", "IncomingHandler::MSG_BUYPRODUCTITEM");
               break;
            case MSG_GETRESPONSECODE:
               replyTo = msg.replyTo;
               msgWhat = MSG_GETRESPONSECODE;
               reply = new Bundle();
               reply.putInt("result", responseCode);
               Log.d("PurchaseService", "responseCode:" + responseCode);
               sendReply(replyTo, reply, msgWhat);
               break;
            case MSG_CONFIRMPURCHASE:
               hasError = false;
               reply = getPurchases();
               msgWhat = msg.what;
               sendReply(msg.replyTo, reply, msgWhat);
               Log.d("PurchaseService", "IncomingHandler::msg.what [" + msg.what + "]");
               break;
            // RESPONSE_CODE defaults to -1 when absent, which goes to the error branch; for
            // example code 1 sets userCancelled and code 0 sets neither flag.
            case MSG_ACTIVITYRESULT:
               // Set regardless of the code, so a later MSG_GETRECEIPTDATA returns this Bundle
               // with "result" true even after a cancel or an error.
               hasPurchases = true;
               purchaseResult = msg.getData();
               responseCode = purchaseResult.getInt("RESPONSE_CODE", -1);
               Log.d("PurchaseService", "MSG_ACTIVITYRESULT::responseCode:"+responseCode);
               if (responseCode == 0) {
                  Log.d("PurchaseService", "IncomingHandler::responseCode:ok");
               }
               else if (responseCode == 1) {
                  userCancelled = true;
                  Log.d("PurchaseService", "IncomingHandler::responseCode:isCancel");
               }
               else {
                  hasError = true;
                  Log.d("PurchaseService", "IncomingHandler::responseCode:isError");
               }
               // Set after the outcome flags, so a client that sees activityResultReceived true
               // can read userCancelled and hasError at once.
               activityResultReceived = true;
               break;
            case MSG_CONSUMEPURCHASE:
               hasError = false;
               data = msg.getData();
               // The reply reuses the request Bundle with "result" added, so the token sent in
               // "arg1" comes back to the client.
               boolean isConsumed = consumePurchase(data.getString("arg1"));
               data.putBoolean("result", isConsumed);
               sendReply(msg.replyTo, data, MSG_CONSUMEPURCHASE);
               Log.d("PurchaseService", "IncomingHandler::msg.what [" + msg.what + "]");
               break;
            case MSG_DELETEALLTRANSACTION:
               reply = new Bundle();
               // Reports the constant true from consumeAllPurchases, not whether each consume
               // succeeded.
               reply.putBoolean("result", consumeAllPurchases());
               sendReply(msg.replyTo, reply, msg.what);
               Log.d("PurchaseService", "IncomingHandler::msg.what [" + msg.what + "]");
               break;
            case MSG_DEVELOPERPAYLOAD:
               // The request Bundle is echoed back unchanged as confirmation.
               data = msg.getData();
               setDeveloperPayload(data.getString("arg1"));
               sendReply(msg.replyTo, data, MSG_DEVELOPERPAYLOAD);
               break;
            case MSG_CHECKSKUDETAILS_COUNT:
               reply = new Bundle();
               reply.putInt("result",getSkuDetailsCount());
               sendReply(msg.replyTo, reply, MSG_CHECKSKUDETAILS_COUNT);
               break;
            case MSG_CHECKSKUDETAILS_DATA:
               reply =  new Bundle();
               // The index comes from msg.arg1, not from the Bundle used by the other requests.
               reply.putString("result",getSkuDetail(msg.arg1));
               sendReply(msg.replyTo, reply, MSG_CHECKSKUDETAILS_DATA);
               break;
            // Both codes give the same reply: the whole stored purchaseResult, holding data and
            // signature together, or a Bundle with "result" false.
            case MSG_GETRECEIPTDATA:
            case MSG_GETDATASIGNATURE:
               if (hasPurchases) {
                  reply = purchaseResult;
                  reply.putBoolean("result", true);
                  userCancelled = false;
               } else {
                  reply = new Bundle();
                  reply.putBoolean("result", false);
                  // Having no stored purchase is reported to MSG_ISCANCEL pollers as a
                  // cancellation.
                  userCancelled = true;
               }
               sendReply(msg.replyTo, reply, msg.what);
               Log.d("PurchaseService", "IncomingHandler::msg.what [" + msg.what + "]");
               break;
            // hasPurchases and purchaseResult survive this reset, and reply is still null, so the
            // confirmation carries no data.
            case MSG_CLEARRECEIVE:
               activityResultReceived = false;
               hasError = false;
               userCancelled = false;
               responseCode = -1;
               sendReply(msg.replyTo, reply, msg.what);
               break;
            case MSG_ISCANCEL:
               reply = new Bundle();
               reply.putBoolean("result", userCancelled);
               sendReply(msg.replyTo, reply, msg.what);
               break;
            case MSG_ISERROR:
               reply = new Bundle();
               reply.putBoolean("result", hasError);
               Log.d("PurchaseService", "isError:"+hasError);
               sendReply(msg.replyTo, reply, msg.what);
               break;
            case MSG_ISACTIVITYRECEIVE:
               reply = new Bundle();
               reply.putBoolean("result", activityResultReceived);
               Log.d("PurchaseService", "isActivityReceive:" + activityResultReceived);
               sendReply(msg.replyTo, reply, msg.what);
               break;
            default:
               super.handleMessage(msg);
         }
      }
      /**
       * Message.obtain(null, what) makes a Message with no target handler; when the client
       * supplied no replyTo, the reply is only logged and dropped.
       */
      private void sendReply(Messenger replyTo, Bundle data, int what) {
         Message msg = Message.obtain(null,what);
         msg.setData(data);

         if(replyTo != null) {
            try {
               replyTo.send(msg);
            } catch (RemoteException e) {
               e.printStackTrace();
            }
         } else {
            Log.d("PurchaseService", "IncomingHandler::SendMessage why replyTo is nothing !!");
         }
      }
   }
   /**
    * The Handler is created when the service instance is built, so it binds to that thread's
    * Looper and clients reach it through the binder that onBind returns.
    */
   final Messenger messenger = new Messenger(new IncomingHandler());

   /**
    * The intent is limited to the com.android.vending package, since newer Android versions refuse
    * implicit intents for binding services; success only means the bind began, and billingService
    * arrives later in onServiceConnected.
    */
   void bindBillingService() {
      Log.d("PurchaseService", "doBindService in");
         Intent serviceIntent =
                 new Intent("com.android.vending.billing.InAppBillingService.BIND");
         serviceIntent.setPackage("com.android.vending");
         try {
            if (context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
               Log.i("PurchaseService", "Service bind successful.");
            } else {
               Log.e("PurchaseService", "Could not bind to the InAppBillingService.");
            }
         } catch (SecurityException e) {
            Log.e("PurchaseService", "Security exception: " + e);
         }
         // Set even when bindService returned false or threw, so unbindBillingService will still
         // attempt to unbind.
         serviceBound = true;
         Log.d("PurchaseService", "doBindService out");
   }
   /**
    * Runs from onDestroy; the flag makes a second call do nothing.
    */
   void unbindBillingService() {
      if (serviceBound) {
         unbindService(serviceConnection);
         serviceBound = false;
      }
   }
   /**
    * Binding only hands out the Messenger; the billing binding is made in onStartCommand, so
    * clients must also start the service before sending billing requests.
    */
   @Override
   public IBinder onBind(Intent intent) {
      Log.d("PurchaseService", "onBind in [" + hasError + "]");
      return messenger.getBinder();
   }
   /**
    * Releases the billing binding before the base class finishes tearing down the service.
    */
   @Override
   public void onDestroy() {
      unbindBillingService();
      super.onDestroy();
      Log.d("PurchaseService", "NotificationService::onDestroy");
   }
   /**
    * Each start refreshes packageName and calls bindBillingService again; START_NOT_STICKY keeps
    * the system from restarting the service after it is killed unless a new start request arrives.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      super.onStartCommand(intent, flags, startId);
      Log.d("PurchaseService", "onStartCommand");
      packageName = getPackageName();
      bindBillingService();
      Log.d("PurchaseService", "onStartCommand end. PACKAGENAME[" + packageName + "]");
      return START_NOT_STICKY;
   }
}
