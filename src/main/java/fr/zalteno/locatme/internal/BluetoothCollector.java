/*
 * Runs a Bluetooth discovery and reports the devices found, plus paired ones, under
 * "bluetooth.devices". collect() checks permission and adapter state, clears the shared device
 * set, registers one receiver for found, discovery-finished and adapter-state broadcasts, then
 * starts discovery. The receiver adds each found device to the static set. When discovery finishes
 * or the adapter turns off, it unregisters and sends the set merged with bonded devices, dropping
 * unnamed ones if configured.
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
import android.os.ParcelUuid;

import androidx.core.app.ActivityCompat;

import fr.zalteno.locatme.SaveSharedPreference;
import fr.zalteno.locatme.config.Config;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothCollector extends Collector {

    private String TAG = "BluetoothCollector";
    public static BluetoothCollector sInstance;

    /**
     * Pairs a BluetoothDevice with the RSSI from its discovery broadcast. Paired devices added
     * later have a null rssi.
     */
    static class Device {
        BluetoothDevice bluetoothDevice;
        Integer rssi;

        /**
         * Equality and hash follow the wrapped device, so a HashSet keeps one entry per device. A
         * null device equals nothing, not even itself, and hashes by identity.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof Device) {
                Device d = (Device) o;
                if ((bluetoothDevice == null) || (d.bluetoothDevice == null)) {
                    return false;
                }
                return bluetoothDevice.equals(d.bluetoothDevice);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            if (null != bluetoothDevice) {
                return bluetoothDevice.hashCode();
            } else {
                return super.hashCode();
            }
        }

        /**
         * Expects a non-null bluetoothDevice. Name, RSSI, address and UUIDs are each written only
         * when present, so a device with no name and no RSSI yields only its address.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject result = new JSONObject();

            String name = bluetoothDevice.getName();
            if (null != name) {
                result.put("name", name);
            }

            if (null != rssi) {
                JSONObject rssiJson = new JSONObject();
                rssiJson.put("unit", "dBm");
                rssiJson.put("value", rssi);
                result.put("RSSI", rssiJson);
            }

            String address = bluetoothDevice.getAddress();
            if (null != address) {
                result.put("address", address);
            }

            // getUuids() may return null, which the loop guard handles.
            ParcelUuid[] uuids = bluetoothDevice.getUuids();
            JSONArray uuidJsons = new JSONArray();
            for (int i = 0; (null != uuids) && (i < uuids.length); i++) {
                UUID uuid = uuids[i].getUuid();
                if (null != uuid) {
                    uuidJsons.put(uuid.toString());
                }
            }
            if (uuidJsons.length() > 0) {
                result.put("UUIDs", uuidJsons);
            }

            return result;

        }

        public boolean isBLEDevice() {
            if (null == bluetoothDevice) {
                return false;
            }

            int type = bluetoothDevice.getType();
            return ((type == BluetoothDevice.DEVICE_TYPE_LE)
                    || (type == BluetoothDevice.DEVICE_TYPE_DUAL));
        }
    }

    /**
     * Static, so it is shared by every BluetoothCollector instance. collect() clears it before
     * each new discovery.
     */
    private static Set<Device> mCollectedDevices = new HashSet<>();

    /**
     * Expects a non-null bluetoothDevice. With the flag on, a null or empty name causes the device
     * to be skipped.
     */
    static boolean ignoreDevice(Device device) {
        if (mEliminateDevicesWithoutName
                && ((null == device.bluetoothDevice.getName())
                || (0 == device.bluetoothDevice.getName().length()))) {
            return true;
        }

        return false;
    }

    /**
     * Works on a copy so that paired devices don't enter the shared set. A paired device that
     * discovery also found equals the existing entry, so add() keeps the discovered one with its
     * RSSI.
     */
    private void sendCollectedDevices() {
        Set<Device> devices = new HashSet<>(mCollectedDevices);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // Add already paired devices
        for (BluetoothDevice bluetoothDevice : adapter.getBondedDevices()) {
            Device device = new Device();
            device.bluetoothDevice = bluetoothDevice;
            if (!ignoreDevice(device)) {
                devices.add(device);
            }
        }

        // The check is repeated because discovered devices were never filtered. A device that
        // fails to serialize is logged and left out.
        JSONArray deviceJsons = new JSONArray();
        for (Device device : devices) {
            if (ignoreDevice(device)) {
                continue;
            }
            try {
                JSONObject deviceJson = device.toJSON();
                deviceJsons.put(deviceJson);
            } catch (JSONException e) {
                AppLog.e(Config.TAG, "Could not serialize device", e);
            }
        }

        collected("bluetooth.devices", deviceJsons);
    }

    private static boolean mEliminateDevicesWithoutName = true;

    BluetoothCollector(Delegate delegate, JSONObject conf) {
        super(delegate, conf);

        // Writes the static flag, so the most recently constructed collector's configuration
        // applies to all instances. A missing key means true.
        mEliminateDevicesWithoutName = conf.optBoolean("eliminateDevicesWithoutName", true);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Short.MIN_VALUE is the default meaning no RSSI extra was sent. It becomes null
                // so that toJSON omits the RSSI key.
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                Device device = new Device();
                device.bluetoothDevice = bluetoothDevice;
                device.rssi = (rssi == Short.MIN_VALUE) ? null : rssi;

                // If the device is already in the set, add() keeps the earlier entry, so the first
                // RSSI seen wins.
                mCollectedDevices.add(device);

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Unregistering first means a later state-change broadcast cannot trigger a second
                // report for the same discovery.
                unregisterReceivers();
                sendCollectedDevices();

            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (!adapter.isEnabled()) {
                    unregisterReceivers();
                    sendCollectedDevices();
                }
            }
        }
    };

    private Context registerContext;

    public void unregisterReceivers() {
        BroadcastReceiver broadcastReceivers[] = new BroadcastReceiver[]{
                mReceiver
        };

        // Does nothing without a context. The IllegalArgumentException for a receiver that isn't
        // registered is swallowed, so repeated calls are harmless.
        for (int i = 0; (null != registerContext) && (i < broadcastReceivers.length); i++) {
            try {
                registerContext.unregisterReceiver(broadcastReceivers[i]);

            } catch (IllegalArgumentException e) {
                /* ignored */
            }
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();

        AppLog.d(Config.TAG, "Stop location updates");
        unregisterReceivers();
    }

    private void registerReceivers() {
        unregisterReceivers();

        registerContext = (mDelegateReference != null && mDelegateReference.get() != null)
                ? mDelegateReference.get().getContext()
                : null;

        // When the stop-service preference is set, nothing is registered, so no broadcast arrives
        // and this collection never reports.
        if (null != registerContext && !SaveSharedPreference.getStopService(registerContext)) {
            registerContext.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            registerContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            registerContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    @Override
    void collect() throws CollectException {
        super.collect();

        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            throw new CollectException(new Exception("BLUETOOTH permission not set"));
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (null == adapter) {
            /* Bluetooth is not available on this device */
            collected("bluetooth.devices", new JSONArray());
            return;
        }

        // A discovery already running is joined rather than restarted. The shared set is not
        // cleared, so devices left from an earlier discovery are reported too.
        if (adapter.isDiscovering()) {
            registerReceivers();
            return;
        }

        if (!adapter.isEnabled()) {
            AppLog.d(Config.TAG, "Bluetooth disabled");
            // no discovery starts, so no finished broadcast would report
            collected("bluetooth.devices", new JSONArray());
            return;
        }

        // Clearing and registering come before startDiscovery, so no found broadcast of this run
        // is missed or mixed with an older one.
        mCollectedDevices.clear();
        registerReceivers();
        adapter.startDiscovery();
    }
}
