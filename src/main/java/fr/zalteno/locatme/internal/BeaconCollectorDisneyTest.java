/*
 * Keeps a continuous beacon scan running and reports each ranging cycle to the delegate. The
 * constructor configures the application-wide BeaconManager and binds at once, so scanning starts
 * at construction, while collect() only checks for a context and permission. On connect, a
 * wildcard region is ranged and monitored. The range notifier reports under "ibeacon" an object
 * whose "list" holds one entry per distinct identifier triple.
 */
package fr.zalteno.locatme.internal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;

import androidx.core.app.ActivityCompat;

import fr.zalteno.locatme.BeaconCollect.BeaconDao;
import fr.zalteno.locatme.DateFormat;
import fr.zalteno.locatme.config.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconCollectorDisneyTest extends Collector implements BeaconConsumer {
    public static BeaconCollectorDisneyTest sInstance;
    protected static final String TAG = "BeaconCollectorDisneyTest : ";

    public BeaconManager beaconManager;
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    BeaconDao beaconDao;


    /**
     * Binding here needs the delegate's context to be available already, because initBeaconManager
     * gets the manager from getApplicationContext().
     */
    BeaconCollectorDisneyTest(Delegate delegate, JSONObject configuration) {
        super(delegate, configuration);
         AppLog.d(TAG, TAG + "initBeaconManager");
        initBeaconManager();
        beaconManager.bind(this);


    }

    List<Region> regionList = new ArrayList<>();
    private Timer mTimer;

    @Override
    void collect() throws CollectException {

        // A missing context is reported as an empty object, not in the {"list": [...]} shape that
        // the notifier sends.
        if (null == getApplicationContext()) {
            AppLog.e(Config.TAG, "Could not scan iBeacons: no application context");
            collected("ibeacon", new JSONObject());
            return;
        }
        // On success nothing is reported here; results come only from the range notifier set up
        // after the constructor's bind. super.collect() is not called, so isCollecting() stays
        // false.
        if ((ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            throw new CollectException(new Exception("Location permission not set"));
        }
    }



    private void initBeaconManager(){

            beaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
            beaconManager.getBeaconParsers().clear();
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
            // Scanning for 5000 ms with no pause, in both modes, gives back-to-back 5 s cycles, so
            // a ranging report arrives about every 5 seconds.
            beaconManager.setForegroundScanPeriod(5000);
            beaconManager.setForegroundBetweenScanPeriod(0);
            beaconManager.setBackgroundScanPeriod(5000);
            beaconManager.setBackgroundBetweenScanPeriod(0);
            beaconManager.setAndroidLScanningDisabled(true);

            // The manager is forced into background mode only on versions before Android O. From O
            // onward the mode is left to the library.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                beaconManager.setBackgroundMode(true);
            }



    }




    @Override
    public void onBeaconServiceConnect() {
        // With all three identifiers null, the region matches every beacon the parser decodes.
        Region region = new Region("BeaconRegion",null, null, null);
        // A RemoteException is only printed, and the notifiers below are still added.
        try {
            beaconManager.startRangingBeaconsInRegion(region);
            beaconManager.startMonitoringBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        beaconManager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                AppLog.d(TAG,TAG+ getApplicationContext().getResources().getString(fr.zalteno.locatme.R.string.monitored_entered_region) + region);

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


            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

                    // devicesJsons holds only UUID, Major and Minor and serves as the dedup key.
                    // beaconsJsons holds the full entries that are reported.
                    JSONArray devicesJsons = new JSONArray();
                    JSONArray beaconsJsons = new JSONArray();
                    JSONObject result = new JSONObject();
                    for (Beacon beacon : beacons) {
                        JSONObject beaconColleted = new JSONObject();
                        JSONObject beaconColletedplusInfo = new JSONObject();

                        // A missing Bluetooth name becomes the string "null", so every reported
                        // entry has a name key.
                        String beaconName=beacon.getBluetoothName();
                        if(beaconName==null)
                            beaconName="null";
                        // The time is taken per beacon and formatted by the project's DateFormat.
                        Date date=new Date();
                        DateFormat df=new DateFormat();
                        try {
                            beaconColleted.put("UUID", beacon.getId1().toUuid().toString());
                            beaconColleted.put("Major", beacon.getId2());
                            beaconColleted.put("Minor", beacon.getId3());
                            beaconColletedplusInfo.put("UUID", beacon.getId1().toUuid().toString());
                            beaconColletedplusInfo.put("Major", beacon.getId2());
                            beaconColletedplusInfo.put("Minor", beacon.getId3());
                            beaconColletedplusInfo.put("name", beaconName);
                            beaconColletedplusInfo.put("RSSI", beacon.getRssi());
                            beaconColletedplusInfo.put("proximity", beacon.getDistance());
                            beaconColletedplusInfo.put("timestamp", df.format(date));
                             // Deduplication uses the identifiers only. If the same UUID, Major
                             // and Minor arrive twice in one callback, only the first entry is
                             // kept, with its RSSI and distance.
                             if(!devicesJsons.toString().contains(beaconColleted.toString())){
                                devicesJsons.put(beaconColleted);
                                beaconsJsons.put(beaconColletedplusInfo);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    AppLog.d(TAG, TAG+ " beacons scan result : "+beaconsJsons);



                    // The list is wrapped under "list" and reported even when empty, once per
                    // ranging cycle, because this notifier is never removed.
                    try {
                        result.put("list", beaconsJsons);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    collected("ibeacon", result);




            }

        });




    }





    /**
     * Returns null when the delegate is gone or has no context.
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
        // The library's service binding is made on the delegate's context.
        return getContext().bindService(intent, serviceConnection, i);
    }


}
