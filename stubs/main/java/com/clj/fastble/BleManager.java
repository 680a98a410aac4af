/*
 * Stand-in for FastBle's com.clj.fastble.BleManager (FastBle is not served by any registry
 * reachable here). It does the work on android.bluetooth: an LE scan for a set time, connectGatt
 * and service discovery, notification through the CCC descriptor, characteristic writes, RSSI
 * reads and disconnects. Every callback is delivered on the main thread.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    /** How long one scan runs, in ms. */
    public static final long SCAN_TIMEOUT = 10000;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private Context context;
    private ScanCallback currentScan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /** Binds the manager to application; links and a scan of an earlier application are dropped. */
    public void init(Application application) {
        if (context != application) {
            connections.clear();
            currentScan = null;
        }
        context = application;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isScanning() {
        return currentScan != null;
    }

    /** Scans for SCAN_TIMEOUT ms, reporting each device once. */
    public void scan(final BleScanCallback callback) {
        final BluetoothLeScanner scanner = isBlueEnable() ? adapter().getBluetoothLeScanner() : null;
        if (scanner == null || currentScan != null) {
            handler.post(() -> callback.onScanStarted(false));
            return;
        }
        final List<BleDevice> results = new ArrayList<>();
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                handler.post(() -> {
                    if (currentScan != this) {
                        return;
                    }
                    for (BleDevice seen : results) {
                        if (seen.getMac().equals(result.getDevice().getAddress())) {
                            return;
                        }
                    }
                    BleDevice bleDevice = new BleDevice(result.getDevice(), result.getRssi());
                    results.add(bleDevice);
                    callback.onScanning(bleDevice);
                });
            }
        };
        currentScan = scanCallback;
        handler.post(() -> callback.onScanStarted(true));
        scanner.startScan(scanCallback);
        handler.postDelayed(() -> {
            scanner.stopScan(scanCallback);
            currentScan = null;
            callback.onScanFinished(new ArrayList<>(results));
        }, SCAN_TIMEOUT);
    }

    /**
     * FastBle's connect by MAC returns the BluetoothGatt and calls onStartConnect first; this stub
     * returns nothing and never calls onStartConnect.
     */
    public void connect(String mac, BleGattCallback callback) {
        BluetoothDevice device = adapter().getRemoteDevice(mac);
        Connection old = connections.remove(mac);
        if (old != null && old.gatt != null) {
            old.gatt.close();
        }
        Connection connection = new Connection(new BleDevice(device, 0), callback);
        connections.put(mac, connection);
        connection.gatt = device.connectGatt(context, false, connection, BluetoothDevice.TRANSPORT_LE);
        if (connection.gatt == null) {
            connections.remove(mac);
            handler.post(() -> callback.onConnectFail(connection.bleDevice, new BleException(BluetoothGatt.GATT_FAILURE, "connectGatt failed")));
        }
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = connections.remove(bleDevice.getMac());
        if (connection == null) {
            return;
        }
        connection.gatt.disconnect();
        connection.gatt.close();
        if (connection.connected) {
            handler.post(() -> connection.gattCallback.onDisConnected(true, connection.bleDevice, connection.gatt, BluetoothGatt.GATT_SUCCESS));
        }
    }

    private BluetoothGattCharacteristic characteristic(Connection connection, String serviceUuid, String characteristicUuid) {
        if (connection == null || !connection.connected) {
            return null;
        }
        BluetoothGattService service = connection.gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUuid, notifyUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            handler.post(() -> callback.onNotifyFailure(new BleException(BluetoothGatt.GATT_FAILURE, "notification not available")));
            return;
        }
        connection.notifyCallback = callback;
        if (connection.gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) != BluetoothGatt.GATT_SUCCESS) {
            connection.notifyCallback = null;
            handler.post(() -> callback.onNotifyFailure(new BleException(BluetoothGatt.GATT_FAILURE, "descriptor write failed")));
        }
    }

    /**
     * By default FastBle splits data over 20 bytes into packets and reports each one through
     * onWriteSuccess(current, total, justWrite). This stub writes the whole array at once and
     * always reports 1 of 1.
     */
    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUuid, writeUuid);
        if (characteristic == null) {
            handler.post(() -> callback.onWriteFailure(new BleException(BluetoothGatt.GATT_FAILURE, "not connected")));
            return;
        }
        PendingWrite pending = new PendingWrite(callback, data);
        connection.pendingWrites.add(pending);
        if (connection.gatt.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothGatt.GATT_SUCCESS) {
            connection.pendingWrites.remove(pending);
            handler.post(() -> callback.onWriteFailure(new BleException(BluetoothGatt.GATT_FAILURE, "write not started")));
        }
    }

    public void readRssi(BleDevice bleDevice, BleRssiCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection == null || !connection.connected) {
            handler.post(() -> callback.onRssiFailure(new BleException(BluetoothGatt.GATT_FAILURE, "not connected")));
            return;
        }
        connection.rssiCallback = callback;
        if (!connection.gatt.readRemoteRssi()) {
            connection.rssiCallback = null;
            handler.post(() -> callback.onRssiFailure(new BleException(BluetoothGatt.GATT_FAILURE, "RSSI read not started")));
        }
    }

    private static class PendingWrite {
        final BleWriteCallback callback;
        final byte[] data;

        PendingWrite(BleWriteCallback callback, byte[] data) {
            this.callback = callback;
            this.data = data;
        }
    }

    /** One device's link; the GATT callbacks are moved to the main thread here. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback gattCallback;
        final ArrayDeque<PendingWrite> pendingWrites = new ArrayDeque<>();
        BluetoothGatt gatt;
        boolean connected;
        BleNotifyCallback notifyCallback;
        BleRssiCallback rssiCallback;

        Connection(BleDevice bleDevice, BleGattCallback gattCallback) {
            this.bleDevice = bleDevice;
            this.gattCallback = gattCallback;
        }

        private boolean current() {
            return connections.get(bleDevice.getMac()) == this;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> {
                if (!current()) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!gatt.discoverServices()) {
                        fail(gatt, status);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    connections.remove(bleDevice.getMac());
                    gatt.close();
                    if (connected) {
                        gattCallback.onDisConnected(false, bleDevice, gatt, status);
                    } else {
                        gattCallback.onConnectFail(bleDevice, new BleException(status, "connection failed"));
                    }
                }
            });
        }

        private void fail(BluetoothGatt gatt, int status) {
            connections.remove(bleDevice.getMac());
            gatt.disconnect();
            gatt.close();
            gattCallback.onConnectFail(bleDevice, new BleException(status, "service discovery failed"));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> {
                if (!current()) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connected = true;
                    gattCallback.onConnectSuccess(bleDevice, gatt, status);
                } else {
                    fail(gatt, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                BleNotifyCallback callback = notifyCallback;
                if (callback == null || !current()) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onNotifySuccess();
                } else {
                    notifyCallback = null;
                    callback.onNotifyFailure(new BleException(status, "descriptor write failed"));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            final byte[] data = value.clone();
            handler.post(() -> {
                if (notifyCallback != null && current()) {
                    notifyCallback.onCharacteristicChanged(data);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                PendingWrite pending = pendingWrites.poll();
                if (pending == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    pending.callback.onWriteSuccess(1, 1, pending.data);
                } else {
                    pending.callback.onWriteFailure(new BleException(status, "write failed"));
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            handler.post(() -> {
                BleRssiCallback callback = rssiCallback;
                rssiCallback = null;
                if (callback == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onRssiSuccess(rssi);
                } else {
                    callback.onRssiFailure(new BleException(status, "RSSI read failed"));
                }
            });
        }
    }
}
