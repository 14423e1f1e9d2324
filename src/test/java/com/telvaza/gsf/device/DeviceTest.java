/*
 * Checks the device helpers against a launched TartNativeActivity with Robolectric's shadows.
 * DeviceActivity and DeviceScreen report device facts and set window flags; DeviceCamera chooses,
 * opens, previews and releases a camera; DevicePermission maps numeric ids to Android permissions.
 * DeviceSensor registers sensors and turns gyroscope readings by display rotation, and
 * DeviceStatus checks packages and controls the task. The camera test reaches DeviceCamera's
 * private static state through reflection to wait for the background open and to fake a preview
 * frame. Fake cameras, sensors and packages are registered with the shadows before the code under
 * test looks them up.
 */
package com.telvaza.gsf.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import com.telvaza.app.TartNativeActivity;

import host.AndroidHost;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private TartNativeActivity activity;

    @Before
    public void launch() throws Exception {
        activity = AndroidHost.<TartNativeActivity>launch().get();
    }

    private int windowFlags() {
        // The window's layout flags, which the screen-capture and keep-screen-on calls set and
        // clear.
        return activity.getWindow().getAttributes().flags;
    }

    @Test
    public void deviceInfoAndScreenFlags() {
        DeviceActivity device = new DeviceActivity(activity);
        assertEquals(Build.MODEL, device.getModel());
        // The test runs at SDK level 35, so both the number and its string form read 35.
        assertEquals(35, device.getApiLevelInt());
        assertEquals("35", device.getApiLevel());
        // The real display width comes from the current window metrics; the delta 0 demands an
        // exact float match.
        assertEquals(activity.getWindowManager().getCurrentWindowMetrics().getBounds().width(), device.getRealDisplayWidth(), 0);
        assertEquals(device.getVisibleDisplayBottom() - device.getVisibleDisplayTop(), device.getVisibleDisplayHeight(), 0);
        assertEquals(48000, device.getAudioOutputSampleRate());

        // Disabling capture sets FLAG_SECURE on the window and enabling clears it.
        device.disableScreenCapture();
        assertTrue((windowFlags() & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        device.enableScreenCapture();
        assertEquals(0, windowFlags() & WindowManager.LayoutParams.FLAG_SECURE);

        DeviceScreen screen = new DeviceScreen(activity);
        screen.keepScreenOn(true);
        assertTrue((windowFlags() & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        screen.keepScreenOn(false);
        assertEquals(0, windowFlags() & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // Registers the camera with ShadowCamera so that Camera.getCameraInfo and Camera.open find
        // it by that id.
        ShadowCamera.addCameraInfo(id, info);
    }

    private static Object cameraField(String name) throws Exception {
        // DeviceCamera keeps its state on a private static instance, so the field is read from
        // that object.
        Field instance = DeviceCamera.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field field = DeviceCamera.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance.get(null));
    }

    @SuppressWarnings("unchecked")
    private static Camera openedCamera() throws Exception {
        // get() blocks until the background open finishes and returns the opened Camera.
        return ((AsyncTask<Integer, Integer, Camera>) cameraField("openTask")).get();
    }

    /** What the camera does when it has drawn a frame into the preview texture. */
    private static void frameArrives() throws Exception {
        // postEventFromNative is the platform's private entry for a new frame; calling it with a
        // weak reference to DeviceCamera's texture fires that texture's frame listener.
        Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<>(cameraField("texture")));
        // Idling the main looper runs the frame callback that the post queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraOpensLastBackCameraAndStopReleasesIt() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // Cameras 0 and 2 face back and 1 faces front; the test expects the last back camera, id
        // 2, to be opened.
        addCamera(2, Camera.CameraInfo.CAMERA_FACING_BACK, 180);
        // Before initialize(), the reported orientation is camera 0's, 90 degrees.
        assertEquals(90, DeviceCamera.getOrientation());
        DeviceCamera.initialize();
        // Texture name 7 with a 640 by 480 size becomes the preview size checked below.
        DeviceCamera.setTexture(7, 640, 480);
        DeviceCamera.startCamera();
        Camera camera = openedCamera();
        // Idling runs what the open queued on the main thread, after which the camera is
        // previewing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowCamera.getLastOpenedCameraId());
        assertEquals(180, DeviceCamera.getOrientation());
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertEquals(480, camera.getParameters().getPreviewSize().height);
        assertTrue(shadowOf(camera).isPreviewing());
        DeviceCamera.updateCamera();

        // Starting again releases the camera already open and opens a new one.
        DeviceCamera.startCamera();
        assertTrue(shadowOf(camera).isReleased());
        camera = openedCamera();
        shadowOf(Looper.getMainLooper()).idle();
        // A frame arrives before stopCamera, so stop runs with a live preview and still releases
        // the camera.
        frameArrives();
        DeviceCamera.stopCamera();
        assertTrue(shadowOf(camera).isReleased());
        DeviceCamera.updateCamera();

        // onResume with the texture name reopens a camera, and onPause releases it and stops its
        // preview once the main looper is idled.
        DeviceCamera.onResume(7);
        Camera reopened = openedCamera();
        DeviceCamera.onPause();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(reopened).isReleased());
        assertFalse(shadowOf(reopened).isPreviewing());
    }

    @Test
    public void permissionsMapIdsAndRequestFirstN() {
        DevicePermission permission = new DevicePermission(activity);
        // Id 3 maps to the camera permission: false until it is granted, true after.
        assertFalse(permission.checkPermission(3));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(permission.checkPermission(3));
        // Id 9 maps to no permission here, so both checks return false.
        assertFalse(permission.checkPermission(9));
        assertFalse(permission.shouldShowPermissionDesc(9));
        // The first argument counts how many of the following ids to request: 0 requests none and
        // returns 0, while 2 with ids 1 and 4 requests fine location and external-storage write
        // and returns 1; ids past the count are ignored.
        assertEquals(0, permission.requestPermission(0, 1, 2, 3, 4));
        assertEquals(1, permission.requestPermission(2, 1, 4, 3, 3));
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    private static Sensor sensor(int type) {
        return ShadowSensor.newInstance(type);
    }

    @Test
    public void sensorsRegisterAndRemapGyroscopeForRotation() {
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(manager);
        Sensor gyroscope = sensor(Sensor.TYPE_GYROSCOPE);
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = sensor(Sensor.TYPE_MAGNETIC_FIELD);
        shadow.addSensor(gyroscope);
        shadow.addSensor(accelerometer);
        shadow.addSensor(magnetic);
        // With all three sensors present, isSupport returns the mask asked for, 3 or 1.
        assertEquals(3, DeviceSensor.isSupport(activity, 3));
        assertEquals(1, DeviceSensor.isSupport(activity, 1));

        // Set before the DeviceSensor is made and before any event arrives.
        shadowOf(activity.getDisplay()).setRotation(Surface.ROTATION_270);
        DeviceSensor sensors = new DeviceSensor(activity);
        // Mask 3 registers the gyroscope but not the magnetic sensor, and wakeUp returns 3.
        assertEquals(3, sensors.wakeUp(3));
        assertTrue(shadow.hasListener(sensors, gyroscope));
        assertFalse(shadow.hasListener(sensors, magnetic));
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[]{1, 2, 3}).build());
        // At rotation 270 the gyroscope's (1, 2, 3) reads back as (2, -1, 3): x takes y, y takes
        // minus x, z stays.
        assertEquals(2, sensors.getValue(0), 0);
        assertEquals(-1, sensors.getValue(1), 0);
        assertEquals(3, sensors.getValue(2), 0);
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 9.8f, 0.5f}).build());
        // The accelerometer's y value 9.8 lands at index 4, and index 6 stays 0 because no
        // magnetic sensor is listening.
        assertEquals(9.8f, sensors.getValue(4), 0);
        assertEquals(0, sensors.getValue(6), 0);
        // sleep() leaves no listener of this object registered.
        sensors.sleep();
        assertFalse(shadow.hasListener(sensors));

        shadowOf(activity.getDisplay()).setRotation(Surface.ROTATION_90);
        DeviceSensor compass = new DeviceSensor(activity);
        // Mask 7 adds the magnetic sensor.
        assertEquals(7, compass.wakeUp(7));
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[]{1, 2, 3}).build());
        // At rotation 90 the same (1, 2, 3) becomes (-2, 1, ...): x takes minus y and y takes x.
        assertEquals(-2, compass.getValue(0), 0);
        assertEquals(1, compass.getValue(1), 0);
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 9.8f, 0.5f}).build());
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[]{30, 0, -20}).build());
        // With both accelerometer and magnetic readings in, index 6 becomes non-zero.
        assertNotEquals(0, compass.getValue(6), 0);
        compass.sleep();
    }

    @Test
    public void statusFindsSuperuserPackageAndControlsActivity() {
        PackageInfo su = new PackageInfo();
        su.packageName = "com.noshufou.android.su";
        su.applicationInfo = new ApplicationInfo();
        su.applicationInfo.packageName = su.packageName;
        // Installed with the shadow package manager, after which getStatus() returns true.
        shadowOf(activity.getPackageManager()).installPackage(su);
        DeviceStatus status = new DeviceStatus(activity);
        assertTrue(status.getStatus());
        DeviceStatus.execGc();
        // moveToBackground moves the task to the back, and termiate finishes the activity.
        status.moveToBackground();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        status.termiate();
        assertTrue(activity.isFinishing());
    }
}
