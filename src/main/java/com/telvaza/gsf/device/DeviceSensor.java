/*
 * Reads the gyroscope, accelerometer and magnetic sensors for one activity and keeps their latest
 * values so callers can poll them through getValue. wakeUp registers this listener for the
 * requested sensors and sleep unregisters it. onSensorChanged stores each reading, turns the
 * gyroscope axes to match the display rotation, and derives an azimuth once both accelerometer and
 * magnetic readings exist. Sensor sets are bit masks: 1 is the gyroscope, 2 the accelerometer and
 * 4 the magnetic field.
 */
package com.telvaza.gsf.device;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

public class DeviceSensor implements SensorEventListener {
    private Activity activity;
    private boolean asleep;
    private SensorManager sensorManager;
    private float[] gyroscopeValues = null;
    private float[] accelerometerValues = null;
    private float[] magneticValues = null;
    /**
     * Read once in the constructor; later rotations are not picked up.
     */
    private int displayRotation = Surface.ROTATION_0;
    /**
     * In radians, from getOrientation; stays 0 until both accelerometer and magnetic readings have
     * arrived.
     */
    private float azimuth = 0;


    public DeviceSensor(Activity activity_){
        activity = activity_;
        asleep = true;
        sensorManager = (SensorManager)(activity.getSystemService(Context.SENSOR_SERVICE));
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);


        final Display display;
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = activity.getDisplay();
        } else {
            display = activity.getWindowManager().getDefaultDisplay();
        }
        displayRotation = display.getRotation();
    }

    /**
     * Reports which of the gyroscope (1) and accelerometer (2) bits in testBits have a matching
     * sensor; bit 4 is never reported here. Example: testBits 3 on a device with only an
     * accelerometer returns 2.
     */
    public static int isSupport(Activity activity, int testBits){
        final SensorManager sensorManager = (SensorManager)(activity.getSystemService(Context.SENSOR_SERVICE));
        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ALL);

        int state = 0;

        for(Sensor sensor : list){
            switch (sensor.getType()){
                case Sensor.TYPE_ACCELEROMETER:
                    if((testBits&2) == 2){
                        state |= 2;
                    }
                    break;

                case Sensor.TYPE_GYROSCOPE:
                    if((testBits&1) == 1){
                        state |= 1;
                    }
                    break;
            }
        }

        return state;
    }



    /**
     * Ids 0 to 2 are gyroscope x, y, z, ids 3 to 5 are accelerometer x, y, z, and id 6 is the
     * azimuth. For example, id 4 becomes 1 after the first subtraction and reads
     * accelerometerValues[1]. A sensor not yet read, or an id out of range, gives 0.
     */
    public float getValue(int id){
        if(0<=id && id < 3 ){
            if(gyroscopeValues == null){
                return 0;
            } else {
                return gyroscopeValues[id];
            }
        }

        id -= 3;
        if(0<=id && id < 3){
            if(accelerometerValues == null){
                return 0;
            } else {
                return accelerometerValues[id];
            }
        }

        id -= 3;
        if(0<=id && id < 1){
            return azimuth;
        }

        return 0;
    }

    public void onSensorChanged(SensorEvent event){
        switch(event.sensor.getType()){
            case Sensor.TYPE_ACCELEROMETER:
                // Cloned so that the stored reading does not change if the framework reuses the
                // event's array.
                accelerometerValues = event.values.clone();
                break;

            case Sensor.TYPE_GYROSCOPE:
                float gyroscopeValues_[] = event.values.clone();
                // The field is set before the swap below, but to the same array, so getValue sees
                // the remapped axes.
                gyroscopeValues = gyroscopeValues_;

                // Gyroscope axes are aligned to the display rotation. At 90, (1, 2, z) becomes
                // (-2, 1, z). At 270, (1, 2, z) becomes (2, -1, z). At 180 they are left unchanged.
                if(displayRotation == Surface.ROTATION_90) {
                    final float temp = gyroscopeValues_[0];
                    gyroscopeValues_[0] = gyroscopeValues_[1] * -1;
                    gyroscopeValues_[1] = temp;
                } else if(displayRotation == Surface.ROTATION_270){
                    float temp = gyroscopeValues_[0];
                    gyroscopeValues_[0] = gyroscopeValues_[1];
                    gyroscopeValues_[1] = temp * -1;
                }
                break;

            case Sensor.TYPE_MAGNETIC_FIELD:
                magneticValues = event.values.clone();
                break;
        }

        // Recomputed on every event once both arrays exist. Remapping X onto X and Y onto Z gives
        // the heading for a device held upright rather than lying flat.
        if(accelerometerValues != null && magneticValues != null){
            float[] rotationMatrix = new float[9];
            SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticValues);

            float[] resultMatrix = new float[9];
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, resultMatrix);

            float[] orientationValues = new float[3];
            SensorManager.getOrientation(resultMatrix, orientationValues);

            azimuth = orientationValues[0];
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy ){
        // nop
    }

    /**
     * Registers this listener at game rate for each requested sensor the device has and returns
     * the mask actually registered, e.g. requestList 7 on a device without a gyroscope returns 6.
     * If already awake, it registers nothing and returns requestList unchanged.
     */
    public int wakeUp(int requestList){
        if(!asleep){
            return requestList;
        }

        int state = 0;

        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ALL);

        for(Sensor sensor : list){
            switch (sensor.getType()){
                case Sensor.TYPE_ACCELEROMETER:
                    if((requestList&2) == 2) {
                        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
                        state |= 2;
                    }
                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:
                    if((requestList&4) == 4){
                        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
                        state |= 4;
                    }
                    break;

                case Sensor.TYPE_GYROSCOPE:
                    if((requestList&1) == 1){
                        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
                        state |= 1;
                    }
                    break;
            }
        }

        asleep = false;

        return state;
    }


    /**
     * Unregisters this listener from all sensors at once. Stored readings are kept, so getValue
     * keeps returning the last values.
     */
    public void sleep(){
        if(asleep) {
            return;
        }

        sensorManager.unregisterListener(this);
        asleep = true;
    }

    // nop
    public void reset(){

    }

}
