/*
 * Returns one random UUID per installation, made on first call and kept in its own preference
 * file.
 */
package fr.zalteno.locatme.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One identifier per installation, made on first use and kept.
 */
public class DeviceIdentifier {
    private static final String PREF_DEVICE_ID = "deviceId";

    /**
     * synchronized, so two first calls in one process cannot each make and return a different id;
     * apply writes in the background, but later reads already see the value.
     */
    public static synchronized String get(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("fr.zalteno.locatme.device", Context.MODE_PRIVATE);
        String deviceId = preferences.getString(PREF_DEVICE_ID, null);
        if (null == deviceId) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }
}
