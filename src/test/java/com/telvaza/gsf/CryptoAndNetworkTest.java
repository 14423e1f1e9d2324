/*
 * Tests the gsf helpers GSaes, GSrsa and GSwifi on a plain Robolectric activity. GSaes encrypts
 * and decrypts with a given key and IV, and returns null for input it rejects. GSrsa checks
 * SHA-256 RSA signatures against an encoded certificate, either in one static call or by calling
 * initVerify, then update any number of times, then verify. GSwifi reads Wi-Fi and connectivity
 * state from system services whose state the test sets through Robolectric shadows.
 */
package com.telvaza.gsf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class CryptoAndNetworkTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aesRoundTripsWholeBlocksOnly() {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
        // The plain text is exactly 32 bytes, two 16-byte blocks, and the sealed output has the
        // same length, so no padding is added.
        byte[] plain = "thirty-two bytes of game data!!!".getBytes(StandardCharsets.US_ASCII);
        byte[] sealed = GSaes.encrypt(plain, key, iv);
        assertEquals(32, sealed.length);
        assertFalse(Arrays.equals(plain, sealed));
        assertArrayEquals(plain, GSaes.decrypt(sealed, key, iv));
        // Fifteen bytes are not a whole block, so encrypt returns null; a five-byte key is not a
        // valid AES key length, so decrypt returns null.
        assertNull(GSaes.encrypt(Arrays.copyOf(plain, 15), key, iv));
        assertNull(GSaes.decrypt(sealed, Arrays.copyOf(key, 5), iv));
    }

    @Test
    public void rsaVerifiesSha256SignatureWithCertificate() throws Exception {
        // createTempFile only reserves a path; the file is deleted so that keytool writes a fresh
        // keystore there.
        File store = File.createTempFile("gsrsa", ".p12");
        store.delete();
        // Uses the running JDK's keytool to make a 2048-bit RSA key and a self-signed certificate
        // in a PKCS12 store, and requires exit code 0 before the store is loaded.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-keysize", "2048", "-alias", "k", "-dname", "CN=test", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());
        byte[] certificate = keys.getCertificate("k").getEncoded();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign((PrivateKey) keys.getKey("k", "secret".toCharArray()));
        byte[] message = "ranking:100".getBytes(StandardCharsets.US_ASCII);
        signer.update(message);
        byte[] signature = signer.sign();

        assertTrue(GSrsa.verifyWithSHA256(signature, message, certificate));
        // Changing a single character of the message makes the check fail.
        assertFalse(GSrsa.verifyWithSHA256(signature, "ranking:101".getBytes(StandardCharsets.US_ASCII), certificate));
        GSrsa rsa = new GSrsa(activity);
        // verify before any initVerify returns false, and certificate bytes that do not parse are
        // refused.
        assertFalse(rsa.verify(signature));
        assertFalse(rsa.initVerify(new byte[] {1, 2, 3}));
        assertTrue(rsa.initVerify(certificate));
        // Feeding the message in two parts, 4 bytes and then the rest, verifies the same way a
        // single update would.
        assertTrue(rsa.update(Arrays.copyOf(message, 4)));
        assertTrue(rsa.update(Arrays.copyOfRange(message, 4, message.length)));
        assertTrue(rsa.verify(signature));
    }

    @Test
    public void networkStateFollowsHost() {
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is toggled through the manager itself, and GSwifi.isEnabled must follow each
        // change.
        wifi.setWifiEnabled(true);
        assertTrue(GSwifi.isEnabled(activity));
        wifi.setWifiEnabled(false);
        assertFalse(GSwifi.isEnabled(activity));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // An active network with a Wi-Fi transport counts as connected, but one with only an
        // ethernet transport does not.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        assertTrue(GSwifi.isNetworkConnected(activity));
        NetworkCapabilities ethernet = ShadowNetworkCapabilities.newInstance();
        shadowOf(ethernet).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ethernet);
        assertFalse(GSwifi.isNetworkConnected(activity));
        // With the default network inactive and no active network info, the device is reported as
        // not connected.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(GSwifi.isNetworkConnected(activity));
    }
}
