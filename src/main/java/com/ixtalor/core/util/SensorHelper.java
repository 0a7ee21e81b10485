/*
 * Detects shakes for one activity. The constructor registers this object as the accelerometer
 * listener at UI rate and hooks the activity's destroy callback so that it unregisters. Each
 * sensor event compares the larger of the x and y magnitudes against a device-dependent threshold.
 * When the threshold is exceeded, it notifies the listener set through setOnSensorEventListener,
 * at most once per 2000 ms.
 */
package com.ixtalor.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ixtalor.core.lifecycle.ActivityLifecycleCallback;
import com.ixtalor.core.lifecycle.ActivityLifecycleCompat;

public class SensorHelper extends ContextWrapper implements SensorEventListener {

    private OnSensorEventListener onShakeListener = null;

    private final SensorManager sensorManager;

    private long lastShakeMillis;

    public SensorHelper(Activity activity) {
        super(activity);
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Registration starts immediately, before any listener can be set, so events arrive from
        // the moment of construction.
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        ActivityLifecycleCompat.register(activity, new ActivityLifecycleCallback() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                // Ties unregistration to the activity's destruction; destroy can also be called
                // earlier by the owner.
                SensorHelper.this.destroy();
            }
        });
    }

    public void setOnSensorEventListener(OnSensorEventListener onShakeListener) {
        this.onShakeListener = onShakeListener;
    }

    public void destroy() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        float x = values[0];
        float y = values[1];
        float z = values[2];
        // Only x and y take part in the check, so motion along the z axis alone never counts as a
        // shake.
        float acceleration = Math.max(Math.abs(x), Math.abs(y));
        // The threshold in m/s² is 8 when the device check returns true and 20 otherwise. For
        // example, x = -12 and y = 5 give 12, which fires only under the lower threshold.
        float threshold = DeviceHelper.isXiaomi() ? 8f : 20f;
        if (acceleration > threshold) {
            long time = System.currentTimeMillis();
            // lastShakeMillis starts at 0, so the first strong reading always fires. After a shake
            // at time t, readings up to and including t + 2000 ms are ignored and do not extend
            // the window. The timestamp is updated even when no listener is set.
            if ((time - lastShakeMillis) > 2000) {
                lastShakeMillis = time;
                if (onShakeListener != null)
                    onShakeListener.onSensorEvent();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    public interface OnSensorEventListener {
        void onSensorEvent();
    }
}
