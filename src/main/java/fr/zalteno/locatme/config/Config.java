/*
 * Central SDK settings reached through the shared instance. The API root can be overridden by the
 * locatme.apiRoot system property, and the Debug subclass polls for configuration more often.
 */
package fr.zalteno.locatme.config;

import android.content.Context;

public class Config {
    public static String TAG = "LocationSDK";

    public Context context;

    public static final Config instance = new Config();

    public String getApiRoot() {
        return System.getProperty("locatme.apiRoot", "https://api001.location-sdk.example/");
    }

    public long getFetchConfigFrequency() {
        // Computed in int and then widened to long: 43,200,000 ms.
        return 1000 * 60 * 60 * 12; // every 12h
    }

    public String getApiUserManagmentRoot() {
        return "https://api004.location-sdk.example/";
    }

    public static class Debug extends Config {
        @Override
        public long getFetchConfigFrequency() {
            return 1000 * 60 * 10; // every 10 minutes
        }
    }
}
