/*
 * Reads one air-pressure sample: collect registers a listener on the default pressure sensor, and
 * the first event unregisters it and reports the value in millibars. Without a context or a
 * pressure sensor it reports an empty object under pressure at once.
 */
package fr.zalteno.locatme.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.json.JSONObject;

public class BarometricPressureCollector extends Collector {
    SensorManager mSensorManager;

    BarometricPressureCollector(Collector.Delegate delegate, JSONObject configuration) {
        super(delegate, configuration);

        if (null != getContext()) {
            mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        }
    }

    @Override
    void collect() throws CollectException {
        super.collect();

        // Null when the collector was built without a context.
        if (null == mSensorManager) {
            collected("pressure", new JSONObject());
            return;
        }

        Sensor pressureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (null == pressureSensor) {
            collected("pressure", new JSONObject());
            return;
        }

        mSensorManager.registerListener(listener, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    SensorEventListener listener = new SensorEventListener(){

        @Override
        public void onSensorChanged(SensorEvent event) {
            // For a pressure sensor, values[0] is the atmospheric pressure in hPa, which equals
            // millibars.
            Float millibars_of_pressure = event.values[0];

            if (null != mSensorManager) {
                // Unregistering on the first event keeps this a single reading per collect.
                mSensorManager.unregisterListener(listener);
            }
            BarometricPressureCollector.this.collected("pressure.millibars", millibars_of_pressure);
        }

        @Override
        public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
        }
    };
}
