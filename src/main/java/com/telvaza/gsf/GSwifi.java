/*
 * Answers two connectivity questions for the caller from Android system services.
 */
package com.telvaza.gsf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

public class GSwifi {
    public static boolean isEnabled(Activity activity){
        WifiManager manager = (WifiManager) activity.getSystemService (Context.WIFI_SERVICE);
        // Only the fully enabled state counts; the enabling and disabling states return false.
        if(manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
           return true;
        } else {
            return false;
        }
    }

    public static boolean isNetworkConnected(Activity activity){
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService (Context.CONNECTIVITY_SERVICE);
        final Network network = manager.getActiveNetwork();
        if(network == null){
            return false;
        }

        NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(network);
        // Needs an active network with a cellular, Wi-Fi or VPN transport. A network that has only
        // another transport, such as Ethernet, gives false.
        return (
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        ||networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        ||networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        );
    }

    public static byte[] scan(Activity activity, int SSIDFormat, int password) {
        return null;
    }
}
