package com.lanviza.engine.feedback;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer listener that reports a shake: several strong jolts within a short window. A single
 * jolt or ordinary motion (below the threshold, gravity included) is not a shake.
 */
public class ShakeDetector implements SensorEventListener {

    public interface Listener {
        void onShake();
    }

    /**
     * A sample counts as a jolt above this acceleration, in multiples of gravity.
     */
    private static final float JOLT_THRESHOLD_G = 2.2f;
    private static final int JOLTS_PER_SHAKE = 3;
    /**
     * 1.5 s, in the nanoseconds of SensorEvent.timestamp.
     */
    private static final long WINDOW_NANOS = 1500000000L;

    private Listener listener;
    private int jolts = 0;
    private long windowStart = 0;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Magnitude in g: a device at rest reads about 1, so gravity alone never reaches 2.2.
        double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        if (g < JOLT_THRESHOLD_G) {
            return;
        }

        // jolts further apart than the window start a new count
        if (jolts == 0 || event.timestamp - windowStart > WINDOW_NANOS) {
            windowStart = event.timestamp;
            jolts = 0;
        }
        // Jolts at 0, 0.6 and 1.2 s make a shake; at 0, 0.6 and 1.7 s the third restarts the count
        // at 1.
        if (++jolts >= JOLTS_PER_SHAKE) {
            jolts = 0;
            // The count is reset first, so the next shake needs three new jolts; a listener must
            // be set before events arrive.
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // the threshold does not depend on accuracy
    }
}
