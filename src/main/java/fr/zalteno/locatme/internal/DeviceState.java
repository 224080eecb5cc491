package fr.zalteno.locatme.internal;

import fr.zalteno.locatme.jsondata.JSONData;

import org.json.JSONException;

/**
 * The device state: what the collectors collected, and the user variables under "user.".
 */
public class DeviceState {
    public static JSONData.Manager sManager;

    /**
     * Made on first use. The tests set sManager back to null so that each one starts with an empty
     * state.
     */
    public static synchronized JSONData.Manager getManager() {
        if (null == sManager) {
            sManager = new JSONData.Manager();
        }
        return sManager;
    }

    /**
     * Keys go under "user.", so "age" is stored as "user.age". Each variable is committed on its
     * own.
     */
    public static void setUserVariable(String key, Object value) throws JSONException {
        JSONData.Manager.Updater updater = getManager().getUpdater();
        updater.put("user." + key, value);
        updater.commit();
    }
}
