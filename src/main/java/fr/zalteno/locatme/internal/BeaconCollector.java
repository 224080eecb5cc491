/*
 * Scans for beacon advertisements with the AltBeacon library and reports one batch of readings to
 * the delegate. collect() checks for a context and location permission, configures the
 * application-wide BeaconManager, asks a remote service for beacon data, then binds this object as
 * the library's consumer. Once the scanning service connects, a fixed-identifier region is ranged
 * and monitored. The range notifier serializes the beacons, reports them under "ibeacon", then
 * removes the notifiers and unbinds.
 */
package fr.zalteno.locatme.internal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.RemoteException;

import androidx.core.app.ActivityCompat;

import fr.zalteno.locatme.BeaconCollect.BeaconService;
import fr.zalteno.locatme.BeaconCollect.CallbackTracks;
import fr.zalteno.locatme.BeaconCollect.GetBeaconDatas;
import fr.zalteno.locatme.SaveSharedPreference;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.Timer;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Acting as the BeaconConsumer lets the library bind its scanning service through the delegate's
 * context, using the overrides at the end of the class.
 */
public class BeaconCollector extends Collector implements BeaconConsumer {
    public static BeaconCollector sInstance;
    protected static final String TAG = "BeaconCollector : ";
    private Timer mTimer;
    public BeaconManager beaconManager;
    JSONObject result= new JSONObject();
    Region region;
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");


    BeaconCollector(Delegate delegate, JSONObject configuration) {
        super(delegate, configuration);
        AppLog.d(TAG, TAG + "initBeaconManager");
    }


    @Override
    void collect() throws CollectException {
        AppLog.d(TAG, TAG +"collect");

        // With no context nothing can be scanned, so an empty object is reported at once. This
        // collect() never calls super.collect(), so isCollecting() stays false during a scan.
        if (null == getApplicationContext()) {
            AppLog.e(TAG,TAG+ "Could not scan iBeacons: no application context");
            collected("ibeacon", new JSONObject());
            return;
        }

        // Either fine or coarse location is enough. The exception is thrown only when both are
        // missing, before any manager setup or binding.
        if ((ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            throw new CollectException(new Exception("Location permission not set"));
        }
        SaveSharedPreference.getDatabaseUpdateDate(getApplicationContext());


        // The manager is configured before bind(), because the connect callback starts ranging
        // with whatever parsers and scan periods are set at that moment.
        initBeaconManager();
        getIBeacons();
        beaconManager.bind(this);
        SaveSharedPreference.setAddBeaconRegion(getContext(),true);

    }

    /**
     * The manager is a single instance per application, so clearing its parsers replaces any
     * layout set elsewhere with this one. Scanning for 10000 ms and then pausing for 30000 ms
     * gives one foreground cycle every 40 s.
     */
    private void initBeaconManager(){

            beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
            beaconManager.getBeaconParsers().clear();
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
            beaconManager.setForegroundScanPeriod(10000);
            beaconManager.setForegroundBetweenScanPeriod(30000);
            beaconManager.setBackgroundScanPeriod(0);
            beaconManager.setBackgroundBetweenScanPeriod(0);


    }

    /**
     * Builds a Retrofit client with a Gson converter and hands the generated BeaconService to
     * GetBeaconDatas. The callback runs when getBeacon reports completion.
     */
    private void getIBeacons(){

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api001.beacons.example/collect/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        GetBeaconDatas service = new GetBeaconDatas(retrofit.create(BeaconService.class));
        service.getBeacon(new CallbackTracks() {
            @Override
            public void complete(String isComplete) {
                // String.matches needs the regex to cover the whole string, so only a reply of
                // exactly "Ok" sets the region. Any other reply leaves the region as it was.
                if (isComplete.matches("Ok")) {
                    region = new Region("629A71D6-2454-467E-920C-44D3DE1FE8B1", Identifier.parse("629A71D6-2454-467E-920C-44D3DE1FE8B1"), null, null);
                }
            }
        });
    }

    /**
     * Called by the library once bind() has connected. The region matches only beacons whose first
     * identifier equals the given one, and the two nulls act as wildcards for major and minor.
     */
    @Override
    public void onBeaconServiceConnect() {
        Region region = new Region("629A71D6-2454-467E-920C-44D3DE1FE8B1", Identifier.parse("629A71D6-2454-467E-920C-44D3DE1FE8B1"), null, null);
        try {
            beaconManager.startRangingBeaconsInRegion(region);
            beaconManager.startMonitoringBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        try {
            beaconManager.startMonitoringBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        beaconManager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                AppLog.d(TAG,TAG+ getContext().getResources().getString(fr.zalteno.locatme.R.string.monitored_entered_region) + region);
            }

            @Override
            public void didExitRegion(Region region) {
                AppLog.d(TAG,TAG+ getContext().getResources().getString(fr.zalteno.locatme.R.string.monitored_exited_region) + region);

            }

            @Override
            public void didDetermineStateForRegion(int i, Region region) {

            }
        });


        beaconManager.addRangeNotifier(new RangeNotifier() {


            // Receives the beacons seen in the region during a scan cycle.
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
               // a scan that finds no beacon reports an empty list
                   SimpleDateFormat df = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ssZ");
                   // One timestamp is taken per callback, so every beacon in a report carries the
                   // same time.
                   Date timestamp = new Date();

                   JSONArray deviceJsons = new JSONArray();
                    for (Beacon beacon : beacons) {
                        JSONObject beaconColleted = new JSONObject();
                        try {
                            beaconColleted.put("UUID", beacon.getId1().toUuid().toString());
                            beaconColleted.put("Major", beacon.getId2().toString());
                            beaconColleted.put("Minor", beacon.getId3().toString());
                            beaconColleted.put("distance", beacon.getDistance());
                            beaconColleted.put("RSSI", beacon.getRssi());
                            beaconColleted.put("timestamp",df.format(timestamp) );
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Deduplication compares serialized text: an entry is skipped only if
                        // identical JSON already appears in the array. Because distance and RSSI
                        // are included, readings of one beacon at -70 and at -72 are both kept.
                        if(!deviceJsons.toString().contains(beaconColleted.toString())){
                            deviceJsons.put(beaconColleted);
                        }
                    }

                    // Reporting and then unbinding means each collect() produces a single report.
                    // The removeAll calls clear every notifier on the shared manager, not only the
                    // two added here.
                    collected("ibeacon", deviceJsons);
                    beaconManager.removeAllRangeNotifiers();
                    beaconManager.removeAllMonitorNotifiers();
                    beaconManager.unbind(BeaconCollector.this);


            }

        });

        Set<RangeNotifier> rangingNotifiers = beaconManager.getRangingNotifiers();
        for(RangeNotifier rangeNotifier: rangingNotifiers){

        }

    }

    /**
     * Location.distanceBetween writes the distance in metres to results[0], so only that element
     * is returned.
     */
    private float getDistancBetweenTwoPoints(double lat1, double lng1, double lat2, double lng2) {
        float[] distance = new float[2];
        Location.distanceBetween(lat1, lng1,
                lat2, lng2, distance);
        return distance[0];

    }

    /**
     * Resolves through the delegate and returns null once the delegate is gone or has no context.
     */
    @Override
    public Context getApplicationContext() {
        Context context = getContext();
        return null == context ? null : context.getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        if (serviceConnection != null) {
            getContext().unbindService(serviceConnection);
        }
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        return getContext().bindService(intent, serviceConnection, i);
    }


}
