/*
 * Talks to a local PurchaseService through an Android Messenger binding, one request and reply at
 * a time. Initialize starts and binds the service, and the connection callback stores the
 * service's Messenger. Each public method then sends one Message whose what is a MSG_ code and
 * waits up to five seconds for a reply. Replies are handled by IncomingHandler on the main looper,
 * which copies result values into fields that the calling method reads once the wait ends. Calls
 * must not overlap, because every request resets the same responseReceived flag and reads result
 * fields that any reply can overwrite.
 */
package com.telvaza.app.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

public class PurchaseAndroid 
{
	/**
	 * Each code names both the request sent to the service and the reply case the handler switches
	 * on.
	 */
	public final static int MSG_ISBILLINGSUPPORTED = 1;
	public final static int MSG_CHECKSKUDETAILS = 2;
	public final static int MSG_BUYPRODUCTITEM = 3;
	public final static int MSG_CONFIRMPURCHASE = 5;
	public final static int MSG_CONSUMEPURCHASE = 6;
	public final static int MSG_DELETEALLTRANSACTION = 9;
	public final static int MSG_DEVELOPERPAYLOAD = 31;
	public final static int MSG_CHECKSKUDETAILS_COUNT = 21;
	public final static int MSG_CHECKSKUDETAILS_DATA = 22;
	public final static int MSG_GETRECEIPTDATA = 42;
	public final static int MSG_GETDATASIGNATURE = 43;
	public final static int MSG_GETRESPONSECODE = 80;
	public final static int MSG_ISCANCEL = 81;
	public final static int MSG_ISERROR = 82;
	public final static int MSG_ISACTIVITYRECEIVE = 83;
	public final static int MSG_CLEARRECEIVE = 84;

	static private final String CLASS_NAME ="purchase";

	/**
	 * These static results are shared by all instances, written by the handler and read by the
	 * public methods after their wait.
	 */
	static private boolean billingSupported = false;
	static private boolean productsAvailable = false;
	static private boolean lastResult = false;
	private int productCount = 0;
	private String productData = null;
	/**
	 * GetResponseCode sets this to 99 before each request, so it stays 99 if no reply arrives; a
	 * reply without a "result" key gives -1.
	 */
	static private int responseCode = 99;
	private Bundle responseData = null;

	static private boolean cancelled = false;
	static private boolean error = false;
	static private boolean activityReceived = false;
	
	private static Context context;
	private static String packageName = "";

	/**
	 * serviceMessenger is set only in onServiceConnected, and bound gates every request in
	 * CallRequestService.
	 */
	static Messenger serviceMessenger = null;
	static boolean bound = false;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service){
			Log.i(CLASS_NAME,"ServiceConnection::onServiceConnected");
			serviceMessenger = new Messenger(service);
			bound = true;
			Log.i(CLASS_NAME,"ServiceConnection::onServiceConnected out.");

		}

		public void onServiceDisconnected(ComponentName className){
			// serviceMessenger is not cleared here, but with bound false every later request
			// returns false before sending.
			bound = false;
		}
	};

	/**
	 * This messenger is set as replyTo on every outgoing message, so all service replies go to
	 * IncomingHandler.
	 */
	final Messenger replyMessenger = new Messenger(new IncomingHandler());

	class IncomingHandler extends Handler {
		public IncomingHandler() {
			// Using the main looper means replies are handled on the main thread, whichever thread
			// created this object.
			super(Looper.getMainLooper());
		}
		@Override
		public void handleMessage(Message msg){
		Bundle bundle = msg.getData();
		  switch (msg.what) {

		  case MSG_ISCANCEL :
			  cancelled = bundle.getBoolean("result");
		      break;

		  case MSG_ISERROR :
			  // A missing "result" key counts as an error because the default is true.
			  error = bundle.getBoolean("result",true);
		      Log.d(CLASS_NAME,"IncomingHandler::handleMessage:isError [" + error + "]");
		      break;

		  case MSG_ISACTIVITYRECEIVE :
			  activityReceived = bundle.getBoolean("result");
		      Log.d(CLASS_NAME,"IncomingHandler::handleMessage:isActivityReceive [" + activityReceived + "]");
		      break;
		      

		  case MSG_ISBILLINGSUPPORTED :
			  billingSupported = bundle.getBoolean("result");
		      Log.d(CLASS_NAME,"IncomingHandler::handleMessage:MSG_ISBILLINGSUPPORTED [" + billingSupported + "]");
		      break;

		  case MSG_CHECKSKUDETAILS :
		      Log.d(CLASS_NAME,"IncomingHandler::handleMessage:MSG_CHECKSKUDETAILS");
		      // productsAvailable is only ever set to true here, when the code is 0 and
		      // DETAILS_LIST is non-empty; ProductsRequest clears it before asking.
		      if (bundle.getInt("RESPONSE_CODE") == 0) {
		          ArrayList<String> detailsList = bundle.getStringArrayList("DETAILS_LIST");
		          if (detailsList != null && detailsList.size() > 0) {
		              productsAvailable = true;
		          }
		      }
		      break;

		  case MSG_CONSUMEPURCHASE :
		      lastResult = bundle.getBoolean("result");
		      Log.d(CLASS_NAME,"IncomingHandler::handleMessage:MSG_CONSUMEPURCHASE [" + lastResult + "]");
		      break;

		  case MSG_CHECKSKUDETAILS_COUNT :
		      productCount = bundle.getInt("result");
		      Log.d(CLASS_NAME,"IncomingHandler::handleMessage:MSG_CHECKSKUDETAILS_COUNT [" +productCount + "]");
		      break;

		  case MSG_CHECKSKUDETAILS_DATA :
		      productData = bundle.getString("result");
		      Log.d(CLASS_NAME,"IncomingHandler::handleMessage:MSG_CHECKSKUDETAILS_DATA [" +productData + "]");
		      break;

		  // The whole reply bundle is kept so that GetPurchaseData and GetDataSignature can each
		  // read their own key from it.
		  case MSG_GETDATASIGNATURE :
		  case MSG_GETRECEIPTDATA :
		      responseData = bundle;
		      Log.d(CLASS_NAME,"IncomingHandler::handleMessage:msg.what [" + msg.what + "][" +bundle + "]");
		      break;

		  case MSG_BUYPRODUCTITEM :
			Log.d(CLASS_NAME,"IncomingHandler::handleMessage:MSG_BUYPRODUCTITEM [" + bundle + "]");
		    if (bundle != null) {
				PendingIntent pendingIntent = 
				        (PendingIntent) bundle.getParcelable("BUY_INTENT");
				Log.d(CLASS_NAME,"MSG_BUYPRODUCTITEM:pending_intent [" + pendingIntent + "]");

				if (pendingIntent != null) {
					// Hand the buy intent over to PurchaseActivity, which starts the purchase flow
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setClassName(packageName,
							"com.telvaza.app.purchase.PurchaseActivity");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					bundle.putParcelable("BUY_INTENT", pendingIntent);
					intent.putExtra("BUNDLE", bundle);
					// A new PendingIntent with request code 0 and FLAG_CANCEL_CURRENT replaces any
					// earlier one that matches, and it carries the reply bundle under "BUNDLE".
					pendingIntent =
					        PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
					  try {
						  pendingIntent.send();
						  // True here only means the launch intent was sent, not that a purchase
						  // finished.
						  lastResult = true;
					  } catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
						lastResult = false;
					  }				
		        } else {
		        	lastResult = false;
				}
		      } else {
		        	Log.d(CLASS_NAME,"IncomingHandler::handleMessage:MSG_BUYPRODUCTITEM bundle is null");
		      }
		      break;

		  case MSG_CONFIRMPURCHASE :
			  lastResult = bundle.getBoolean("result");
			break;
			  
		  case MSG_GETRESPONSECODE :
			  responseCode = bundle.getInt("result",-1);
		      Log.d(CLASS_NAME,"IncomingHandler::handleMessage:responseCode [" +responseCode + "]");
		      break;
			  
		  case MSG_DELETEALLTRANSACTION :
			  lastResult = bundle.getBoolean("result");
			  break;
		  // Any reply with this code counts as success; its bundle is not read.
		  case MSG_DEVELOPERPAYLOAD :
			  lastResult = true;
		      break;

		  // MSG_CLEARRECEIVE replies land here, and like every other code they still release the
		  // waiting caller below.
		  default: 
			  super.handleMessage(msg);
		      break;
		  }
		  // Dropping queued messages with the same code stops a duplicate reply from being handled
		  // later. Setting responseReceived for every code ends waitServiceResponse.
		  removeMessages(msg.what);
		  responseReceived = true;
		}
	}
	
	private boolean isBinding() {
		if (bound == false) {
			Log.d(CLASS_NAME,"IsBinding:: not binding..");
		}
		return bound;
	}
	
	private boolean responseReceived = false;
	// Polls until the reply handler marks a response, giving up after 5 seconds.
	private boolean waitServiceResponse(int requestCode) {
		// Each pass adds 100 ms, so the loop gives up after 50 sleeps (5000 ms). Interruptions are
		// ignored and still count toward the limit.
		int count = 0;
		while (responseReceived == false) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			count +=100;
			if (count >=5000) {
				Log.d(CLASS_NAME,"WaitServiceResponse::out of limit so why? [" + requestCode + "]");
				return false;
			}
			Log.d(CLASS_NAME,"WaitServiceResponse::waiting ..." + " [" + requestCode + "]");
		}
		return true;
	}

	public boolean CallRequestService(int requestCode, String tag, String param, int intParam) {
		if (!isBinding()) 
			return false;
		// The int argument goes into the message's arg1 field, while the string argument goes into
		// the bundle under the key "arg1".
		Message message = Message.obtain(null,requestCode,intParam,0);
		if (param != null) {
			Bundle bundle = new Bundle();
			bundle.putString("arg1", param);
			message.setData(bundle);
		}
		message.replyTo = replyMessenger;
		try {
			// The flag is cleared before sending, so a reply that arrives before the wait starts
			// is still seen, and an earlier reply cannot end this wait.
			responseReceived = false;
			Log.d(CLASS_NAME,tag + ":send");
			serviceMessenger.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.d(CLASS_NAME,tag + ":error");
			return false;
		}
		// The return value only reports whether a reply came in time; the data itself is read from
		// the shared fields.
		boolean result = waitServiceResponse(requestCode);
		
		Log.d(CLASS_NAME,tag + ":Out.");
		return result;
		
	}

	public boolean RequestService(int requestCode, String tag) {
		return CallRequestService(requestCode, tag, null, 0);
	}

	public boolean RequestServiceWithString(int requestCode, String tag, String param) {
		return CallRequestService(requestCode, tag, param, 0);
	}

	public boolean RequestServiceWithNo(int requestCode, String tag, int intParam) {
		return CallRequestService(requestCode, tag, null, intParam);
	}

	/**
	 * The service is started as well as bound, so it can outlive the binding. Binding is
	 * asynchronous, so this returns true at once, and requests sent before onServiceConnected
	 * return false.
	 */
	public boolean Initialize(Activity activity) {
		Log.d(CLASS_NAME,"Initialize");
		context = activity;
		packageName = activity.getPackageName();
		Intent service = new Intent();
		service.setClassName(packageName,
				"com.telvaza.app.purchase.PurchaseService");
		context.startService(service);
		context.bindService(service, serviceConnection,
				Context.BIND_AUTO_CREATE);
		
		return true;
	}
	
	public boolean ConfirmPurchase() {
		Log.d(CLASS_NAME,"ConfirmPurchase: ");
		// lastResult is not cleared first, so if no reply arrives the value from the previous
		// request is returned.
		RequestService(MSG_CONFIRMPURCHASE, "ConfirmPurchase");
		return lastResult;
	}
	
	public boolean ProductsRequest(String skuList) {
		productsAvailable = false;
		Log.d(CLASS_NAME,"ProductsRequest");
		RequestServiceWithString(MSG_CHECKSKUDETAILS, "ProductsRequest", skuList);
		return productsAvailable;
	}

	public boolean BuyProductItem(String sku) {
		Log.d(CLASS_NAME,"BuyProductItem[" +sku + "]");
		// Clearing lastResult first makes a missing reply read as false.
		lastResult = false;
		RequestServiceWithString(MSG_BUYPRODUCTITEM, "BuyProductItem", sku);
		return lastResult;
	}

	public void ClearReciveFlag() {
		// The service's reply to this code has no matching case in the handler, and the wait
		// result is ignored.
		RequestService(MSG_CLEARRECEIVE, "ClearReciveFlag");
	}
	
	public int GetProductCount() {
		// The count is reset to 0 so that no reply reads as zero products.
		productCount = 0;
		RequestService(MSG_CHECKSKUDETAILS_COUNT, "GetProductCount");
		return productCount;
	}
	
	public String GetProductData(int no) {
		Log.d(CLASS_NAME,"GetProductData[" + no + "]");
		// The index travels in the message's arg1 field. productData is not reset, so a missed
		// reply returns the previous product's data.
		RequestServiceWithNo(MSG_CHECKSKUDETAILS_DATA, "GetProductData", no);
		return productData;
	}
	
	public String GetPurchaseData() {
		Log.d(CLASS_NAME,"GetPurchaseData");
		// The bundle is cleared first, then INAPP_PURCHASE_DATA is read from the one the handler
		// stored, and a missing key becomes an empty string.
		responseData = null;
		RequestService(MSG_GETRECEIPTDATA, "GetPurchaseData");
		String ret = responseData.getString("INAPP_PURCHASE_DATA");
		if (ret == null) ret = "";
		return ret;
	}

	public String GetDataSignature() {
		Log.d(CLASS_NAME,"GetDataSignature");
		responseData = null;
		RequestService(MSG_GETDATASIGNATURE, "GetDataSignature");
		// Works like GetPurchaseData but reads INAPP_DATA_SIGNATURE from the stored reply bundle.
		String ret = responseData.getString("INAPP_DATA_SIGNATURE");
		if (ret == null) ret = "";
		return ret;
	}

	public int GetResponseCode() {
		responseCode = 99;
		RequestService(MSG_GETRESPONSECODE, "GetResponseCode");
		Log.d(CLASS_NAME,"GetResponseCode [" + responseCode + "]");
		return responseCode;
	}

	public boolean IsCancel() {
		// The flag is static and not reset, so without a reply the last value received is
		// returned.
		RequestService(MSG_ISCANCEL, "IsCancel");
		Log.d(CLASS_NAME,"IsCancel [" + cancelled + "]");
		return cancelled;
	}
	
	public boolean IsError() {
		RequestService(MSG_ISERROR, "IsError");
		Log.d(CLASS_NAME,"IsError [" + error +"]");
		return error;
	}
	
	public boolean IsActivityReceive() {
		RequestService(MSG_ISACTIVITYRECEIVE, "IsActivityReceive");
		Log.d(CLASS_NAME,"IsReceive [" + activityReceived +"]");
		return activityReceived;
	}

	public boolean IsBillingSupported() {
		// billingSupported keeps its last value, which starts as false, when no reply arrives.
		RequestService(MSG_ISBILLINGSUPPORTED, "IsBillingSupported");
		return billingSupported;
	}

	public boolean ConsumePurchase(String token) {
		Log.d(CLASS_NAME,"ConsumePurchase");
		// The purchase token goes to the service in the "arg1" string of the bundle.
		RequestServiceWithString(MSG_CONSUMEPURCHASE, "ConsumePurchase", token);
		return lastResult;
	}

	public boolean DeleteAllTransactions() {
		Log.d(CLASS_NAME,"DeleteAllTransactions");
		// As in ConfirmPurchase, lastResult keeps its earlier value if no reply arrives.
		RequestService(MSG_DELETEALLTRANSACTION, "DeleteAllTransactions");
		return lastResult;
	}

	public boolean SetDeveloperPayload(String payload) {
		Log.d(CLASS_NAME,"SetDeveloperPayload[" + payload + "]");
		// Cleared first so that true is returned only when a MSG_DEVELOPERPAYLOAD reply is
		// handled.
		lastResult = false;
		RequestServiceWithString(MSG_DEVELOPERPAYLOAD, "SetDeveloperPayload", payload);
		return lastResult;
	}

}
