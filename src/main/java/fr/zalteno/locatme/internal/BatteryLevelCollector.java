/*
 * Reads the sticky battery-changed broadcast to report charge level, charging state and plug type.
 * The static getBatteryLevel gives other callers the level alone, while collect builds a JSON
 * object reported under battery.
 */
package fr.zalteno.locatme.internal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import fr.zalteno.locatme.config.Config;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryLevelCollector extends Collector {
    BatteryLevelCollector(Collector.Delegate delegate, JSONObject configuration) {
        super(delegate, configuration);
    }

    public static Float getBatteryLevel(Context context) {
        if (null == context) {
            return null;
        }
        // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Missing extras yield a fixed 0.5 here, whereas collect leaves the level null. Example:
        // level 45 and scale 100 give 0.45.
        if (level == -1 || scale == -1) {
            return 0.5f;
        }
        return ((float) level / (float) scale);
    }

    @Override
    void collect() throws CollectException {
        super.collect();

        Context context = getContext();

        if (null == context) {
            AppLog.e(Config.TAG, "Could not collect battery info: null context");
            // Reports a null value rather than an empty object.
            collected("battery", null);
            return;
        }

        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        Float batteryPct = null;
        // If either extra is missing the level stays null, and put with null removes the key, so
        // the JSON has no level.
        if (level != -1 && scale != -1) {
            batteryPct = ((float) level / (float) scale);
        }

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery also counts as charging.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        String chargeType = null;
        // Any other value, such as 0 when unplugged or -1 when the extra is absent, leaves
        // chargeType null, so that key is left out too.
        switch (chargePlug) {
            case BatteryManager.BATTERY_PLUGGED_USB:
                chargeType = "USB";
                break;
            case BatteryManager.BATTERY_PLUGGED_AC:
                chargeType = "AC";
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                chargeType = "WIRELESS";
                break;
        }

        JSONObject battery = new JSONObject();
        try {
            battery.put("level", batteryPct);
            battery.put("charging", isCharging);
            battery.put("chargeType", chargeType);
        }catch (JSONException e) {
            // JSON errors are wrapped so the caller receives a CollectException.
            throw new CollectException(e);
        }
        collected("battery", battery);
    }
}
