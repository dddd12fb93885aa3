/*
 * Startup screen that shows the version, then gets the app ready to reach its Bluetooth device. It
 * gathers the permissions this Android version still lacks, asks Play for an immediate update, and
 * has the user turn Bluetooth on. Once Bluetooth is on, it binds UartService through
 * MainActivity's shared serviceConnection. After a delay, SplashHandler opens MainActivity when a
 * device address is saved, or BluetoothConnectionActivity when none is. That last step can start
 * from three places: onCreate when nothing is missing, onRequestPermissionsResult and
 * onActivityResult. bindBluetoothService records whether a bind happened, so onDestroy unbinds
 * only then.
 */
package com.norbenor.tingbell;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norbenor.tingbell.ble.PreferenceUtil;
import com.norbenor.tingbell.ble.UartService;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.ArrayList;
import java.util.Locale;

public class SplashActivity extends AppCompatActivity {
    private final String TAG = "SplashActivity";
    /**
     * Request codes that let onRequestPermissionsResult and onActivityResult tell their callbacks
     * apart.
     */
    private final int REQUEST_PERMISSIONS = 1;
    private final int REQUEST_ENABLE_BT = 2;
    /**
     * Set true only by BluetoothServiceInit.
     */
    private boolean bindBluetoothService = false;
    private AppUpdateManager appUpdateManager;

    private SharedPreferences appData;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        // Called before SplashHandler reads lastConnectedDeviceAddress.
        PreferenceUtil.instance(getApplicationContext());

        appData = getSharedPreferences("appData", MODE_PRIVATE);

        setContentView(R.layout.activity_splash);

        String version = "221110_V1.0.7";
        TextView tv = findViewById(R.id.version_textview);
        tv.setText(version);

        ConstraintLayout layout = findViewById(R.id.splash_layout);
        String country = Locale.getDefault().getLanguage();
        if (country.equals(Locale.KOREAN.getLanguage())) {
            layout.setBackgroundResource(R.drawable.intro);
        } else {
            layout.setBackgroundResource(R.drawable.intro);
        }

        /*************************************
         * Bluetooth LE 권한 요청 or 승인 확인
         *************************************/
        ArrayList<String> listPermissionsNeeded = new ArrayList<>();

        // Android 11 and earlier use the older BLUETOOTH and BLUETOOTH_ADMIN permissions, while
        // Android 12 and later use the runtime BLUETOOTH_CONNECT and BLUETOOTH_SCAN instead. Every
        // check, including the location and storage ones for all versions, adds a permission only
        // if it is not yet granted. An empty list therefore means everything is already held.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_ADMIN);
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
                listPermissionsNeeded.add(Manifest.permission.BLUETOOTH);
        }

        // Android 12 이상의 경우
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                    listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                    listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        // all ANDROID
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION); if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION); if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE); if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        // APP UPDATE
        appUpdateManager = AppUpdateManagerFactory.create(this);
        // The update check is asynchronous and runs apart from the permission flow; only an
        // available update that allows the IMMEDIATE type starts requestUpdate.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // Request the update.
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    // 즉시 업데이트가 있는 경우
                    requestUpdate(appUpdateInfo);
                }
            }
        });

        // Missing permissions send control to onRequestPermissionsResult. Otherwise, Bluetooth
        // being off sends it to onActivityResult with REQUEST_ENABLE_BT, and Bluetooth being on
        // binds right away and routes after 3000 ms. On a fresh install with Bluetooth on, the
        // path is: dialog, all granted, then binding and routing after 1000 ms.
        if (listPermissionsNeeded.size() > 0) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_PERMISSIONS);
        } else {
            if (!BluetoothEnableCheck()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                BluetoothServiceInit();
                new Handler().postDelayed(new SplashHandler(), 3000); // 3초 후에 hndler 실행
            }
        }
    }

    /**
     * Returns false both when the device has no Bluetooth adapter, after a toast and finish(), and
     * when the adapter is off. Otherwise it returns the default adapter's enabled state.
     */
    private boolean BluetoothEnableCheck() {
        /***************************
         * ble 지원 여부 확인
         **************************/
        BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * BIND_AUTO_CREATE creates UartService if it is not running. The connection object is
     * MainActivity's static one, the same one onDestroy unbinds.
     */
    private void BluetoothServiceInit() {
        bindBluetoothService = true;
        Intent bindIntent = new Intent(getApplicationContext(), UartService.class);
        bindService(bindIntent, MainActivity.serviceConnection, Context.BIND_AUTO_CREATE); //초기화
    }

    /**
     * Scans the running services for UartService's class name and returns true on the first match,
     * or false if there is none.
     */
    public boolean isServiceRunning(Context mContext) {

        ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo serviceInfo :
                mActivityManager.getRunningServices(Integer.MAX_VALUE)) {

            if (UartService.class.getName().equals(serviceInfo.service.getClassName())) {
                return true;

            }
        }
        return false;
    }

    /**
     * Request code 0 matches no case in onActivityResult, so the update flow's result passes
     * through that switch untouched. A failure to start is only printed.
     */
    private void requestUpdate(AppUpdateInfo appUpdateInfo){
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, SplashActivity.this, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSIONS:  //ble permission
                // One denied permission is enough to show a dialog that can't be dismissed and to
                // return before any Bluetooth step; both buttons finish this screen. An empty
                // result array does nothing.
                if (grantResults.length > 0) {
                    for( int i=0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            AlertDialog alertDialog = new AlertDialog.Builder(this)
                                    .setMessage(getString(R.string.str_permission_denied))
                                    .setPositiveButton(getString(R.string.app_finish), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.str_set_permissions), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            dialog.dismiss();
                                            final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            // A "package:" URI for this app opens its own settings
                                            // page. NEW_TASK is needed because the activity is
                                            // started from the application context.
                                            i.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                            getApplicationContext().startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                            finish();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                            return;
                        }
                    }
                    // Same Bluetooth step as in onCreate, but routing waits only 1000 ms.
                    if (!BluetoothEnableCheck()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    } else {
                        BluetoothServiceInit();
                        new Handler().postDelayed(new SplashHandler(), 1000); //1s delay
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ENABLE_BT: // BLE 활성화 결과
                // Enabling Bluetooth continues to binding and routing; declining closes the app's
                // start screen.
                if (resultCode == RESULT_OK) {
                    BluetoothServiceInit();
                    new Handler().postDelayed(new SplashHandler(), 1000);//1s delay
                } else {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only if this activity bound the service, and only while the shared connection
        // exists.
        if (bindBluetoothService && MainActivity.serviceConnection != null)
            unbindService(MainActivity.serviceConnection);
        Log.d(TAG, "onDestroy");
    }

    /**
     * Runs on the Handler created in the callbacks above, after the delay. It starts the next
     * screen but does not finish this one.
     */
    private class SplashHandler implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "lastConnectedDeviceAddress: " + PreferenceUtil.lastConnectedDeviceAddress());
            // A null or an empty saved address both lead to the connection screen with the
            // auto-connect flag. A non-empty address is passed to MainActivity under EXTRA_DEVICE
            // together with EXTRA_RECREATE.
            if (PreferenceUtil.lastConnectedDeviceAddress() != null && !PreferenceUtil.lastConnectedDeviceAddress().isEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putString(BluetoothDevice.EXTRA_DEVICE, PreferenceUtil.lastConnectedDeviceAddress());
                bundle.putBoolean("EXTRA_RECREATE", true);
                Intent newIntent = new Intent(getApplication(), MainActivity.class);
                newIntent.putExtras(bundle);
                startActivity(newIntent);
            } else {
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.norbenor.tingbell.ble.EXTRA_AUTO_CONNECT", true);
                Intent newIntent = new Intent(getApplication(), BluetoothConnectionActivity.class);
                newIntent.putExtras(bundle);
                startActivity(newIntent);
            }
        }
    }

}
