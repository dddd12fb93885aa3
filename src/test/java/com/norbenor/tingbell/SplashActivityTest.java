/*
 * Drives SplashActivity under Robolectric through its startup branches: the permission request and
 * its denial dialog, the Bluetooth enable request, the missing-adapter toast, binding UartService
 * through MainActivity.serviceConnection, the delayed route onward and the in-app update check.
 * Phone state is set before the activity is built, because the tests expect these checks to run
 * during setup. Looper time is advanced by hand to pin the route delays. ready() is also used by
 * MainActivityTest to get a bound service.
 */
package com.norbenor.tingbell;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.norbenor.tingbell.ble.PreferenceUtil;
import com.norbenor.tingbell.ble.UartService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The exact permissions and order the splash screen is expected to request; assertArrayEquals
     * fails on any change of order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume, so whatever the splash screen
     * does on first show has happened before the test looks.
     */
    private SplashActivity start() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Permissions granted and Bluetooth on, as on a phone where the user said yes before. */
    static void ready() {
        // Makes a created UartService the result of binding, so a bind by the splash screen
        // connects MainActivity.serviceConnection.
        Start.bindUartService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private SplashActivity startReady() {
        ready();
        return start();
    }

    /**
     * Clears earlier starts, advances the main looper clock by the given milliseconds and returns
     * the first activity started in that window, or null; calls add up, so startedAfter(a, 999)
     * then startedAfter(a, 1) spans exactly one second.
     */
    private Intent startedAfter(Activity activity, long millis) {
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(activity).getNextStartedActivity();
    }

    private boolean bound() {
        // Bound means the application shadow recorded a bind with MainActivity's static
        // connection.
        return shadowOf(application).getBoundServiceConnections().contains(MainActivity.serviceConnection);
    }

    private AlertDialog denyOne(SplashActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // A new int array is all zeros, which is PERMISSION_GRANTED; setting index 2, the fine
        // location permission, to denied gives exactly one refusal.
        results[2] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsVersionOnIntroBackground() {
        SplashActivity activity = start();
        assertEquals("221110_V1.0.7", ((TextView) activity.findViewById(R.id.version_textview)).getText().toString());
        assertEquals(R.drawable.intro, shadowOf(activity.findViewById(R.id.splash_layout).getBackground()).getCreatedFromResId());
    }

    @Test
    public void deniedPermissionShowsDialogWhoseFinishCloses() {
        SplashActivity activity = start();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        AlertDialog dialog = denyOne(activity);
        // Not cancelable, so the user must pick one of its buttons.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // A denial must not bind the service.
        assertFalse(bound());
    }

    @Test
    public void setPermissionsOpensThisAppsSettingsAndCloses() {
        SplashActivity activity = start();
        shadowOf(application).clearNextStartedActivities();
        denyOne(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's own package URI.
        assertEquals("package:com.norbenor.tingbell", settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void allGrantedBindsAndRoutesAfterOneSecond() {
        // Bluetooth is on and the service bindable, but permissions are not pre-granted, so the
        // grant arrives only through onRequestPermissionsResult.
        Start.bindUartService();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SplashActivity activity = start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A new int array of six zeros reports every permission granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[PERMISSIONS.length]);
        assertTrue(bound());
        // Nothing by 999 ms and the connection screen at 1000 ms pins the route to one second
        // after the grant, with no saved address.
        assertNull(startedAfter(activity, 999));
        assertEquals(BluetoothConnectionActivity.class.getName(), startedAfter(activity, 1).getComponent().getClassName());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnThenRoutes() {
        Start.bindUartService();
        shadowOf(application).grantPermissions(PERMISSIONS);
        SplashActivity activity = start();
        // With permissions granted but Bluetooth off, setup starts the enable request for a result
        // instead of routing.
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // Binding waits until Bluetooth is turned on.
        assertFalse(bound());
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        assertTrue(bound());
        assertEquals(BluetoothConnectionActivity.class.getName(), startedAfter(activity, 1000).getComponent().getClassName());
    }

    @Test
    public void refusingBluetoothCloses() {
        shadowOf(application).grantPermissions(PERMISSIONS);
        SplashActivity activity = start();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        // Idling 3000 ms, the longest route delay these tests use, shows no route is scheduled
        // after a refusal.
        assertNull(startedAfter(activity, 3000));
    }

    @Test
    public void noAdapterSaysBleIsNotSupported() {
        // Marks Bluetooth as unsupported for this test, so the splash screen finds no adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        shadowOf(application).grantPermissions(PERMISSIONS);
        SplashActivity activity = start();
        assertEquals(application.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bindsUartServiceUntilDestroyedAndTellsWhetherItRuns() {
        ready();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // The service is started as well as bound, so it keeps running when the binding ends.
        assertEquals(UartService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        assertTrue(bound());

        SplashActivity activity = controller.get();
        // isServiceRunning is expected to read the ActivityManager's running services, which stay
        // empty until the shadow list is set below.
        assertFalse(activity.isServiceRunning(application));
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(application, UartService.class);
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        assertTrue(activity.isServiceRunning(application));

        // Destroying the activity must unbind the same connection it bound.
        controller.destroy();
        assertTrue(shadowOf(application).getUnboundServiceConnections().contains(MainActivity.serviceConnection));
    }

    @Test
    public void savedAddressRoutesToMainActivityAfterThreeSeconds() {
        // instance must run before the setter, since PreferenceUtil keeps a static
        // SharedPreferences that is null until then.
        PreferenceUtil.instance(application);
        PreferenceUtil.lastConnectedDeviceAddress("AA:BB:CC:DD:EE:FF");
        SplashActivity activity = startReady();
        // Building the screen runs a few frames first, so the 3 s count from a little after zero.
        assertNull(startedAfter(activity, 2900));
        // The remaining 100 ms crosses the three-second mark, so the route to MainActivity lands
        // here.
        Intent main = startedAfter(activity, 100);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("AA:BB:CC:DD:EE:FF", main.getStringExtra(BluetoothDevice.EXTRA_DEVICE));
        assertTrue(main.getBooleanExtra("EXTRA_RECREATE", false));
    }

    @Test
    public void emptySavedAddressRoutesToConnectionScreen() {
        PreferenceUtil.instance(application);
        // An empty saved address is expected to route like no address: to the connection screen,
        // after the same three seconds.
        PreferenceUtil.lastConnectedDeviceAddress("");
        Intent next = startedAfter(startReady(), 3000);
        assertEquals(BluetoothConnectionActivity.class.getName(), next.getComponent().getClassName());
        // The auto-connect flag is what makes BluetoothConnectionActivity start its scan.
        assertTrue(next.getBooleanExtra(BluetoothConnectionActivity.EXTRA_AUTO_CONNECT, false));
    }

    /** Play, a host: hands out the library's own fake, which a test sets up. */
    @Implements(AppUpdateManagerFactory.class)
    public static class ShadowAppUpdateManagerFactory {
        /**
         * Static so the factory shadow can return the fake a test set; each start() picks up
         * whichever fake is stored at that moment.
         */
        static FakeAppUpdateManager play;

        @Implementation
        protected static AppUpdateManager create(Context context) {
            return play;
        }
    }

    @Test
    @Config(shadows = ShadowAppUpdateManagerFactory.class)
    public void immediateUpdateStartsOnlyWhenAllowed() {
        // First case: an update with version code 2 is available, but only the flexible type is
        // allowed, so the immediate flow must stay hidden.
        ShadowAppUpdateManagerFactory.play = new FakeAppUpdateManager(application);
        ShadowAppUpdateManagerFactory.play.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        start();
        // Idling lets the update check's callbacks run before the flag is read.
        shadowOf(getMainLooper()).idle();
        assertFalse(ShadowAppUpdateManagerFactory.play.isImmediateFlowVisible());

        // A fresh fake keeps the first case's state out of the second.
        ShadowAppUpdateManagerFactory.play = new FakeAppUpdateManager(application);
        // Second case: the immediate type is allowed, so the splash screen must start the
        // immediate flow.
        ShadowAppUpdateManagerFactory.play.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
        start();
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowAppUpdateManagerFactory.play.isImmediateFlowVisible());
    }
}
