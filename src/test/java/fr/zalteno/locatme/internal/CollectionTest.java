/*
 * Robolectric tests of collection. They cover CollectorService started by Locatme after configure,
 * the CollectorManager runners created from the configuration's collectors entry, and single
 * collectors writing into the DeviceState document, read back by key path. Served rules become
 * configuration entries, and collected values reach the state through posts on the main looper, so
 * tests idle it before reading. The periodic data post is forced by advancing the looper clock.
 * Play services and beacon parts that cannot connect here are driven through their callbacks
 * directly.
 */
package fr.zalteno.locatme.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Tasks;

import fr.zalteno.locatme.BeaconCollect.BeaconService;
import fr.zalteno.locatme.BeaconCollect.GetBeaconDatas;
import fr.zalteno.locatme.CollectorService;
import fr.zalteno.locatme.Locatme;
import fr.zalteno.locatme.SaveSharedPreference;
import fr.zalteno.locatme.SdkTestBase;
import fr.zalteno.locatme.config.Config;
import fr.zalteno.locatme.jsondata.JSONData;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest extends SdkTestBase {
    /**
     * Battery is collected every 60 s with no condition. Pressure, also every 60 s, is conditioned
     * on battery.level above 0.2, which the 0.8 level set in startCollection satisfies, so both
     * collectors run.
     */
    private static final String RULES = "[{key: 'collectors.battery', value: {frequency: 60000}, weight: 0},"
            + "{key: 'collectors.pressure', value: {frequency: 60000}, weight: 1,"
            + " condition: {keyPath: 'battery.level', operator: '>', value: 0.2}}]";

    /**
     * Reads the current device state document at a dotted key path such as battery.level.
     */
    private static Object state(String keyPath) throws JSONException {
        return DeviceState.getManager().getCurrentJSONData().getValueForKeyPath(keyPath);
    }

    /**
     * Writes straight into the configuration, bypassing rules; the tests below check the runners
     * as soon as commit returns.
     */
    private static void configure(String keyPath, Object value) throws JSONException {
        JSONData.Manager.Updater updater = Configuration.getManager().getUpdater();
        updater.put(keyPath, value);
        updater.commit();
    }

    /** The device's battery at 80 %; configure, then startCollection as a host does; Android creates the service it asked for. */
    private ServiceController<CollectorService> startCollection() throws Exception {
        // A sticky broadcast lets the battery reading be taken at any time; a level of 80 on a
        // scale of 100 gives the 0.8 checked later.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        routes.put("/rules", new MockResponse().setBody(rulesDocument("2", RULES).toString()));
        // Empty 200 answers for device registration and data posts, recorded for the assertions.
        routes.put("/device", new MockResponse());
        routes.put("/data", new MockResponse());
        BlockingQueue<String> configured = new LinkedBlockingQueue<>();
        Locatme.configure(app, "key-1", "fr", false, (value, response) -> configured.add(value));
        // Waits for configure's "ok" so that the rules and key are saved before collection starts.
        assertEquals("ok", configured.poll(10, TimeUnit.SECONDS));

        Locatme.startCollection(app, "user-1");
        // Robolectric records startService without creating the service, so it is built from that
        // intent here and given a start command.
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(CollectorService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void theServiceCollectsWhatTheRulesNameAndPostsIt() throws Exception {
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        // A pressure sensor is registered so that the pressure collector has a sensor to listen
        // to.
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensorManager).addSensor(pressure);

        startCollection();
        // The device registration carries the user id given to startCollection.
        JSONObject device = new JSONObject(takeRequest("/device").getBody().readUtf8());
        assertEquals("user-1", device.getString("userId"));
        assertEquals("android", device.getString("platform"));

        idleMainLooper();
        // 80 of 100 is stored as the Float 0.8.
        assertEquals(0.8, (Float) state("battery.level"), 1e-6);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(pressure).setValues(new float[] {1013.25f}).build());
        idleMainLooper();
        // The event value is stored unchanged under pressure.millibars.
        assertEquals(1013.25f, state("pressure.millibars"));

        // Advancing the main looper's clock by the 60 s frequency triggers the post to /data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        JSONObject body = new JSONObject(takeRequest("/data").getBody().readUtf8());
        assertEquals(DeviceIdentifier.get(app), body.getString("deviceId"));
        assertEquals("user-1", body.getString("userId"));
        assertEquals("site-1", body.getString("siteAppCode"));
        String data = body.getJSONArray("data").toString();
        // Data entries carry a keyPath: battery is sent under its top-level key, and pressure
        // under pressure.millibars.
        assertTrue(data, data.contains("\"keyPath\":\"battery\"") && data.contains("\"keyPath\":\"pressure.millibars\""));
    }

    @Test
    public void stopCollectionStopsTheServiceAndItsRunners() throws Exception {
        ServiceController<CollectorService> controller = startCollection();
        idleMainLooper();
        // mCollectorRunners is a static map keyed by collector name, filled from the collectors
        // entries of the rules.
        assertTrue(CollectorManager.mCollectorRunners.containsKey("battery"));

        // stopCollection only asks Android to stop the service. destroy runs the teardown, which
        // must clear the CollectorManager instance, remove notification 8887 and post the
        // collected data.
        Locatme.stopCollection(app);
        assertEquals(CollectorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertNull(CollectorManager.sInstance);
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8887));
        assertTrue(takeRequest("/data").getBody().readUtf8().contains("\"keyPath\":\"battery\""));
    }

    @Test
    public void configurationChangesAddReplaceAndRemoveRunners() throws Exception {
        // No service here: CollectorManager is created on its own and driven through configuration
        // commits.
        CollectorManager.initialize(app);
        configure("collectors.cell", new JSONObject("{frequency: 1000}"));
        // The runner exists once commit returns; its collected value arrives only after the looper
        // is idled.
        CollectorManager.CollectorRunner runner = CollectorManager.mCollectorRunners.get("cell");
        assertNotNull(runner);
        idleMainLooper();
        // With no cell information in Robolectric's telephony state, the collector reports an
        // empty towers array.
        assertEquals(0, ((JSONArray) state("cell.towers")).length());

        configure("collectors.cell", new JSONObject("{frequency: 2000}"));
        // Changing only the frequency replaces the runner rather than updating it, so a different
        // instance is expected.
        assertNotSame(runner, CollectorManager.mCollectorRunners.get("cell"));

        configure("collectors", new JSONObject());
        // An empty collectors object removes every runner.
        assertTrue(CollectorManager.mCollectorRunners.isEmpty());
    }

    @Test
    public void aCollectorThatThrowsIsLoggedAndTheOthersGoOn() throws Exception {
        SaveSharedPreference.setPrefEnableDebug(app, true);
        AppLog.initialize(app);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Orange");
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("20801");
        CollectorManager.initialize(app);
        // Without its permission the bluetooth collector throws, while networkOperator, committed
        // in the same change, still stores its value.
        configure("collectors", new JSONObject("{bluetooth: {frequency: 1000}, networkOperator: {frequency: 1000}}"));
        idleMainLooper();

        assertEquals("20801", state("cell.networkOperator"));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Config.TAG)) {
            // Both the log message and the exception text must name the bluetooth failure; |=
            // keeps scanning all entries.
            logged |= item.msg.equals("Could not collect bluetooth") && item.throwable.getMessage().contains("BLUETOOTH permission not set");
        }
        assertTrue(logged);
    }

    @Test
    public void aSwitchedOffBluetoothReportsNoDevice() throws Exception {
        // With the permission granted but the adapter off, the classic and BLE collectors report
        // empty device lists instead of throwing.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        CollectorManager.initialize(app);
        configure("collectors", new JSONObject("{bluetooth: {frequency: 1000}, ble: {frequency: 1000}}"));
        idleMainLooper();

        assertEquals(0, ((JSONArray) state("bluetooth.devices")).length());
        assertEquals(0, ((JSONArray) state("ble.devices")).length());
    }

    @Test
    public void collectorsWithoutAContextReportNothingCollected() throws Exception {
        // The scan collector is built with a real manager, then given a manager whose context is
        // null as its delegate, so each collector below runs without a context.
        BeaconCollectorDisneyTest scan = new BeaconCollectorDisneyTest(new CollectorManager(app), new JSONObject());
        CollectorManager contextless = new CollectorManager(null);
        scan.setDelegate(contextless);
        scan.collect();
        new BeaconCollector(contextless, new JSONObject()).collect();
        new AccelerationCollector(contextless, new JSONObject()).collect();
        idleMainLooper();

        // Results still reach the shared DeviceState, as an empty ibeacon object and an empty
        // measurements array.
        assertEquals(0, ((JSONObject) state("ibeacon")).length());
        assertEquals(0, ((JSONArray) state("accelerometer.measurements")).length());
    }

    @Test
    public void locationsComeFromTheFusedClient() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CollectorManager.initialize(app);
        LocationCollector collector = new LocationCollector(CollectorManager.sInstance, new JSONObject("{android: {positionFixFrequency: 1000}}"));
        Location location = new Location("fused");
        location.setLatitude(48.8566);
        location.setLongitude(2.3522);
        // The proxy answers getLastLocation with a completed task holding the test location, and
        // returns null for every other method.
        collector.mFusedLocationClient = (FusedLocationProviderClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class},
                (proxy, method, args) -> "getLastLocation".equals(method.getName()) ? Tasks.forResult(location) : null);

        collector.collect();
        // the location is collected, then the geofence around it is registered with Play services' client,
        // which never connects here
        assertThrows(IllegalStateException.class, SdkTestBase::idleMainLooper);
        // Robolectric stops at the failing task; this second idle runs the tasks still queued, so
        // the location reaches the state.
        idleMainLooper();
        assertEquals(48.8566, ((JSONArray) state("locations")).getJSONObject(0).getDouble("latitude"), 1e-9);

        // a second collect replaces the GPS updates of the first
        collector.collect();
        // Only one GPS request remains after two collects, which shows the first request was
        // removed.
        assertEquals(1, shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void detectedActivitiesReachTheDeviceState() throws Exception {
        shadowOf(app).grantPermissions("android.permission.ACTIVITY_RECOGNITION");
        CollectorManager.initialize(app);
        ActivityRecognitionCollector collector = new ActivityRecognitionCollector(CollectorManager.sInstance, new JSONObject());
        collector.collect();
        // Play services' connection fails here: the pending collection reports no activity rather than waiting
        idleUntil(() -> null != state("activities.detected"));
        // An empty array, not null, marks the failed collection as finished.
        assertEquals(0, ((JSONArray) state("activities.detected")).length());

        ArrayList<DetectedActivity> activities = new ArrayList<>();
        activities.add(new DetectedActivity(DetectedActivity.WALKING, 80));
        // The same action and extra names as the service's broadcast in PlayServicesTest, so the
        // collector's receiver reads this as a real result.
        Intent broadcast = new Intent("fr.zalteno.locatme.BROADCAST_ACTION").putParcelableArrayListExtra("fr.zalteno.locatme.ACTIVITY_EXTRA", activities);
        // the activities are collected, then the updates are removed from Play services' client, which is not connected
        assertThrows(IllegalStateException.class, () -> collector.mBroadcastReceiver.onReceive(app, broadcast));
        // The state update was posted before the exception, so idling delivers it.
        idleMainLooper();
        JSONObject walking = ((JSONArray) state("activities.detected")).getJSONObject(0);
        assertEquals("walking", walking.getString("type"));
        assertEquals(80, walking.getInt("confidence"));
    }

    @Test
    public void beaconListIsFetchedAndScannedBeaconsReachTheDeviceState() throws Exception {
        // BeaconService is rooted at the mock server's /collect/ path, with Gson converting the
        // JSON list.
        BeaconService service = new Retrofit.Builder().baseUrl(server.url("/collect/"))
                .addConverterFactory(GsonConverterFactory.create()).build().create(BeaconService.class);
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        routes.put("/collect/beacons", new MockResponse().setBody("[{\"uuid\": \"629A71D6-2454-467E-920C-44D3DE1FE8B1\"}]"));
        // getBeacon reports "Ok" for a list that parses and "Failed" for the 500 set up below.
        new GetBeaconDatas(service).getBeacon(results::add);
        assertEquals("Ok", results.poll(10, TimeUnit.SECONDS));
        routes.put("/collect/beacons", new MockResponse().setResponseCode(500));
        new GetBeaconDatas(service).getBeacon(results::add);
        assertEquals("Failed", results.poll(10, TimeUnit.SECONDS));

        CollectorManager.initialize(app);
        BeaconCollector collector = new BeaconCollector(CollectorManager.sInstance, new JSONObject());
        // collect on this new collector throws CollectException, so its beaconManager is then set
        // by hand to exercise ranging.
        assertThrows(Collector.CollectException.class, collector::collect);
        // a scan that finds no beacon reports an empty list
        collector.beaconManager = BeaconManager.getInstanceForApplication(app);
        collector.onBeaconServiceConnect();
        // The notifiers are copied before the loop, so iteration does not run over the manager's
        // own collection.
        for (RangeNotifier notifier : new ArrayList<>(collector.beaconManager.getRangingNotifiers())) {
            notifier.didRangeBeaconsInRegion(new ArrayList<>(), null);
        }
        idleMainLooper();
        assertEquals(0, ((JSONArray) state("ibeacon")).length());

        // ibeaconScan binds its collector to the beacon service as the configuration creates it
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Configuring ibeaconScan creates the scan collector and binds it to the beacon manager;
        // its notifiers then receive the two beacons below.
        configure("collectors.ibeaconScan", new JSONObject("{frequency: 60000}"));
        idleMainLooper();
        String uuid = "629a71d6-2454-467e-920c-44d3de1fe8b1";
        ArrayList<Beacon> beacons = new ArrayList<>();
        // The two beacons share a UUID and major and differ in minor, and only the first has a
        // Bluetooth name.
        beacons.add(new Beacon.Builder().setId1(uuid).setId2("1").setId3("2").setBluetoothName("Gate").build());
        beacons.add(new Beacon.Builder().setId1(uuid).setId2("1").setId3("3").build());
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(beacons, null);
        }
        idleMainLooper();
        JSONArray list = (JSONArray) state("ibeacon.list");
        assertEquals(2, list.length());
        for (int i = 0; i < 2; i++) {
            JSONObject beacon = list.getJSONObject(i);
            // The expected values are uuid/1/2/Gate and then uuid/1/3/null, since getString on the
            // unnamed beacon yields the text null.
            assertEquals(uuid + "/1/" + (i + 2) + "/" + (0 == i ? "Gate" : "null"), beacon.getString("UUID") + "/"
                    + beacon.getString("Major") + "/" + beacon.getString("Minor") + "/" + beacon.getString("name"));
        }
    }
}
