/*
 * Checks the auto-connect path of BluetoothConnectionActivity under Robolectric. The scan it
 * starts must carry the UART service filter, and one scan result must stop the scan, open
 * MainActivity with the device address and the recreate flag, and finish the screen.
 */
package com.norbenor.tingbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.ParcelUuid;

import com.norbenor.tingbell.ble.UartService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionActivityTest {

    @Test
    public void scanResultOpensMainActivityForThatBell() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled before the activity is built, as onCreate fetches the LE scanner
        // from it.
        shadowOf(adapter).setEnabled(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothConnectionActivity.class)
                .putExtra(BluetoothConnectionActivity.EXTRA_AUTO_CONNECT, true);
        BluetoothConnectionActivity activity = Robolectric.buildActivity(BluetoothConnectionActivity.class, intent).setup().get();

        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // The first active scan's first filter must name the UART service UUID.
        assertEquals(new ParcelUuid(UartService.UART_SERVICE_UUID), scanner.getActiveScans().get(0).scanFilters().get(0).getServiceUuid());
        // The bell answers the scan.
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();
        // Calls the registered callback directly with a device of fixed address, rssi -50, zero
        // timestamp and no scan record, since only the device is read.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), null, -50, 0));

        // An empty callback set shows the activity stopped its own scan inside onScanResult.
        assertTrue(scanner.getScanCallbacks().isEmpty());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("AA:BB:CC:DD:EE:FF", main.getStringExtra(BluetoothDevice.EXTRA_DEVICE));
        // Read with a default of false, so this fails if the extra is missing.
        assertTrue(main.getBooleanExtra("EXTRA_RECREATE", false));
        assertTrue(activity.isFinishing());
    }
}
