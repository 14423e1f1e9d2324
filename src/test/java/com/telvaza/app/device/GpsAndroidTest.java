/*
 * Runs GpsAndroid against Robolectric's location shadow with fine location granted, GPS enabled
 * and network disabled, and requires initialize to succeed before each test. One test drives the
 * scan cycle: start, fixes delivered through deliver, accuracy filtering, the values read back
 * from the static getters, then stop. The other checks provider state, the GPS feature check and
 * opening the location settings screen.
 */
package com.telvaza.app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.telvaza.app.TartNativeActivity;

import host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class GpsAndroidTest {
    private TartNativeActivity activity;
    private ShadowLocationManager locations;

    @Before
    public void launch() throws Exception {
        activity = AndroidHost.<TartNativeActivity>launch().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertTrue(GpsAndroid.initialize(activity));
    }

    private void deliver(double latitude, float accuracy) throws InterruptedException {
        // The short sleep gives consecutive fixes distinct setTime values.
        Thread.sleep(5);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(139.7);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        locations.simulateLocation(location);
        // Idling the main looper lets callbacks posted there run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fixReachesGettersAndInaccurateFixIsDropped() throws Exception {
        // Only the 1000 ms interval is checked below, as the interval of the GPS request.
        GpsAndroid.setGpsScanSetting(1000, 5);
        GpsAndroid.setLimitAccuracy(50);
        GpsAndroid.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, locations.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(1000, locations.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        // The disabled network provider gets no request.
        assertTrue(locations.getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

        // Accuracy 10 is within the limit of 50, so this fix is counted.
        deliver(35.6, 10);
        assertEquals(1, GpsAndroid.getScanCount());
        assertEquals(35.6, GpsAndroid.getLatitude(), 1e-9);
        assertEquals(139.7, GpsAndroid.getLongitude(), 1e-9);
        assertEquals(10, GpsAndroid.getAccuracy(), 0);
        assertTrue(GpsAndroid.isScanGpsProvider());
        assertTrue(GpsAndroid.getScanInterval() > 0);

        // Accuracy 100 is over the limit of 50, so the fix is dropped: the count stays 1 and
        // latitude stays 35.6.
        deliver(36.0, 100);
        assertEquals(1, GpsAndroid.getScanCount());
        assertEquals(35.6, GpsAndroid.getLatitude(), 1e-9);

        GpsAndroid.stop();
        assertTrue(locations.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Stopping removes the GPS request and resets the scan count to 0.
        assertEquals(0, GpsAndroid.getScanCount());
    }

    @Test
    public void providerStateSettingsAndAvailability() {
        assertTrue(GpsAndroid.isGpsEnabled());
        assertFalse(GpsAndroid.isNetworkEnabled());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // isAvailabled follows the FEATURE_LOCATION_GPS system feature, checked both ways.
        assertTrue(GpsAndroid.isAvailabled(activity));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false);
        assertFalse(GpsAndroid.isAvailabled(activity));
        GpsAndroid.openGpsSetting(activity);
        // openGpsSetting must start the location source settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
