package com.norbenor.tingbell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.norbenor.tingbell.ble.UartService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Starts the app under Robolectric, which stands for the phone: the launcher opens SplashActivity,
 * a user says yes to the permissions and to Bluetooth, and this prints what the screen shows and
 * which screen opens next. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The phone's part of a bind: BIND_AUTO_CREATE hands the client a running UartService.
     */
    public static UartService bindUartService() {
        Application application = RuntimeEnvironment.getApplication();
        UartService service = Robolectric.buildService(UartService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, UartService.class), service.onBind(null));
        return service;
    }

    @Test
    public void start() {
        bindUartService();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ShadowActivity screen = shadowOf(activity);
        System.out.println("Screen shows: " + ((TextView) activity.findViewById(R.id.version_textview)).getText());

        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        System.out.println("Asks for: " + String.join(", ", request.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);

        Intent enableBluetooth = screen.getNextStartedActivityForResult().intent;
        System.out.println("Asks for: " + enableBluetooth.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        screen.receiveResult(enableBluetooth, Activity.RESULT_OK, null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = screen.getNextStartedActivity();
        System.out.println("Opens: " + next.getComponent().getClassName() + " " + next.getExtras());
    }
}
