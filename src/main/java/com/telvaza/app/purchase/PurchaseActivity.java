/*
 * Hosts one purchase screen on behalf of a same-package PurchaseService. onCreate binds to that
 * service, onServiceConnected launches the PendingIntent found under "BUNDLE"/"BUY_INTENT" in the
 * starting intent, and onActivityResult stores the returned extras and finishes. onDestroy sends
 * those extras back to the service as MSG_ACTIVITYRESULT through a Messenger and unbinds, and
 * brings the launcher activity forward when no response code came back. Service replies arrive in
 * ReplyHandler, and a 5-second TimeoutTask finishes the activity if none comes. Static helpers
 * check Base64 RSA signatures over purchase data and run an RSA round trip with a fresh key pair.
 */
package com.telvaza.app.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class PurchaseActivity extends Activity {
    final Context activityContext = this;

    /**
     * Starts empty and gets RESPONSE_CODE -1 in onCreate as a no-result marker. onActivityResult
     * replaces it with the returned intent's extras, and onDestroy reads and forwards whatever it
     * holds.
     */
    private Bundle resultExtras = new Bundle();

    /**
     * Static, so the bound state and the service Messenger are shared by every instance;
     * serviceBound gates RequestService and unbindPurchaseService.
     */
    static boolean serviceBound;
    static Messenger serviceMessenger;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            Log.i("PurchaseActivity", "ServiceConnection::onServiceConnected");
            // The binder becomes the Messenger that RequestService uses. replyReceived is set so a
            // still-scheduled TimeoutTask sees an answer. This callback is the only caller of
            // launchPurchaseFlow.
            serviceMessenger = new Messenger(boundService);
            serviceBound = true;
            replyReceived = true;
            launchPurchaseFlow();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag makes the RequestService call in onDestroy, which finish leads to,
            // return false.
            serviceBound = false;
            Log.d("PurchaseActivity", "onServiceDisconnected");
            finish();
        }
    };

    /**
     * Written on the main thread and read by TimeoutTask on the Timer thread.
     */
    private boolean replyReceived = false;

    Timer timeoutTimer = null;

    TimeoutTask timeoutTask = null;

    /**
     * Passed as replyTo on every request so the service's answers reach ReplyHandler.
     */
    final Messenger replyMessenger = new Messenger(new ReplyHandler());

    class ReplyHandler extends Handler {
        public ReplyHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle resp = msg.getData();
            timeoutTimer.cancel();

            int reqid = msg.what;

            super.handleMessage(msg);

            replyReceived = true;

            removeMessages(msg.what);
        }
    }

    class TimeoutTask extends TimerTask {
        /**
         * Runs on the Timer thread 5000 ms after a send. The finish call is posted through
         * mainHandler so it runs on the activity's main thread, and do/while(false) lets break
         * skip that post once a reply has arrived.
         */
        public void run() {
            do {
                if (replyReceived == true) {
                    Log.d("PurchaseActivity", "TimeoutTask::check ok");
                    break;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("PurchaseActivity", "TimeoutTask::check limit");
                        finish();
                    }
                });
            } while (false);
        }
    }

    /**
     * Created during field initialisation without a Looper, so it binds to the thread constructing
     * the activity, which is the main thread.
     */
    Handler mainHandler = new Handler();

    /**
     * The what code of the message that onDestroy sends with the result extras.
     */
    public static final int MSG_ACTIVITYRESULT = 41;

    /**
     * Set in onCreate; restartAppFromBackground uses it to address the launcher activity.
     */
    private static String packageName = "";

    private static String[] quotes = {"Insanity: doing the same thing over and over again and expecting different results.",
            "Albert Einstein",
            "Happiness is nothing more than good health and a bad memory.",
            "Albert Schweitzer",
            "Our problems are man-made, therefore they may be solved by man.",
            "J.F.K",
            "Obstacles are those frightful things you see when you take your eyes off your goal. ",
            "Henry Ford"};

    /**
     * Plaintext for keyMake. encryptRsa handles it in a single doFinal call, so it has to fit in
     * one RSA block of the keySize modulus.
     */
    private static String seedText = quotes[0] + quotes[1];

    /**
     * Bit length of each key pair from generateRsaKeyPair.
     */
    private static int keySize = 1024;

	private boolean purchaseStarted = false;

    /**
     * Has an empty body; the calls below leave their arguments as they are.
     */
    private static void discardBytes(byte[] param) {
    }

    private boolean isServiceBound() {
        return serviceBound;
    }

    /**
     * One-shot encryption with the provider's default "RSA" transformation. A missing algorithm,
     * missing padding or bad padding is printed and then ends the whole process through
     * System.exit(-1). InvalidKeyException and IllegalBlockSizeException reach the caller.
     */
    private static byte[] encryptRsa(Key publicKey, byte[] param) throws InvalidKeyException, IllegalBlockSizeException {
        byte[] out = null;

        try {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            out = cipher.doFinal(param);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        if (out != null) {
            return out;
        }

        System.exit(-1);
        return null;
    }

    /**
     * Same as encryptRsa but in DECRYPT_MODE, with the same rule of exiting on failure.
     */
    private static byte[] decryptRsa(Key privateKey, byte[] param) throws InvalidKeyException, IllegalBlockSizeException {
        byte[] out = null;

        try {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            out = cipher.doFinal(param);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        if (out != null) {
            return out;
        }

        System.exit(-1);
        return null;
    }

    //---------------------------------------------------------------------------------------
    // 公開鍵と秘密鍵のペアを生成します。
    //---------------------------------------------------------------------------------------
    private static KeyPair generateRsaKeyPair() {
        KeyPair keypair = null;

        try {
            // A missing RSA generator ends the process, so a caller that gets a return value gets
            // a generated pair.
            KeyPairGenerator keygen = KeyPairGenerator.getInstance("RSA");
            keygen.initialize(keySize);
            keypair = keygen.generateKeyPair();
            PublicKey pub = keypair.getPublic();
            byte[] param = pub.getEncoded();
            discardBytes(param);
            PrivateKey priv = keypair.getPrivate();
            param = priv.getEncoded();
            discardBytes(param);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            System.exit(-1);
        }

        return keypair;
    }

    /**
     * Expects the starting intent to carry a Bundle under "BUNDLE" that holds a PendingIntent
     * under "BUY_INTENT"; if either is missing, the lookups throw. purchaseStarted is set before
     * the launch so onStart can tell that the flow has begun.
     */
    private void launchPurchaseFlow() {
        Log.d("PurchaseActivity", "ShowPurchase");
		purchaseStarted = true;
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras().getBundle("BUNDLE");
        PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");

        try {
            // onActivityResult reads the purchase extras only for request code 1001. Zero for
            // flagsMask, flagsValues and extraFlags: no intent flags are changed.
            startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // When the sender cannot be started, the activity ends with RESPONSE_CODE still -1, so
            // onDestroy brings the launcher activity forward.
            Log.d("PurchaseActivity", "startIntentSenderForResult::SendIntentException");
            e.printStackTrace();
            finish();
        }
    }

    private void restartAppFromBackground() {
        // Brings the application's launcher activity back to the front.
        Log.d("PurchaseActivity", "from background then finish proc.");
        Intent intent = new Intent();
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        // Relies on packageName having been set by onCreate.
        intent.setClassName(packageName, "com.telvaza.app.TartNativeActivity");

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces
        // its extras; send starts it without asking for a result.
        PendingIntent pendingIntent = PendingIntent.getActivity(activityContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * The Base64 text is decoded and parsed as an X.509-encoded RSA public key. A bad key spec or
     * a decoding failure becomes IllegalArgumentException, and a missing RSA KeyFactory becomes
     * RuntimeException.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKeyBytes = Base64.decode(encodedPublicKey);
            String decodedKey = new String(decodedKeyBytes);
            Log.e("PurchaseActivity", "Base64.decode [" + decodedKey + "]");
            Log.e("PurchaseActivity", "Base64.decode [" + decodedKeyBytes + "]");

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKeyBytes));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e("PurchaseActivity", "Invalid key specification.1");
            throw new IllegalArgumentException(e);
        } catch (Base64DecodingException e) {
            Log.e("PurchaseActivity", "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Makes a new key pair on each call, encrypts the seedText bytes with its public key, decrypts
     * the result with the private key and returns the ciphertext as Base64, so the output differs
     * from call to call. The key pair is dropped when the method returns.
     */
    public static String keyMake() {
        String cipherText = "";

        KeyPair keypair = generateRsaKeyPair();

        byte[] plainText = seedText.getBytes();
        discardBytes(plainText);

        byte[] cipher = null;
        byte[] decryptedText = null;

        try {
            cipher = encryptRsa(keypair.getPublic(), plainText);
            discardBytes(cipher);
            decryptedText = decryptRsa(keypair.getPrivate(), cipher);
            discardBytes(decryptedText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        cipherText = Base64.encode(cipher);
        return cipherText;
    }

    /**
     * Checks a SHA1withRSA signature over the bytes of signedData in the platform default charset;
     * the signature arrives as Base64 text. A mismatch and each caught exception return false and
     * log the reason, so true means only a successful check.
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        String SIGNATURE_ALGORITHM = "SHA1withRSA";

        String err = "";

        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (sig.verify(Base64.decode(signature)) == false) {
                Log.e("PurchaseActivity", "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            err = "NoSuchAlgorithmException.";
        } catch (InvalidKeyException e) {
            err = "Invalid key specification.2";
        } catch (SignatureException e) {
            err = "Signature exception.";
        } catch (Base64DecodingException e) {
            err = "Base64 decoding failed.";
        }
        Log.e("PurchaseActivity", err);
        return false;
    }

    public static boolean verifyPurchase(String publicKey, String signedData, String signature) {
        // Null or empty input in any of the three arguments returns false before the key is
        // parsed.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature)) {
            Log.e("PurchaseActivity", "Purchase verification failed: missing data.");
            return false;
        }

        // A malformed key makes generatePublicKey throw IllegalArgumentException, which is not
        // caught here and reaches the caller instead of returning false.
        PublicKey key = generatePublicKey(publicKey);
        return verify(key, signedData, signature);
    }

    /**
     * Sends one request to the bound service: what is reqType, arg1 and arg2 are 0, data is
     * optional and replies go to replyMessenger. Returns false without sending when unbound, and
     * false without arming a timer when the send throws.
     */
    public boolean RequestService(int reqType, String tag, Bundle data) {
        if (this.isServiceBound() == false) {
            return false;
        }

        Message msg = Message.obtain(null, reqType, 0, 0);
        if (data != null) {
            msg.setData(data);
        }

        msg.replyTo = replyMessenger;

        try {
            replyReceived = false;
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.d("PurchaseActivity", tag + ":error");
            return false;
        }

        replyReceived = false;
        // The timeout is armed only after a successful send. Timer(true) uses a daemon thread that
        // does not keep the process alive. Example: if no reply comes within 5000 ms, TimeoutTask
        // finishes the activity.
        timeoutTimer = new Timer(true);
        timeoutTask = new TimeoutTask();
        timeoutTimer.schedule(timeoutTask, 5000);

        Log.d("PurchaseActivity", tag + ":Out." + reqType);

        return true;
    }

    /**
     * The flag check keeps unbindService from being called again for a connection already released
     * here.
     */
    void unbindPurchaseService() {
        if (serviceBound == true) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null result intent leaves resultExtras holding its -1 marker, so onDestroy brings the
        // launcher activity forward.
        if(data == null){
            finish();
            return;
        }

        // Replaced for any request code; for 1001 the purchase fields are also read below, for
        // logging only.
        resultExtras = data.getExtras();

        Log.d("PurchaseActivity", "onActivityResult::requestCode [" + requestCode + "]" + " resultCode[" + resultCode + "]" + " data[" + data + "]");

        do {
            if (requestCode != 1001) {
                break;
            }
            if (data == null) {
                break;
            }
            int resvl = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            Log.d("PurchaseActivity", "onActivityResult::responseCode [" + resvl + "]" + " purchaseData [" + purchaseData + "]" + " dataSignature[" + dataSignature + "]");
        } while (false);

        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("PurchaseActivity", "onConfigurationChanged");
        restartAppFromBackground();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PurchaseActivity", "onCreate");

        packageName = getPackageName();

        Intent intent = new Intent();
        intent.setClassName(packageName, "com.telvaza.app.purchase.PurchaseService");
        replyReceived = false;

        activityContext.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        // -1 marks that no result has arrived yet; onActivityResult replaces the bundle when a
        // result intent comes back.
        resultExtras.putInt("RESPONSE_CODE", -1);
    }

    @Override
    protected void onDestroy() {
        // RequestService must run before unbindPurchaseService, because it sends only while
        // serviceBound is true. Example: a flow that returns no result intent keeps RESPONSE_CODE
        // at -1, so the app is brought forward and the -1 bundle is still reported.
        super.onDestroy();
        Log.d("PurchaseActivity", "onDestroy");
        int currentCode = resultExtras.getInt("RESPONSE_CODE", -1);
        if (currentCode == -1) {
            restartAppFromBackground();
        }
        RequestService(MSG_ACTIVITYRESULT, "ActivityResult", resultExtras);
        unbindPurchaseService();
    }

	@Override
    public void onPause(){
        super.onPause();
        Log.d("PurchaseActivity", "onStart");
    }

	@Override
	public void onResume(){
		super.onResume();
		Log.d("PurchaseActivity", "onResume");
	}

	@Override
    public void onStart(){
        super.onStart();
        Log.d("PurchaseActivity", "onStart");

		if(purchaseStarted){
			finish();
		}
    }
}
