/*
 * Tests settings, the receivers that start scanning on their own, the remote process's wake
 * broadcast and the status getters. Each checks persisted prefs, component enabled states, queued
 * service intents or sent broadcasts. Tests that use the SDK call sdk() first so its stored state
 * is loaded. The remote-process test instead sets the shadow process list before calling
 * LimeEngage.with, so the singleton is created as a RemoteLimeEngage.
 */
package eu.sollatix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import eu.sollatix.sdk.beacon.IBeacon;
import eu.sollatix.sdk.data.RegionContract;
import eu.sollatix.sdk.service.BluetoothOnOffReceiver;
import eu.sollatix.sdk.service.BootCompletedReceiver;
import eu.sollatix.sdk.service.ConfigFetchService;
import eu.sollatix.sdk.service.GeofencesService;
import eu.sollatix.sdk.service.LocationProvidersChangedReceiver;
import eu.sollatix.sdk.service.LocationUpdateService;
import eu.sollatix.sdk.tools.Tools;

/**
 * Settings, auto start, the remote process's wake, and the status checks.
 */
public class LifecycleTest extends HostTestCase {

    @Test
    public void settingsPersistAndApply() {
        final MainLimeEngage sdk = sdk();
        // LimeEngage.with returns the same singleton that sdk() waited on.
        assertTrue(LimeEngage.with(app) == sdk);
        // The 1000 ms interval is expected to read back as MINIMAL_LOCATION_UPDATE_INTERVAL.
        sdk.setAppKey(APP_KEY).setTabletsEnabled(true).setAutoStartEnabled(false)
                .setLocationUpdateAccuracy(LimeEngage.LOCATION_UPDATE_ACCURACY_HIGH)
                .setLocationUpdateInterval(1000)
                .setPeriodsFor(LimeEngage.PRIORITY_FOREGROUND, 1500, 300);
        sdk.setGeofencesEnabled(false);
        assertEquals(APP_KEY, LimePrefs.with(app).getApiKey());
        assertTrue(sdk.isTabletsEnabled());
        assertFalse(sdk.isAutoStartEnabled());
        // Turning auto start off also disables the boot receiver component, and turning geofences
        // off disables LocationUpdateService.
        assertFalse(Tools.isComponentEnabled(app, BootCompletedReceiver.class));
        assertFalse(sdk.isGeofencesEnabled());
        assertFalse(Tools.isComponentEnabled(app, LocationUpdateService.class));
        assertEquals(LimeEngage.LOCATION_UPDATE_ACCURACY_HIGH, sdk.getLocationUpdateAccuracy());
        assertEquals(LimeEngage.MINIMAL_LOCATION_UPDATE_INTERVAL, sdk.getLocationUpdateInterval());
        try {
            // An unknown accuracy throws and leaves the earlier HIGH value in place.
            sdk.setLocationUpdateAccuracy(3);
            fail("accepted an unknown accuracy");
        } catch (IllegalArgumentException expected) {
            assertEquals(LimeEngage.LOCATION_UPDATE_ACCURACY_HIGH, sdk.getLocationUpdateAccuracy());
        }

        // Periods are persisted on start.
        assertEquals(-1, LimePrefs.with(app).getPeriod(LimePrefs.PERIOD_SCAN_F, -1));
        // Before this call the period reads as the -1 default, although setPeriodsFor already ran.
        sdk.startScanning();
        assertEquals(1500, LimePrefs.with(app).getPeriod(LimePrefs.PERIOD_SCAN_F, -1));
        assertEquals(300, LimePrefs.with(app).getPeriod(LimePrefs.PERIOD_BETWEEN_SCAN_F, -1));

        String token = sdk.getCurrentUser().getUserToken();
        // The user token is 40 uppercase hex characters and equals the stored device id.
        assertTrue(token.matches("[0-9A-F]{40}"));
        assertEquals(LimePrefs.with(app).getDeviceId(), token);

        // Running the queued config fetch stores the backend's single region.
        runNext(ConfigFetchService.class);
        assertEquals(1, count(RegionContract.CONTENT_URI));
        // Reset wipes the stored data, starts scanning again and resets the content rules last.
        final Object rulesBefore = field(field(sdk, "mContentManager"), "mCurrentGeofenceRules");
        sdk.reset();
        await(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return field(field(sdk, "mContentManager"), "mCurrentGeofenceRules") != rulesBefore;
            }
        });
        // Checked only after the await, because the rules are replaced last, after the wipe.
        assertEquals(0, count(RegionContract.CONTENT_URI));
        // Reset queues a new config fetch, as startScanning does.
        assertEquals(ConfigFetchService.class.getName(), nextStartedService(ConfigFetchService.class).getComponent().getClassName());
    }

    @Test
    public void limePrefsClampTheGeofenceUpdateDistance() {
        LimePrefs prefs = LimePrefs.with(app);
        // Default 100. The setter clamps to 100 through 1000: 50 reads back as 100, 5000 as 1000,
        // and 420 is kept. The trailing 0 is the delta for the floating-point comparison.
        assertEquals(100, prefs.getLocationChangeToGeofencesUpdate(), 0);
        prefs.setLocationChangeToGeofencesUpdate(50);
        assertEquals(100, prefs.getLocationChangeToGeofencesUpdate(), 0);
        prefs.setLocationChangeToGeofencesUpdate(5000);
        assertEquals(1000, prefs.getLocationChangeToGeofencesUpdate(), 0);
        prefs.setLocationChangeToGeofencesUpdate(420);
        assertEquals(420, prefs.getLocationChangeToGeofencesUpdate(), 0);
    }

    @Test
    public void autoStartReceiversStartScanningAndSetEnabledSwitchesThem() {
        MainLimeEngage sdk = sdk();
        // Without an app key the receivers only log.
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextStartedService());

        sdk.setAppKey(APP_KEY);
        // Sent as a broadcast this time, so the registered receiver gets it once idle() delivers
        // it; it queues the config fetch and then GeofencesService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(ConfigFetchService.class.getName(), nextStartedService().getComponent().getClassName());
        assertEquals(GeofencesService.class.getName(), nextStartedService().getComponent().getClassName());

        // Bluetooth turning off queues nothing; turning it on queues a config fetch.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertNull(nextStartedService());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals(ConfigFetchService.class.getName(), nextStartedService().getComponent().getClassName());

        // Enabling location also leads to a config fetch; the class filter skips any other intents
        // queued before it.
        enableLocation();
        idle();
        assertEquals(ConfigFetchService.class.getName(), nextStartedService(ConfigFetchService.class).getComponent().getClassName());

        sdk.setEnabled(false);
        assertFalse(sdk.isEnabled());
        // Disabling the SDK disables all three receiver components.
        for (Class<?> receiver : Arrays.asList(BluetoothOnOffReceiver.class, BootCompletedReceiver.class, LocationProvidersChangedReceiver.class)) {
            assertFalse(Tools.isComponentEnabled(app, receiver));
        }
        // A disabled SDK starts no scan.
        nextStartedService(ConfigFetchService.class);
        sdk.startScanning();
        assertNull(nextStartedService(ConfigFetchService.class));

        sdk.setEnabled(true);
        assertTrue(sdk.isEnabled());
        // Enabling again restores the boot receiver component.
        assertTrue(Tools.isComponentEnabled(app, BootCompletedReceiver.class));
    }

    @Test
    public void remoteProcessWakesTheMainProcessAtMostEvery10Seconds() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // A ":remote" name with this process's pid makes LimeEngage.with build a RemoteLimeEngage.
        shadowOf(am).setProcesses(Arrays.asList(process(app.getPackageName() + ":remote")));
        LimeEngage remote = LimeEngage.with(app);
        assertTrue(remote instanceof RemoteLimeEngage);
        // The key is written straight to prefs, since the remote object is not configured through
        // setters here.
        LimePrefs.with(app).setApiKey(APP_KEY);

        // The clock moves 11 s before the first report so it is outside any 10-second window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        List<IBeacon> seen = Arrays.asList(new IBeacon(UUID, 1, 1));
        remote.onBeaconsMonitored(seen);
        remote.onBeaconsMonitored(seen);
        // Two reports in a row give one wake; the second falls inside the 10-second window.
        assertEquals(1, wakes());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        remote.onBeaconsRanged(seen);
        remote.onBeaconsMonitored(Collections.<IBeacon>emptyList());
        // After another 11 s, the ranged report wakes once more and the empty monitored report
        // adds nothing, bringing the total to 2.
        assertEquals(2, wakes());

        // The wake broadcast starts scanning in the main process.
        LimeEngage.instance = null;
        shadowOf(am).setProcesses(Arrays.asList(process(app.getPackageName())));
        idle();
        assertTrue(LimeEngage.with(app) instanceof MainLimeEngage);
        assertEquals(ConfigFetchService.class.getName(), nextStartedService().getComponent().getClassName());

        // With the main process running, the remote one does not wake it.
        new RemoteLimeEngage(app).onBeaconsMonitored(seen);
        assertEquals(2, wakes());
    }

    @Test
    public void bluetoothAndGeofenceStatusFollowTheDevice() {
        MainLimeEngage sdk = sdk();
        // NOT_SUPPORTED without the BLE feature, DISABLED with the feature but the adapter off,
        // and ENABLED with both.
        assertEquals(LimeEngage.BluetoothStatus.NOT_SUPPORTED, sdk.getBluetoothLeStatus());
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertEquals(LimeEngage.BluetoothStatus.DISABLED, sdk.getBluetoothLeStatus());
        enableBluetooth();
        assertEquals(LimeEngage.BluetoothStatus.ENABLED, sdk.getBluetoothLeStatus());

        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        // Geofences follow the location switch: off gives DISABLED, and enableLocation gives
        // ENABLED.
        assertEquals(LimeEngage.GeofencesAvailability.DISABLED, sdk.getGeofencesAvailability());
        enableLocation();
        assertEquals(LimeEngage.GeofencesAvailability.ENABLED, sdk.getGeofencesAvailability());
    }

    private static ActivityManager.RunningAppProcessInfo process(String name) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = name;
        // Uses this process's pid, so the entry describes the running test process under the given
        // name.
        info.pid = Process.myPid();
        return info;
    }

    private int wakes() {
        int wakes = 0;
        // Broadcast intents accumulate for the whole test, so the count is cumulative, not per
        // call.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((app.getPackageName() + ".ACTION_WAKE").equals(intent.getAction())) wakes++;
        }
        return wakes;
    }
}
