/*
 * Collects the device position for the "locations" key through two channels: a fused-provider
 * request set up in the constructor, and platform LocationManager listeners registered on each
 * collect for the configured providers. On each collect the fused client's last known fix is read,
 * turned into JSON, reported through collected and kept in locationLastKnown. That fix is then
 * used to place a single 50 m, one-hour geofence, whose centre and key come either from the fix or
 * from values in SaveSharedPreference. Geofence calls go through a GoogleApiClient connected in
 * the constructor, and their results arrive in onResult. invalidate removes both the platform
 * listener and the fused callback.
 */
package fr.zalteno.locatme.internal;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import fr.zalteno.locatme.DateFormat;
import fr.zalteno.locatme.GeofenceBroadcastReceiver;
import fr.zalteno.locatme.R;
import fr.zalteno.locatme.SaveSharedPreference;
import fr.zalteno.locatme.config.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the result callback for geofence add and remove calls, and as the connection listener
 * of its own GoogleApiClient.
 */
public class LocationCollector extends Collector implements ResultCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    protected static final String TAG = "LocationCollector : ";
    public static LocationCollector sInstance;

    /**
     * Steps run in this order: build and connect the Google API client, set defaults (frequency 0,
     * accuracy 0, all three providers), let the "android" object override them, fetch the
     * managers, and only then request fused updates. Without an "android" object the frequency
     * stays 0, so collect never registers platform listeners.
     */
    LocationCollector(Delegate delegate, JSONObject configuration) {
        super(delegate, configuration);
        AppLog.d(Config.TAG, "LocationCollector is init");

        createGoogleApi();
        mGoogleApiClient.connect();

        mPositionFixFrequency = 0;
        mPositionFixAccuracy = 0;
        mProviders = new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

        JSONObject androidConfiguration = configuration.optJSONObject("android");
        if (null != androidConfiguration) {
            AppLog.d(Config.TAG, "null != androidConfiguration");
            // positionFixFrequency is later passed to requestLocationUpdates as the minimum time
            // between updates in milliseconds, and positionFixAccuracy as the minimum distance in
            // metres.
            mPositionFixFrequency = androidConfiguration.optLong("positionFixFrequency", 0);
            mPositionFixAccuracy = (float) androidConfiguration.optDouble("positionFixAccuracy", 0);

            // GPS is always included, and network and passive are appended only when their flags
            // are true; for example, {"useNetwork":true} gives [gps, network].
            List<String> providers = new ArrayList<>();
            providers.add(LocationManager.GPS_PROVIDER);
            if (androidConfiguration.optBoolean("useNetwork", false)) {
                providers.add(LocationManager.NETWORK_PROVIDER);
            }
            if (androidConfiguration.optBoolean("usePassive", false)) {
                providers.add(LocationManager.PASSIVE_PROVIDER);
            }
            mProviders = providers.toArray(new String[providers.size()]);
            AppLog.d(Config.TAG, "mProviders size = " +mProviders.length + "mProviders = " +mProviders.toString());

        } else {
            AppLog.e(Config.TAG, "null == androidConfiguration");
        }

        Context context = getContext();
        if (null != context) {
            // The LocationManager is fetched only when there is a context; otherwise
            // mLocationManager stays null and collect throws.
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        startLocationUpdate();
    }

    /**
     * Builds the client only once, and a second call keeps the existing instance. It must run
     * before connect and before any geofence call, since those pass mGoogleApiClient.
     */
    private void createGoogleApi() {
        AppLog.d(TAG, TAG + " createGoogleApi()");
        // Create an instance of GoogleAPIClient.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * With no context, this reports an empty "locations" array and returns. With no fine-location
     * permission, it reports an empty array and then throws. With no LocationManager, it throws
     * without reporting. Otherwise it restarts the platform listeners, and the report arrives
     * later from the asynchronous callbacks in getLastLocation.
     */
    @Override
    void collect()
            throws CollectException {
        super.collect();

        Context context = getContext();
        if (null == context) {
            collected("locations", new JSONArray());
            AppLog.d(Config.TAG, "locations context is null");

            return;
        }

        // Copies the manager into the package-visible locationManager field before the null check.
        locationManager = mLocationManager;
        if (null == locationManager) {
            throw new CollectException(new Exception("Could not get hold of LocationManager"));
        }


        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            collected("locations", new JSONArray());
            throw new CollectException(new Exception("Location permission not set"));

        }

        startLocationUpdates();

        AppLog.d(Config.TAG, "locationUpdateIsStarted = " + String.valueOf(locationUpdateIsStarted));
        AppLog.d(Config.TAG, "Provider Is Enabled = " + String.valueOf(providerIsEnabled));


        getLastLocation();
    }
    /**
     * A single static callback shared by every instance, which registers and removes this same
     * object. It only logs the newest fix of each batch through the static onLocationChanged, so
     * those fixes are never passed to collected.
     */
    public static LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location locationNotify = locationResult.getLastLocation();
            onLocationChanged(locationNotify);
        }

    };
    /**
     * Requests high-accuracy fused updates every 60 s, at most every 50 s, delivered on the main
     * looper. The settings check is issued but its task result is not read, so it does not decide
     * anything here. Only missing fine-location permission stops the request, and it returns
     * before locationUpdateIsStarted is set.
     */
    protected void startLocationUpdate() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        SettingsClient settingsClient = LocationServices.getSettingsClient(this.getContext());
        settingsClient.checkLocationSettings(locationSettingsRequest);
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        locationUpdateIsStarted = true;

        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());

    }

    /**
     * Removes the shared static callback from the fused client; invalidate calls this after
     * removing the platform listener.
     */
    public void stopLocationUpdate() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);

    }

    /**
     * Only logs the provider, the formatted fix time and the coordinates. location must be
     * non-null, which getLastLocation checks before calling.
     */
    public static void onLocationChanged(Location location) {

        String msg = "Updated Location: " +
                location.getProvider() + ", " + "time: " + new DateFormat().format(location.getTime()) + ", " +
                Double.toString(location.getLatitude()) + "," +
                Double.toString(location.getLongitude());

        AppLog.d(Config.TAG, "Updated " + "locations : " + msg);

    }

    /**
     * Asks the fused client for its cached fix and handles the answer asynchronously. A fix is
     * reported as a one-element "locations" array, remembered in locationLastKnown and passed on
     * to addGeofence. A null fix or a failure reports an empty array. Without fine-location
     * permission it returns and reports nothing.
     */
    public void getLastLocation() {
        AppLog.d(Config.TAG, "locations collect : getLastLocation");
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            onLocationChanged(location);
                            AppLog.d("LocationCollector", "LocationCollector : mFusedLocationClient getLastLocation() locations : " + new DateFormat().format(location.getTime())
                                    + "lat: " + location.getLatitude() + ", "
                                    + "lon: " + location.getLongitude());

                            JSONArray locations = new JSONArray();
                            try {
                                locations.put(locationToJSON(location));
                                collected("locations", locations);
                                // Must be set before addGeofence, which reads its time and
                                // coordinates.
                                locationLastKnown = location;
                                addGeofence();

                            } catch (JSONException e) {
                                // A JSON failure is wrapped and printed only, so this collect
                                // reports nothing and the geofence step is skipped.
                                try {
                                    throw new CollectException(e);
                                } catch (CollectException e1) {
                                    e1.printStackTrace();
                                }
                            }

                        } else {
                            collected("locations", new JSONArray());
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                        collected("locations", new JSONArray());

                        AppLog.d(TAG, "Error trying to get last GPS location");
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Builds one entry. altitudeAccuracy is added only on API 26 and up when the fix has a
     * vertical accuracy, so readers must treat it as optional. Heading is the bearing in degrees,
     * speed is in metres per second as Location reports them, and timestamp is the fix time
     * formatted by DateFormat.
     */
    private static JSONObject locationToJSON(Location location)
            throws JSONException {
        JSONObject locationJSON = new JSONObject();
        locationJSON.put("latitude", location.getLatitude());
        locationJSON.put("longitude", location.getLongitude());
        locationJSON.put("altitude", location.getAltitude());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
            locationJSON.put("altitudeAccuracy", location.getVerticalAccuracyMeters());
        }
        locationJSON.put("accuracy", location.getAccuracy());
        locationJSON.put("heading", location.getBearing());
        locationJSON.put("speed", location.getSpeed());

        DateFormat df = new DateFormat();
        locationJSON.put("timestamp", df.format(location.getTime()));

        locationJSON.put("provider", location.getProvider());

        return locationJSON;
    }

    /**
     * Read under a lock on the map itself, so any writer must synchronize on the same object.
     */
    private Map<String, Location> mLastKnownLocations = new HashMap<>();

    /**
     * Returns null when there is no context or when neither location permission is granted. With
     * no platform listener active, it asks each configured provider for its last known fix and
     * skips nulls, so the list may be empty. With a listener active, it returns a copy of the
     * cached map values instead.
     */
    private List<Location> getLastKnownLocations(LocationManager locationManager) {
        Context context = getContext();
        if (null == context) {
            return null;
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            AppLog.e(Config.TAG, "Missing location permission.");
            return null;
        }

        if (null == mLocationListener) {
            List<Location> lastKnownLocations = new ArrayList<>();
            String[] providers = mProviders;
            for (int i = 0; i < providers.length; ++i) {
                Location lastKnownLocation = locationManager.getLastKnownLocation(providers[i]);
                if (null != lastKnownLocation) {
                    lastKnownLocations.add(lastKnownLocation);
                }
            }
            return lastKnownLocations;
        } else {
            List<Location> lastKnownLocations;
            synchronized (mLastKnownLocations) {
                lastKnownLocations = new ArrayList<>(mLastKnownLocations.values());
            }
            return lastKnownLocations;
        }
    }

    /**
     * Registers one shared platform listener on every configured provider, disabled ones included.
     * It returns early when the frequency is 0 (the default without an "android" config), when
     * there is no context, when neither fine nor coarse permission is granted, or when there is no
     * LocationManager.
     */
    private void startLocationUpdates() {
        AppLog.d(Config.TAG, "startLocationUpdates start");

        if (0 == mPositionFixFrequency) {
            AppLog.e(Config.TAG, "mPositionFixFrequency is 0.");
            return;
        }

        Context context = getContext();
        if (null == context) {
            AppLog.e(Config.TAG, "context is null.");

            return;
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            AppLog.e(Config.TAG, "Missing location permission.");
            return;
        }

        LocationManager locationManager = mLocationManager;
        if (null == locationManager) {
            AppLog.e(Config.TAG, "locationManager is null.");
            return;
        }
        locationUpdateIsStarted = true;

        // the listener of an earlier collect is replaced, not kept running beside the new one
        stopLocationUpdates();
        // The listener ignores fixes and status changes; only provider enable and disable events
        // change providerIsEnabled.
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

                AppLog.d(Config.TAG, "Provider enabled: " + provider);

                providerIsEnabled = true;

            }

            @Override
            public void onProviderDisabled(String provider) {

                AppLog.d(Config.TAG, "Provider disabled: " + provider);

                providerIsEnabled = false;

            }
        };

        // providerIsEnabled ends up matching the last provider in the list. For example, with
        // [gps, network], GPS off and network on, it ends true.
        for (int i = 0; i < mProviders.length; ++i) {
            String provider = mProviders[i];
            if (!locationManager.isProviderEnabled(provider)) {
                AppLog.d(Config.TAG, "Provider " + provider + " requested but disabled.");
                providerIsEnabled = false;
            } else {
                AppLog.d(Config.TAG, "Provider " + provider + " requested is enabled.");
                providerIsEnabled = true;
            }

            AppLog.d(Config.TAG, "Starting location updates with provider " + provider);
            // Registered on the main looper, so callbacks run on the UI thread, using the
            // configured minimum time in ms and minimum distance in metres.
            locationManager.requestLocationUpdates(mProviders[i], mPositionFixFrequency, mPositionFixAccuracy,
                    mLocationListener, Looper.getMainLooper());
        }
    }

    /**
     * Removes the listener if one is registered, and clears the field either way, so
     * getLastKnownLocations goes back to querying providers directly.
     */
    private void stopLocationUpdates() {
        LocationManager locationManager = mLocationManager;
        if (null != locationManager && null != mLocationListener) {
            locationManager.removeUpdates(mLocationListener);
            AppLog.d(Config.TAG, "Stopping location updates");
        }
        mLocationListener = null;
    }

    /**
     * Runs the base invalidate first, then removes the platform listener and the fused callback.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        AppLog.d(Config.TAG, "Stop location updates");
        stopLocationUpdates();
        stopLocationUpdate();

    }

    /**
     * Fused request intervals in milliseconds: 60 s normal and 50 s fastest.
     */
    private long UPDATE_INTERVAL = 60 * 1000;
    private long FASTEST_INTERVAL = 50 * 1000;
    private long mPositionFixFrequency;
    private float mPositionFixAccuracy;
    private String[] mProviders;
    private LocationRequest mLocationRequest;

    /**
     * Set by the update start paths and by the listener callbacks; collect only logs these two
     * flags.
     */
    private boolean providerIsEnabled;
    private boolean locationUpdateIsStarted;

    /**
     * Untyped list of the geofences for the next add request; geofenceBuild clears it first, so it
     * holds at most one.
     */
    private List mGeofenceList = new ArrayList();
    /**
     * Created once by getGeofencePendingIntent and then reused, so add and remove calls name the
     * same registration.
     */
    private PendingIntent mGeofencePendingIntent;

    List<Location> locations = new ArrayList<>();

    Location locationLastKnown;
    LocationManager locationManager;

    private GoogleApiClient mGoogleApiClient;
    public FusedLocationProviderClient mFusedLocationClient;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;

    private Timer mTimer;

    /**
     * Replaces the list with one circular geofence of radius metres that expires after duration ms
     * and fires on both enter and exit. key becomes the request id.
     */
    private void geofenceBuild(String key, double latitude, double longitude, float radius, long duration) {
        // each request registers the one geofence built for it
        mGeofenceList.clear();
        mGeofenceList.add(new Geofence.Builder()
                .setRequestId(key)
                .setCircularRegion(
                        latitude,
                        longitude,
                        radius
                )
                .setExpirationDuration(duration)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                        Geofence.GEOFENCE_TRANSITION_EXIT)
                .build());
    }

    /**
     * The initial trigger flags make the system fire ENTER or EXIT right away when the device is
     * already inside or outside the fence as it is added.
     */
    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT);
        builder.addGeofences(mGeofenceList);
        return builder.build();
    }

    /**
     * Broadcasts to GeofenceBroadcastReceiver with request code 0 and FLAG_UPDATE_CURRENT; the
     * intent is built on first use and then cached.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(getContext(), GeofenceBroadcastReceiver.class);
        mGeofencePendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return mGeofencePendingIntent;
    }

    /**
     * Chooses the fence from stored preferences. A stored latitude of 0 counts as no stored zone:
     * the fence is centred on locationLastKnown and the exit flag is cleared. If the exit flag is
     * set, old fences are removed and a new one is placed at the current fix. Otherwise the stored
     * key and coordinates are registered again. All three cases use 50 m and 3600000 ms, which is
     * one hour.
     */
    private void addGeofence() {
        if (SaveSharedPreference.getLatitude(getContext()) == 0) {
            SaveSharedPreference.setExitGeofence(getContext(), false);

            // The request id is the fix time in epoch milliseconds turned into a string, so fixes
            // at different times get different ids.
            geofenceBuild(String.valueOf(locationLastKnown.getTime()), locationLastKnown.getLatitude(), locationLastKnown.getLongitude(), 50,
                    3600000);
            SaveSharedPreference.setGeofenceRadius(getContext(), 50);
            addGeofences();
            AppLog.d("LocationCollector : ", "LocationCollector :  geofence add current Geofence, radius is 100m by default in the begining");

        } else if (SaveSharedPreference.getExitGeofence(getContext())) {

            AppLog.d("LocationCollector : ", "LocationCollector : " + getContext().getResources().getString(R.string.geofence_alert));

            // The removal runs asynchronously and the add below is issued without waiting for it;
            // both results arrive in onResult.
            stopGeofence();
            SaveSharedPreference.setExitGeofence(getContext(), false);
            geofenceBuild(String.valueOf(locationLastKnown.getTime()), locationLastKnown.getLatitude(), locationLastKnown.getLongitude(), 50,
                    3600000);

            addGeofences();
            AppLog.d("LocationCollector : ", "LocationCollector :  geofence radius is 50m ");

            AppLog.d("LocationCollector : ", "LocationCollector : " + getContext().getResources().getString(R.string.geofence_add_current_zone));

        } else {

            geofenceBuild(
                    SaveSharedPreference.getGeofenceKey(getContext()),
                    SaveSharedPreference.getLatitude(getContext()),
                    SaveSharedPreference.getLongitude(getContext()),
                    50,
                    3600000);

            addGeofences();
            AppLog.d("LocationCollector : ", "LocationCollector : " + getContext().getResources().getString(R.string.geofence_not_exit_previous_zone_alert));
            AppLog.d("LocationCollector : ", "LocationCollector :  geofence radius is 50m ");


        }
    }

    /**
     * Registers the current mGeofenceList through the client-based GeofencingApi, with this object
     * as the result callback. Without fine-location permission it returns without doing anything.
     */
    private void addGeofences() {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.GeofencingApi.addGeofences(
                mGoogleApiClient,
                getGeofencingRequest(),
                getGeofencePendingIntent()
        ).setResultCallback(this);
    }

    private void stopGeofence() {
        AppLog.d("LocationCollector : ", "LocationCollector :  geofence stopGeofence");
        LocationServices.GeofencingApi.removeGeofences(
                mGoogleApiClient,
                getGeofencePendingIntent()
        ).setResultCallback(this); // Result processed in onResult().
    }

    /**
     * The three connection callbacks have empty bodies, and the geofence calls are not ordered
     * after onConnected.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Add and remove results are handled the same way; only failures are acted on, by logging the
     * readable geofence status name for the code.
     */
    @Override
    public void onResult(@NonNull Result result) {

        if (!result.getStatus().isSuccess()) {
            String errorMessage = GeofenceStatusCodes.getStatusCodeString(result.getStatus().getStatusCode());
            AppLog.e("LocationCollector : ", errorMessage);
        }

    }

}
