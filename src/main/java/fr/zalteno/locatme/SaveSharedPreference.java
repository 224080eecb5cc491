/*
 * Static getters and setters over one SharedPreferences file per host package: app key and debug
 * flag, the SDK endpoints and vendor values, the collection user id and push token, the last
 * geofence's key, coordinates and exit flag, and a few service flags. Each getter supplies a
 * default for a missing key, and each setter writes with apply.
 */
package fr.zalteno.locatme;

import android.content.Context;
import android.content.SharedPreferences;

import fr.zalteno.locatme.config.Config;

/**
 * The SDK's settings, kept in its SharedPreferences.
 */
public class SaveSharedPreference {
    /**
     * Keys inside the file; renaming one leaves its stored value under the old key, and reads fall
     * back to their defaults.
     */
    private static final String PREF_APP_KEY = "appKey";
    private static final String PREF_APP_NAME = "appName";
    private static final String PREF_ENABLE_DEBUG = "enableDebug";
    private static final String PREF_DATA_COLLECTION_API = "dataCollectionAPI";
    private static final String PREF_SITE_APP_CODE = "siteAppCode";
    private static final String PREF_USER_MANAGEMENT_API = "userManagementAPI";
    private static final String PREF_VENDOR_CLIENT_ID = "vendorClientId";
    private static final String PREF_VENDOR_SECRET_KEY = "vendorSecretKey";
    private static final String PREF_COLLECTION_USER_ID = "collectionUserId";
    private static final String PREF_TOKEN = "pushToken";
    private static final String PREF_LATITUDE = "geofenceLatitude";
    private static final String PREF_LONGITUDE = "geofenceLongitude";
    private static final String PREF_GEOFENCE_KEY = "geofenceKey";
    private static final String PREF_EXIT_GEOFENCE = "exitGeofence";
    private static final String PREF_GEOFENCE_RADIUS = "geofenceRadius";
    private static final String PREF_DATABASE_UPDATE_DATE = "databaseUpdateDate";
    private static final String PREF_ADD_BEACON_REGION = "addBeaconRegion";
    private static final String PREF_STOP_SERVICE = "stopService";

    /**
     * One file per host package, named from "fr.zalteno.locatme." and the package name, private to
     * the app; each accessor opens it again, and the platform hands back the same cached instance.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("fr.zalteno.locatme." + context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void setAppKey(Context context, String appKey) {
        // apply() updates the in-memory values at once and writes the file in the background, so a
        // following get in the process already sees the new key.
        getSharedPreferences(context).edit().putString(PREF_APP_KEY, appKey).apply();
    }

    public static String getAppKey(Context context) {
        // null, not an empty string, when no key was stored, so an unconfigured SDK can be told
        // apart.
        return getSharedPreferences(context).getString(PREF_APP_KEY, null);
    }

    public static void setAppName(Context context, String appName) {
        getSharedPreferences(context).edit().putString(PREF_APP_NAME, appName).apply();
    }

    public static void setPrefEnableDebug(Context context, boolean enableDebug) {
        getSharedPreferences(context).edit().putBoolean(PREF_ENABLE_DEBUG, enableDebug).apply();
    }

    public static boolean getPrefEnableDebug(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_ENABLE_DEBUG, false);
    }

    /**
     * The five values go in one editor and one apply, so they are stored together; a null value
     * removes its key, and its getter then returns the default.
     */
    public static void setPrefSdkConfig(Context context, String dataCollectionAPI, String siteAppCode, String userManagementAPI, String vendorClientId, String vendorSecretKey) {
        getSharedPreferences(context).edit()
                .putString(PREF_DATA_COLLECTION_API, dataCollectionAPI)
                .putString(PREF_SITE_APP_CODE, siteAppCode)
                .putString(PREF_USER_MANAGEMENT_API, userManagementAPI)
                .putString(PREF_VENDOR_CLIENT_ID, vendorClientId)
                .putString(PREF_VENDOR_SECRET_KEY, vendorSecretKey)
                .apply();
    }

    public static String getDataCollectionAPI(Context context) {
        return getSharedPreferences(context).getString(PREF_DATA_COLLECTION_API, "");
    }

    public static String getSiteAppCode(Context context) {
        return getSharedPreferences(context).getString(PREF_SITE_APP_CODE, "");
    }

    public static String getUserManagementAPI(Context context) {
        // Unlike the other endpoint getters, falls back to the Config root instead of an empty
        // string, so it has a value before setPrefSdkConfig runs.
        return getSharedPreferences(context).getString(PREF_USER_MANAGEMENT_API, Config.instance.getApiUserManagmentRoot());
    }

    public static void setPrefCollectionUserID(Context context, String userId) {
        getSharedPreferences(context).edit().putString(PREF_COLLECTION_USER_ID, userId).apply();
    }

    public static String getPrefCollectionUserID(Context context) {
        return getSharedPreferences(context).getString(PREF_COLLECTION_USER_ID, "");
    }

    public static void setToken(Context context, String token) {
        getSharedPreferences(context).edit().putString(PREF_TOKEN, token).apply();
    }

    public static String getToken(Context context) {
        // An empty string when no token was stored.
        return getSharedPreferences(context).getString(PREF_TOKEN, "");
    }

    public static void setLatitude(Context context, double latitude) {
        // SharedPreferences has no double type, so the coordinate is stored as its 64-bit IEEE
        // pattern and decoded back exactly: 48.85 comes back as 48.85, not a float-rounded value.
        getSharedPreferences(context).edit().putLong(PREF_LATITUDE, Double.doubleToLongBits(latitude)).apply();
    }

    public static double getLatitude(Context context) {
        // With nothing stored, the default 0 bits decode to 0.0.
        return Double.longBitsToDouble(getSharedPreferences(context).getLong(PREF_LATITUDE, 0));
    }

    public static void setLongitude(Context context, double longitude) {
        getSharedPreferences(context).edit().putLong(PREF_LONGITUDE, Double.doubleToLongBits(longitude)).apply();
    }

    public static double getLongitude(Context context) {
        return Double.longBitsToDouble(getSharedPreferences(context).getLong(PREF_LONGITUDE, 0));
    }

    public static void setGeofenceKey(Context context, String key) {
        getSharedPreferences(context).edit().putString(PREF_GEOFENCE_KEY, key).apply();
    }

    public static String getGeofenceKey(Context context) {
        return getSharedPreferences(context).getString(PREF_GEOFENCE_KEY, "");
    }

    public static void setExitGeofence(Context context, boolean exit) {
        // Stays true until a call with false.
        getSharedPreferences(context).edit().putBoolean(PREF_EXIT_GEOFENCE, exit).apply();
    }

    public static boolean getExitGeofence(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_EXIT_GEOFENCE, false);
    }

    public static void setGeofenceRadius(Context context, int radius) {
        getSharedPreferences(context).edit().putInt(PREF_GEOFENCE_RADIUS, radius).apply();
    }

    public static String getDatabaseUpdateDate(Context context) {
        return getSharedPreferences(context).getString(PREF_DATABASE_UPDATE_DATE, "");
    }

    public static void setAddBeaconRegion(Context context, boolean add) {
        getSharedPreferences(context).edit().putBoolean(PREF_ADD_BEACON_REGION, add).apply();
    }

    /**
     * false when never set.
     */
    public static boolean getStopService(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_STOP_SERVICE, false);
    }
}
