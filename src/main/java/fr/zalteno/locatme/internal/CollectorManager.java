/*
 * Keeps one CollectorRunner per collector named in the configuration's "collectors" object, and
 * rebuilds that set whenever the configuration changes. Each runner calls its collector on the
 * main looper, first at once and then every "frequency" ms. Collectors report back through
 * collected, which posts the key and value into the device state on that same looper. The runners
 * map is static and shared, while the instance comes from initialize.
 */
package fr.zalteno.locatme.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fr.zalteno.locatme.config.Config;
import fr.zalteno.locatme.jsondata.JSONData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the collectors that the configuration names under "collectors", each every "frequency" ms,
 * and commits what they collect into the device state.
 */
public class CollectorManager implements Collector.Delegate, JSONData.Manager.ChangeListener {
    public static CollectorManager sInstance;
    /**
     * Keyed by collector name; each new CollectorManager resets it, and it holds only collectors
     * that createCollector knew.
     */
    public static Map<String, CollectorRunner> mCollectorRunners = new HashMap<>();

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Only the first call builds the instance; later calls, with any context, have no effect.
     */
    public static void initialize(Context context) {
        if (null == sInstance) {
            sInstance = new CollectorManager(context);
        }
    }

    CollectorManager(Context context) {
        mContext = context;
        mCollectorRunners = new HashMap<>();
        // Applying the current configuration right after registering starts collectors at once,
        // not only at the next configuration change.
        Configuration.getManager().addChangeListener(this);
        onJSONDataChanged(Configuration.getManager(), Configuration.getManager().getCurrentJSONData());
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void collected(Collector collector, final String key, final Object value) {
        // Posted to the main looper, so device state updates run on one thread, in the order
        // collectors reported them.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONData.Manager.Updater updater = DeviceState.getManager().getUpdater();
                    updater.put(key, value);
                    updater.commit();
                } catch (JSONException e) {
                    AppLog.e(Config.TAG, "Could not store " + key, e);
                }
            }
        });
    }

    @Override
    public void onJSONDataChanged(JSONData.Manager sender, JSONData configuration) {
        JSONObject collectors = configuration.optJSONObject("collectors");
        // Iterates over a copy of the names because entries are removed in the loop. A runner
        // stops when its name left the configuration or its JSON text changed; a changed one is
        // rebuilt by the second loop with its new settings.
        for (String name : new ArrayList<>(mCollectorRunners.keySet())) {
            JSONObject collectorConfiguration = (null == collectors) ? null : collectors.optJSONObject(name);
            CollectorRunner runner = mCollectorRunners.get(name);
            if (null == collectorConfiguration || !collectorConfiguration.toString().equals(runner.mConfiguration.toString())) {
                runner.destroy();
                mCollectorRunners.remove(name);
            }
        }
        if (null == collectors) {
            return;
        }
        for (Iterator<String> names = collectors.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONObject collectorConfiguration = collectors.optJSONObject(name);
            // Running names are skipped, so an unchanged collector keeps its schedule; entries
            // that are not objects are ignored.
            if (null == collectorConfiguration || mCollectorRunners.containsKey(name)) {
                continue;
            }
            Collector collector = createCollector(name, collectorConfiguration);
            // An unknown name gets no runner, so it is tried, and logged, again on every
            // configuration change.
            if (null != collector) {
                mCollectorRunners.put(name, new CollectorRunner(name, collector, collectorConfiguration));
            }
        }
    }

    private Collector createCollector(String name, JSONObject configuration) {
        switch (name) {
            case "location":
                return new LocationCollector(this, configuration);
            case "accelerometer":
                return new AccelerationCollector(this, configuration);
            case "activities":
                return new ActivityRecognitionCollector(this, configuration);
            case "ble":
                return new BLECollector(this, configuration);
            case "bluetooth":
                return new BluetoothCollector(this, configuration);
            case "pressure":
                return new BarometricPressureCollector(this, configuration);
            case "battery":
                return new BatteryLevelCollector(this, configuration);
            case "ibeacon":
                return new BeaconCollector(this, configuration);
            case "ibeaconScan":
                return new BeaconCollectorDisneyTest(this, configuration);
            case "cell":
                return new CellCollector(this, configuration);
            case "networkOperator":
                return new NetworkOperatorCollector(this, configuration);
            default:
                AppLog.e(Config.TAG, "Unknown collector " + name);
                return null;
        }
    }

    /**
     * Calls its collector's collect() now, then every "frequency" ms of its configuration.
     */
    public static class CollectorRunner implements Runnable {
        private final String mName;
        private final Collector mCollector;
        final JSONObject mConfiguration;
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        CollectorRunner(String name, Collector collector, JSONObject configuration) {
            mName = name;
            mCollector = collector;
            mConfiguration = configuration;
            // The first collect happens on a later main looper turn, not inside the constructor.
            mHandler.post(this);
        }

        @Override
        public void run() {
            try {
                mCollector.collect();
            } catch (Collector.CollectException e) {
                AppLog.e(Config.TAG, "Could not collect " + mName, e);
            }
            // optLong gives 0 for a missing frequency, so such a collector runs once; with 60000
            // it runs again each minute. A CollectException is logged and does not stop the
            // rescheduling.
            long frequency = mConfiguration.optLong("frequency");
            if (frequency > 0) {
                mHandler.postDelayed(this, frequency);
            }
        }

        public void destroy() {
            // Removing the pending run first keeps the collector from being called again after
            // invalidate.
            mHandler.removeCallbacks(this);
            mCollector.invalidate();
        }
    }
}
