/*
 * Tracks the device position through Android's LocationManager using static state only. initialize
 * stores the system LocationManager, the setters choose providers, update rates and an accuracy
 * ceiling, and start resets the counters and posts listener registration to the main looper. Each
 * accepted fix from the network or GPS listener overwrites the shared position fields and
 * increments scanCount, which callers poll through the getters. stop removes both listeners and
 * clears running. initialize must come before start for any fix to arrive, and setting changes
 * take effect only at the next start.
 */
package com.telvaza.app.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

public class GpsAndroid{

    static void startScanning(){
        registerListeners();
    }

    /**
     * Registers one listener per enabled provider that the settings allow; a provider that is
     * disabled here is skipped and is not tried again until the next start.
     */
    private static void registerListeners(){

        if(locationManager == null){
            return;
        }

        // stop clears running, so a stop between start's post and this call cancels the
        // registration.
        if(!running){
            return;
        }
        // A second posted call from a quick second start finds the listeners already registered.
        if(networkListener != null || gpsListener != null){
            return;
        }

        long now = System.currentTimeMillis();

        // The literals "network" and "gps" are the values of NETWORK_PROVIDER and GPS_PROVIDER.
        if(useNetworkScan && locationManager.isProviderEnabled("network")){
            networkListener = new LocationListener(){
                @Override
                public void onLocationChanged(Location location){
                    handleLocation(location, false);
                }
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras){
                    Log.d("gsf", "onStatusChanged:"+provider+status);
                }
                @Override
                public void onProviderEnabled(String provider){
                    Log.d("gsf", "onProviderEnabled:"+provider);
                }
                @Override
                public void onProviderDisabled(String provider){
                    Log.d("gsf", "onProviderDisabled:"+provider);
                }
            };
            // Registration failures are only printed; the listener field stays set, so stop still
            // passes it to removeUpdates.
            try{
                // With no Looper argument, updates arrive on the calling thread's looper; start
                // posts this call to the main looper, so handleLocation runs on the main thread.
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    networkMinTime,
                    networkMinDistance,
                    networkListener
                );
            }catch(IllegalArgumentException e){
                e.printStackTrace();
            }catch(SecurityException e){
                e.printStackTrace();
            }catch(RuntimeException e){
                e.printStackTrace();
            }
        }

        if(useGpsScan && locationManager.isProviderEnabled("gps")){
            gpsListener = new LocationListener(){
                @Override
                public void onLocationChanged(Location location){
                    handleLocation(location, true);
                }
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras){
                    Log.d("gsf", "onStatusChanged:"+provider+status);
                }
                @Override
                public void onProviderEnabled(String provider){
                    Log.d("gsf", "onProviderEnabled:"+provider);
                }
                @Override
                public void onProviderDisabled(String provider){
                    Log.d("gsf", "onProviderDisabled:"+provider);
                }
            };
            try{
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    gpsMinTime,
                    gpsMinDistance,
                    gpsListener
                );
            }catch(IllegalArgumentException e){
                e.printStackTrace();
            }catch(SecurityException e){
                e.printStackTrace();
            }catch(RuntimeException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Both listeners feed this method, and gps records which one delivered the fix. dt is the
     * number of seconds since the previous callback, or since start if there was none: 2500 ms
     * elapsed gives 2.5.
     */
    private static void handleLocation(Location location, boolean gps){
        long now = System.currentTimeMillis();
        float dt = (now-lastFixTime)*0.001f;

        // A gap under 0.01 ms means the same millisecond or a clock step backwards; the fix is
        // dropped but the time stamp still moves.
        if(dt < 0.00001f){
            lastFixTime = now;
            return;
        }

        // A fix without accuracy skips this filter. A fix reporting 2000 m against the default
        // limit of 1500 m is dropped, yet lastFixTime still advances, so the next interval counts
        // from this rejected callback.
        if(location.hasAccuracy()){
            if(location.getAccuracy() > limitAccuracy){
                lastFixTime = now;
                return;
            }
        }

        // scanGpsProvider and scanInterval describe the latest accepted fix only.
        scanGpsProvider = gps;
        scanInterval = dt;

        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // Location.getAccuracy returns 0.0 when the fix carries no accuracy, so such fixes store
        // 0.
        accuracy = location.getAccuracy();
        altitude = location.getAltitude();
        speed = location.getSpeed();
        bearing = location.getBearing();

        lastFixTime = now;
        
        ++scanCount;
    }

    public static float getAccuracy(){
        return accuracy;
    }

    public static double getAltitude(){
        return altitude;
    }

    public static float getBearing(){
        return bearing;
    }

    /**
     * Path of the shared DCIM directory; it does not depend on any location state.
     */
    public static String getExternalStorageDirectory(){
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
    }

    public static double getLatitude(){
        return latitude;
    }

    public static double getLongitude(){
        return longitude;
    }

    /**
     * Reset to zero by both start and stop, and raised once per accepted fix.
     */
    public static int getScanCount(){
        return scanCount;
    }

    /**
     * Seconds between the latest accepted fix and the callback before it, whether that callback
     * was accepted or not.
     */
    public static float getScanInterval(){
        return scanInterval;
    }

    /**
     * Computed on each call: seconds since the last callback, accepted or not, or since start if
     * none has come yet.
     */
    public static float getScanTime(){
        long now = System.currentTimeMillis();
        float dt = (now-lastFixTime)*0.001f;
        return dt;
    }

    public static float getSpeed(){
        return speed;
    }

    /**
     * Must run before start; while the manager is null, registration does nothing and the provider
     * checks report false.
     */
    public static boolean initialize(Activity activity){
        locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        if(locationManager != null){
            return true;
        }
        return false;
    }

    /**
     * Checks only that the hardware declares GPS, not whether it is switched on or whether
     * initialize has run.
     */
    public static boolean isAvailabled(Activity activity){
        if(activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)){
            return true;
        }
        return false;
    }

    public static boolean isGpsEnabled(){
        if(locationManager == null){
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkEnabled(){
        if(locationManager == null){
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isScanGpsProvider(){
        return scanGpsProvider;
    }
    
    /**
     * Opens the system location-source settings so the user can turn providers on; listeners are
     * not registered again afterwards.
     */
    public static void openGpsSetting(Activity activity){
        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivity(intent);
    }

    /**
     * minTime is in milliseconds and minDistance in metres, as passed to requestLocationUpdates;
     * they apply from the next start.
     */
    public static void setGpsScanSetting(int minTime, float minDistance){
        gpsMinTime = minTime;
        gpsMinDistance = minDistance;
    }

    /**
     * In metres; fixes whose reported accuracy radius is larger are ignored.
     */
    public static void setLimitAccuracy(float m){
        limitAccuracy = m;
    }

    public static void setNetworkScanSetting(int minTime, float minDistance){
        networkMinTime = minTime;
        networkMinDistance = minDistance;
    }

    public static void setUseGpsScan(boolean useGpsScan_){
        useGpsScan = useGpsScan_;
    }

    public static void setUseNetworkScan(boolean useNetworkScan_){
        useNetworkScan = useNetworkScan_;
    }

    /**
     * Calling stop first drops any existing listeners, so the duplicate check in registerListeners
     * lets new ones through. lastFixTime is seeded with the start time so the first interval
     * counts from here. Registration is posted to the main looper so the listeners get a looper
     * thread wherever start is called from.
     */
    public static void start(){
        stop();

        running = true;
        scanCount = 0;
        lastFixTime = startTime = System.currentTimeMillis();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable(){
            @Override
            public void run(){
                startScanning();
            }
        });
    }
    
    /**
     * Before initialize, only the flags are reset. Nulling the listener fields lets the next
     * registerListeners pass its duplicate check.
     */
    public static void stop(){
        if(locationManager != null){
            if(networkListener != null){
                locationManager.removeUpdates(networkListener);
                networkListener = null;
            }
            if(gpsListener != null){
                locationManager.removeUpdates(gpsListener);
                gpsListener = null;
            }
        }
        running = false;
        scanCount = 0;
    }

    /**
     * Defaults of 0 ms and 0 m ask each provider for updates as often as it delivers them.
     */
    private static long networkMinTime;
    private static float networkMinDistance;
    private static boolean useNetworkScan = true;

    private static long gpsMinTime;
    private static float gpsMinDistance;
    private static boolean useGpsScan = true;

    /**
     * Default ceiling of 1500 m on the reported accuracy radius.
     */
    private static float limitAccuracy = 1500.0f;

    private static int scanCount;
    private static long startTime;
    private static long lastFixTime;

    private static LocationManager locationManager;
    private static LocationListener networkListener;
    private static LocationListener gpsListener;
    private static boolean scanGpsProvider;

    private static float scanInterval;
    private static double latitude;
    private static double longitude;
    private static float accuracy;
    private static double altitude;
    private static float speed;
    private static float bearing;
    /**
     * Written by start and stop and read by the registration that runs on the main thread.
     */
    private static volatile boolean running;
}
