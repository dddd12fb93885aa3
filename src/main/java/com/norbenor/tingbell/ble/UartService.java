package com.norbenor.tingbell.ble;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * Holds the Bluetooth LE GATT connection to the bell. Clients bind to it and get the service
 * through LocalBinder.
 */
public class UartService extends Service {
    private final String TAG = "UartService";

    /**
     * The UART service that the bell advertises.
     */
    public static final UUID UART_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");

    private final IBinder binder = new LocalBinder();
    private BluetoothGatt bluetoothGatt;

    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    /**
     * A connected device is saved as the last connected one, so the next start routes to it.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange: " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                PreferenceUtil.lastConnectedDeviceAddress(gatt.getDevice().getAddress());
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Any earlier connection is closed first, so only one device is connected at a time.
     */
    public void connect(String address) {
        close();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothGatt = bluetoothManager.getAdapter().getRemoteDevice(address).connectGatt(this, false, gattCallback);
    }

    private void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }
}
