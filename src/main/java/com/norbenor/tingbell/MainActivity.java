package com.norbenor.tingbell;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norbenor.tingbell.ble.UartService;

/**
 * Shows the device given under BluetoothDevice.EXTRA_DEVICE and has UartService connect to it.
 */
public class MainActivity extends AppCompatActivity {

    private static UartService uartService;

    /**
     * SplashActivity binds UartService with this connection, and the service it hands on is kept
     * here for this screen.
     */
    public static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            uartService = ((UartService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            uartService = null;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        String deviceAddress = getIntent().getStringExtra(BluetoothDevice.EXTRA_DEVICE);
        TextView tv = findViewById(R.id.device_address_textview);
        tv.setText(deviceAddress);

        // The service is bound only when SplashActivity ran first.
        if (uartService != null)
            uartService.connect(deviceAddress);
    }
}
