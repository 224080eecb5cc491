/*
 * Runs a classic Bluetooth discovery and reports the BLE devices found, plus bonded ones, under
 * ble.devices. collect checks the BLUETOOTH permission and the adapter, clears the previous
 * results, registers the receiver on the delegate's context and starts discovery. The receiver
 * adds each BLE device it finds to mCollectedDevices. When discovery finishes or the adapter is
 * switched off, it unregisters and sendCollectedDevices merges in bonded devices, filters them
 * with ignoreDevice and serialises the rest.
 */
package fr.zalteno.locatme.internal;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import fr.zalteno.locatme.config.Config;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLECollector extends Collector
{
    private String TAG = "BLECollector";
    private long collectFrequence;

    public static BLECollector sInstance;

    /**
     * The context the receiver was registered on, kept so unregisterReceivers uses that same
     * context.
     */
    private Context registerContext;

    private boolean mEliminateDevicesWithoutName;

    BLECollector(Collector.Delegate delegate, JSONObject configuration )
    {
        super(delegate, configuration);

        // By default, devices with a null or empty name are left out of the report.
        this.mEliminateDevicesWithoutName = configuration.optBoolean("eliminateDevicesWithoutName", true);
        collectFrequence = configuration.optLong( "frequency");
    }

    /**
     * A HashSet, so repeated sightings collapse according to BluetoothCollector.Device's equals
     * and hashCode.
     */
    Set<BluetoothCollector.Device> mCollectedDevices = new HashSet<>();



    /**
     * Receive Intent call with result from the Bluetooth scan
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Short.MIN_VALUE marks a missing RSSI and is stored as null instead of a reading.
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                BluetoothCollector.Device device = new BluetoothCollector.Device();
                device.bluetoothDevice = bluetoothDevice;
                device.rssi = (rssi == Short.MIN_VALUE ? null : rssi);

                // Only the BLE check is made here; the name filter is applied when sending.
                if (device.isBLEDevice()) {
                    mCollectedDevices.add(device);
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                BLECollector.this.unregisterReceivers();
                BLECollector.this.sendCollectedDevices();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Switching Bluetooth off ends the scan early, so the devices gathered so far are
                // reported.
                if (!bluetoothAdapter.isEnabled()) {
                    BLECollector.this.unregisterReceivers();
                    BLECollector.this.sendCollectedDevices();
                }
            }
        }
    };

    boolean ignoreDevice(BluetoothCollector.Device device) {
        // Example: with the default filter, a BLE device with an empty name is ignored, and with
        // eliminateDevicesWithoutName false it is kept; a device that isn't BLE is ignored either
        // way.
        if ((mEliminateDevicesWithoutName && (null == device.bluetoothDevice.getName() || 0 == device.bluetoothDevice.getName().length())) || !device.isBLEDevice()) {
            return true;
        }
        return false;
    }

    private void sendCollectedDevices()
    {
        // Works on a copy, so merging bonded devices leaves the receiver's set untouched.
        Set<BluetoothCollector.Device> devices = new HashSet<>(mCollectedDevices);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        for(BluetoothDevice bluetoothDevice : bluetoothAdapter.getBondedDevices())
        {
            // Bonded devices are added even if this discovery did not see them, as long as they
            // pass ignoreDevice.
            BluetoothCollector.Device device = new BluetoothCollector.Device();
            device.bluetoothDevice = bluetoothDevice;
            if(!ignoreDevice(device))
            {
                devices.add(device);
            }
        }
        JSONArray deviceJsons = new JSONArray();

        for(BluetoothCollector.Device device : devices) {

            // Found devices were only checked for BLE, so this applies the name filter to them
            // too.
            if(!ignoreDevice(device)) {
                try {
                    JSONObject deviceJson = device.toJSON();
                    deviceJsons.put(deviceJson);
                } catch(JSONException e) {
                    AppLog.e(Config.TAG, "Could not serialize device", e);
                }
            }
        }

        collected("ble.devices", deviceJsons);
    }

    // Unregister the BroadcastReceiver
    public void unregisterReceivers()
    {
        BroadcastReceiver[] receivers = new BroadcastReceiver[] { mReceiver  };
        // The null check in the loop condition skips everything when no registration context was
        // captured.
        for(int i = 0; null != registerContext && i < receivers.length; i++) {
            try {
                // Unregistering a receiver that isn't registered throws IllegalArgumentException;
                // it is swallowed, so this can be called repeatedly.
                registerContext.unregisterReceiver(receivers[i]);
            } catch (IllegalArgumentException e) {

            }
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();

        AppLog.d(Config.TAG, "Stop location updates");

        unregisterReceivers();
    }

    private void registerReceivers()
    {
        // Clears any earlier registration before registering again for this collect.
        unregisterReceivers();

        // The context comes from the delegate reference; if the reference or its target is null,
        // nothing is registered and no result will arrive through the receiver.
        registerContext = (mDelegateReference != null && mDelegateReference.get() != null ? mDelegateReference.get().getContext() : null);


        if(null != registerContext)
        {
            registerContext.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            registerContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            registerContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    @Override
    void collect() throws CollectException
    {
        super.collect();

        // A missing permission is thrown to the caller instead of being reported as an empty list.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            throw new CollectException(new Exception("BLUETOOTH permission not set"));
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // No Bluetooth adapter on the device: an empty list is reported at once.
        if (null == bluetoothAdapter) {
            collected("ble.devices", new JSONArray());
            return;
        }

        // A discovery already running is joined: its finished event triggers the report, and the
        // previous set is not cleared in this case.
        if (bluetoothAdapter.isDiscovering()) {
            registerReceivers();
            return;
        }

        if(!bluetoothAdapter.isEnabled()) {
            AppLog.d(Config.TAG, "Bluetooth disabled");
            // no discovery starts, so no finished event would report
            collected("ble.devices", new JSONArray());
            return;
        }

        // reset last ble devices
        mCollectedDevices.clear();

        // Register for broadcasts when a device is discovered
        registerReceivers();

        // Start discovering of bluetooth devices
        bluetoothAdapter.startDiscovery();
    }
}
