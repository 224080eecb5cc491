/*
 * Samples linear acceleration for a bounded window and reports the batch under
 * accelerometer.measurements. collect opens a fresh JSON array, registers for sensor events and
 * starts a watchdog thread. Each event appends one reading, and the run ends through stop when the
 * configured time or the measurement cap is reached, whichever comes first. collect,
 * onSensorChanged and stop share the array and start time under the object's lock, and a null
 * array marks that no run is active.
 */
package fr.zalteno.locatme.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import fr.zalteno.locatme.config.Config;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccelerationCollector extends Collector implements SensorEventListener {
    private int mSensorDelay;
    private long mMinTimeMilliseconds;
    private int mMaxMeasurements;

    private SensorManager mSensorManager;
    private Sensor mSensor;
    private long mStartTime = 0;
    private JSONArray mMeasurements;
    private Thread mTimeoutThread;

    AccelerationCollector(Collector.Delegate delegate, JSONObject configuration) {
        super(delegate, configuration);

        // Defaults are a 30 s window and 100 readings; a zero time or a cap of zero or less turns
        // that limit off.
        mMinTimeMilliseconds = configuration.optLong("minTime", 30000);
        mMaxMeasurements = configuration.optInt("maxMeasurements", 100);
        // A missing or unrecognised value falls back to the normal delay.
        String sensorDelay = configuration.optString("sensorDelay", "normal");
        if ("fastest".equals(sensorDelay)) {
            mSensorDelay = SensorManager.SENSOR_DELAY_FASTEST;
        } else if ("game".equals(sensorDelay)) {
            mSensorDelay = SensorManager.SENSOR_DELAY_GAME;
        } else if ("ui".equals(sensorDelay)) {
            mSensorDelay = SensorManager.SENSOR_DELAY_UI;
        } else {
            mSensorDelay = SensorManager.SENSOR_DELAY_NORMAL;
        }

        // Without a context both the manager and the sensor stay null, and collect checks for that
        // to report an empty array.
        if (null != getContext()) {
            mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        }
    }

    @Override
    synchronized void collect() throws CollectException {
        super.collect();

        if (null == mSensorManager) {
            // built without a context: nothing to measure with
            collected("accelerometer.measurements", new JSONArray());
            return;
        }

        // The watchdog measures elapsed time from this start time; zero means idle.
        mStartTime = new Date().getTime();
        mMeasurements = new JSONArray();
        mSensorManager.registerListener(this, mSensor, mSensorDelay);

        // Each run gets a new watchdog thread, and stop interrupts it to end its loop.
        mTimeoutThread = new Thread(mTimeoutRunnable);
        mTimeoutThread.start();
    }

    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                while (true) {
                    // Polls every 100 ms and does nothing while the start time is zero. Example:
                    // with minTime 30000 and a start at t, stop runs on the first poll at or after
                    // t + 30000 ms.
                    if (0 != mMinTimeMilliseconds && 0 != mStartTime) {
                        long time = new Date().getTime();
                        if (time - mStartTime >= mMinTimeMilliseconds) {
                            AccelerationCollector.this.stop();
                        }
                    }
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                // The loop has already been left, so restoring the flag simply lets the thread
                // end.
                Thread.currentThread().interrupt();
            }
        }
    };

    @Override
    public synchronized void onSensorChanged(SensorEvent sensorEvent) {
        Sensor sensor = sensorEvent.sensor;
        if(sensor.getType() != Sensor.TYPE_LINEAR_ACCELERATION) {
            return;
        }

        // Events that arrive while no run is active are dropped.
        if (null == mMeasurements) {
            AppLog.d(Config.TAG, "Got sensor event, but measurements array is null");
            return;
        }

        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];
        try {
            JSONObject measurement = new JSONObject();
            measurement.put("x", x);
            measurement.put("y", y);
            measurement.put("z", z);
            // Three clocks are stored with each reading: the sensor event timestamp, the monotonic
            // nanoTime and wall-clock milliseconds.
            measurement.put("eventTimestamp", sensorEvent.timestamp);
            measurement.put("nanoTime", System.nanoTime());
            measurement.put("systemTime", new Date().getTime());
            mMeasurements.put(measurement);
            // With the default cap of 100, the 100th reading ends the run.
            if (0 < mMaxMeasurements && mMeasurements.length() >= mMaxMeasurements) {
                stop();
            }

        } catch (JSONException e) {
            AppLog.e(Config.TAG, "Could not create measurement", e);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Runs under the same lock as collect and onSensorChanged, so the watchdog and a sensor event
     * can't both pass the null check, and each run's array reaches collected once.
     */
    private synchronized void stop() {
        if (null == mMeasurements) {
            // already stopped by the other thread
            return;
        }
        mSensorManager.unregisterListener(this);
        collected("accelerometer.measurements", mMeasurements);
        // Clearing both fields returns the collector to idle, so the watchdog check and later
        // sensor events do nothing.
        mMeasurements = null;
        mStartTime = 0;

        // When the watchdog itself called stop, this sets its own interrupt flag, so its next
        // sleep throws and the loop exits.
        mTimeoutThread.interrupt();
    }

    @Override
    void invalidate() {
        super.invalidate();

        // Stops listening without calling collected, so readings gathered so far are not reported.
        if (null != mSensorManager) {
            mSensorManager.unregisterListener(this);
        }
        if (null != mTimeoutThread && !mTimeoutThread.isInterrupted()) {
            mTimeoutThread.interrupt();
        }
    }
}
