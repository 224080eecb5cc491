package fr.zalteno.locatme.internal;

import fr.zalteno.locatme.jsondata.JSONData;

/**
 * The configuration that the rules write: collectors, logging level, data sender frequency.
 */
public class Configuration {
    public static JSONData.Manager sManager;

    /**
     * Created on first use. Synchronized so every thread gets the same manager.
     */
    public static synchronized JSONData.Manager getManager() {
        if (null == sManager) {
            sManager = new JSONData.Manager();
        }
        return sManager;
    }
}
