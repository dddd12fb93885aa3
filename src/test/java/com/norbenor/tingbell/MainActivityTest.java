/*
 * Checks that MainActivity, opened after SplashActivity has bound UartService, shows the given
 * address and has the service connect to it. A connection reported by the device must then save
 * that address as the last connected one.
 */
package com.norbenor.tingbell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import com.norbenor.tingbell.ble.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void connectsToItsBellAndSavesItOnceConnected() {
        Application application = RuntimeEnvironment.getApplication();
        // ready() makes a running UartService the bind target, grants the permissions and turns
        // Bluetooth on, so building SplashActivity leaves MainActivity's static service set.
        SplashActivityTest.ready();
        // SplashActivity binds UartService through MainActivity.serviceConnection.
        Robolectric.buildActivity(SplashActivity.class).setup();

        Intent intent = new Intent(application, MainActivity.class).putExtra(BluetoothDevice.EXTRA_DEVICE, "AA:BB:CC:DD:EE:FF");
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("AA:BB:CC:DD:EE:FF", ((TextView) activity.findViewById(R.id.device_address_textview)).getText().toString());

        // The bell reports the connection.
        BluetoothDevice bell = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        // UartService.connect created this gatt on the device through connectGatt; the assertion
        // below expects the notified connection to reach the gatt callback, which writes the
        // address to PreferenceUtil.
        shadowOf(shadowOf(bell).getBluetoothGatts().get(0)).notifyConnection("AA:BB:CC:DD:EE:FF");
        assertEquals("AA:BB:CC:DD:EE:FF", PreferenceUtil.lastConnectedDeviceAddress());
    }
}
