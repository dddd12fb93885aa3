/*
 * Starts a Bluetooth LE scan filtered on the UART service UUID only when the launching intent sets
 * the auto-connect flag, then hands the first matching device's address to MainActivity and
 * closes. The scanner field is set only on that path, so both the scan callback and onDestroy stop
 * the scan through it.
 */
package com.norbenor.tingbell;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;

import androidx.appcompat.app.AppCompatActivity;

import com.norbenor.tingbell.ble.UartService;

import java.util.Collections;

/**
 * With EXTRA_AUTO_CONNECT, scans for a device that offers the UART service and opens MainActivity
 * for the first one found.
 */
public class BluetoothConnectionActivity extends AppCompatActivity {
    /**
     * Read with a default of false, so an intent without this extra starts no scan.
     */
    public static final String EXTRA_AUTO_CONNECT = "com.norbenor.tingbell.ble.EXTRA_AUTO_CONNECT";

    private BluetoothLeScanner bluetoothLeScanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Stopped on the first result so later matches can't start MainActivity again; this is
            // the same callback object that was given to startScan.
            bluetoothLeScanner.stopScan(this);
            Bundle bundle = new Bundle();
            bundle.putString(BluetoothDevice.EXTRA_DEVICE, result.getDevice().getAddress());
            bundle.putBoolean("EXTRA_RECREATE", true);
            Intent newIntent = new Intent(getApplication(), MainActivity.class);
            newIntent.putExtras(bundle);
            startActivity(newIntent);
            finish();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra(EXTRA_AUTO_CONNECT, false)) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothLeScanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UartService.UART_SERVICE_UUID)).build();
            // Only advertisements carrying the UART service UUID pass the single filter and reach
            // onScanResult.
            bluetoothLeScanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scanner is null when no scan was started; otherwise this stops a scan still running
        // when the screen goes away.
        if (bluetoothLeScanner != null)
            bluetoothLeScanner.stopScan(scanCallback);
    }
}
