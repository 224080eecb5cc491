/*
 * Runs the SDK's public calls in the order a host app would make them, on Robolectric's Android.
 * Asynchronous answers come back through listeners that fill the answers queue, and await reads
 * that queue while idling the main looper, because Robolectric runs posted main-thread work only
 * when the test idles it. Robolectric only records the services the SDK starts, so the test takes
 * each started intent and builds the service from it itself. Each step prints its result with the
 * "[example]" prefix.
 */
package fr.zalteno.locatme;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import fr.zalteno.locatme.internal.Configuration;
import fr.zalteno.locatme.internal.DeviceState;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The README's example: a host app using the SDK, with Robolectric as Android and the device.
 * Start the backend stand-in of stubs/backend first, then
 *   mvn -B test -Dtest=LocatmeExample -Dlocatme.apiRoot=http://127.0.0.1:8089/
 */
@RunWith(RobolectricTestRunner.class)
public class LocatmeExample {
    private static final String KEY = "key-1";
    private static final String EMAIL = "ana@mail.example";

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Each listener adds one {value, response} pair and await takes pairs in arrival order, so
     * each call that answers must be awaited before the next one is made.
     */
    private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();

    /** Lets Android's main looper run, for as long as a network answer takes to come. */
    private Object[] await() throws InterruptedException {
        // At most 500 rounds of idling plus a 10 ms poll, about five seconds, before it gives up;
        // idling is what lets callbacks posted to the main looper run at all.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] answer = answers.poll(10, TimeUnit.MILLISECONDS);
            if (null != answer) {
                return answer;
            }
        }
        // The fallback has two entries, so callers can read [0] and [1] without a check; [1] is
        // null.
        return new Object[] {"no answer", null};
    }

    private static void print(String step, Object result) {
        System.out.println("[example] " + step + ": " + result);
    }

    @Test
    public void run() throws Exception {
        Locatme.configure(app, KEY, "fr", true, (value, response) -> answers.add(new Object[] {value, response}));
        Object[] configured = await();
        print("configure", configured[0] + " " + configured[1]);

        Locatme.setUserVariable("mode", "full");
        print("setUserVariable mode=full, device state", DeviceState.getManager().getCurrentJSONData().getJSONObjectCopy());

        Locatme.addPushNotificationToken(app, "push-token-1");
        print("addPushNotificationToken", "push-token-1");

        DetectionActivity activity = Robolectric.buildActivity(DetectionActivity.class).setup().get();
        print("checkPermission", Locatme.checkPermission(activity));
        // Grants exactly the permissions the first checkPermission asked for, so the second call
        // shows the result once they are held.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        print("the user grants " + String.join(", ", asked) + "; checkPermission", Locatme.checkPermission(activity));

        // The device: battery at 80 %, a barometer, a network operator, a Bluetooth radio
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The battery broadcast is sticky, so a receiver registered later still gets level 80 of
        // scale 100; the sensor, operator and radio are also set up before startCollection, so the
        // collectors find them.
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensorManager).addSensor(barometer);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("20801");
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        bluetooth.enable();

        Locatme.startCollection(app, "user-1");
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        ServiceController<CollectorService> service = Robolectric.buildService(CollectorService.class, serviceIntent).create().startCommand(0, 1);
        print("startCollection started", serviceIntent.getComponent().getShortClassName());
        // Runs the work posted while collection started, before the configuration is printed.
        shadowOf(Looper.getMainLooper()).idle();
        print("configuration from the rules", Configuration.getManager().getCurrentJSONData().getJSONObjectCopy());

        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(barometer).setValues(new float[] {1013.25f}).build());
        BluetoothDevice headset = bluetooth.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(headset).setName("Headset");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        print("device state", DeviceState.getManager().getCurrentJSONData().getJSONObjectCopy());

        // Moves the main looper's clock on by 60000 ms, running each task posted with a delay up
        // to that; the sleep gives the request made on another thread time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        Thread.sleep(1000);
        print("a minute later the data sender posted the device state", "see the backend's output");

        Locatme.getUserSurveys(EMAIL, KEY, "Demo", (value, response) -> answers.add(new Object[] {value, response}));
        Object[] surveys = await();
        print("getUserSurveys", surveys[0] + " " + surveys[1]);

        // Expects the answer to be a JSONArray; its first survey is marked done in place and sent
        // back.
        JSONObject survey = ((JSONArray) surveys[1]).getJSONObject(0).put("status", "done");
        Locatme.updateSurveyStatus(survey, KEY);
        // updateSurveyStatus takes no listener, so the test waits and idles instead of awaiting.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        print("updateSurveyStatus", survey);

        Locatme.getUserSurveys(EMAIL, KEY, "Demo", (value, response) -> answers.add(new Object[] {value, response}));
        surveys = await();
        print("getUserSurveys", surveys[0] + " " + surveys[1]);

        Locatme.sendLog(app);
        Intent mail = shadowOf(app).getNextStartedActivity();
        print("sendLog", mail.getData() + " attached " + mail.getParcelableExtra(Intent.EXTRA_STREAM));

        Locatme.stopCollection(app);
        print("stopCollection stopped", shadowOf(app).getNextStoppedService().getComponent().getShortClassName());
        service.destroy();

        // The boot broadcast makes the SDK start the service again, and the test builds that
        // service from its intent as before.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent restarted = shadowOf(app).getNextStartedService();
        Robolectric.buildService(CollectorService.class, restarted).create().startCommand(0, 1);
        print("after BOOT_COMPLETED, Android started", restarted.getComponent().getShortClassName());
    }
}
