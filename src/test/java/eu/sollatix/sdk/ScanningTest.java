/*
 * Tests starting and stopping scanning, beacon monitoring and ranging. startBoundScanService
 * starts BeaconScanService with the test region, builds it with Robolectric and registers its
 * binder so the SDK's bind reaches it. It then returns the BLE scan callback the service
 * registered with the shadow scanner. Tests feed ScanResults built from advertisement() bytes into
 * that callback, then call endCycle to move the main-looper clock one foreground scan period so
 * the cycle's results are reported.
 */
package eu.sollatix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eu.sollatix.sdk.beacon.IBeacon;
import eu.sollatix.sdk.beacon.Region;
import eu.sollatix.sdk.data.RegionContract;
import eu.sollatix.sdk.service.BeaconScanService;
import eu.sollatix.sdk.service.ConfigFetchService;
import eu.sollatix.sdk.service.GeofencesService;

/**
 * Start and stop, beacon scanning, ranging.
 */
public class ScanningTest extends HostTestCase {

    @Test
    public void startScanningFetchesRegionsAndStartsTheScanServices() {
        MainLimeEngage sdk = sdk();
        try {
            // Without an app key startScanning throws and queues no service.
            sdk.startScanning();
            fail("started without an app key");
        } catch (IllegalStateException expected) {
            assertNull(nextStartedService());
        }

        enableLocation();
        idle();
        sdk.setAppKey(APP_KEY).startScanning();
        Intent config = nextStartedService();
        assertEquals(ConfigFetchService.class.getName(), config.getComponent().getClassName());
        assertEquals(GeofencesService.class.getName(), nextStartedService().getComponent().getClassName());

        // The config fetch sends exactly one request, stores the region, and queues
        // BeaconScanService with the regions in a Bundle under "regions".
        runService(ConfigFetchService.class, config);
        assertEquals(Arrays.asList("GET /configuration"), serverRequests());
        Cursor regions = app.getContentResolver().query(RegionContract.CONTENT_URI, null, null, null, null);
        assertTrue(regions.moveToFirst());
        assertEquals(UUID, regions.getString(regions.getColumnIndex(RegionContract.UUID)));
        regions.close();
        Intent scan = nextStartedService();
        assertEquals(BeaconScanService.class.getName(), scan.getComponent().getClassName());
        Bundle regionsExtra = scan.getBundleExtra("regions");
        // The class loader must be set before the Region parcelables can be read from the bundle.
        regionsExtra.setClassLoader(Region.class.getClassLoader());
        List<Region> scanned = regionsExtra.getParcelableArrayList("regions");
        assertEquals(UUID, scanned.get(0).getUuid());
        // Default priority is background.
        assertTrue(scan.getBooleanExtra("background", false));

        // Stopping stops the scan service and queues GeofencesService with the "stop" flag.
        sdk.stopScanning();
        assertEquals(BeaconScanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent stop = nextStartedService();
        assertEquals(GeofencesService.class.getName(), stop.getComponent().getClassName());
        assertTrue(stop.getBooleanExtra("stop", false));
    }

    @Test
    public void scanCycleReportsMonitoredBeaconsOfTheRegionsToTheBoundSdk() {
        final List<Collection<IBeacon>> appeared = new ArrayList<>();
        MainLimeEngage sdk = sdk();
        sdk.setBeaconsVisibilityListener(new LimeBeaconsVisibilityListener() {
            @Override
            public void onBeaconsVisibilityChanged(Collection<IBeacon> a, Collection<IBeacon> d, Collection<IBeacon> r) {
                appeared.add(a);
            }
        });
        ScanCallback scanner = startBoundScanService(sdk);
        assertTrue(sdk.isScanning());

        // Three readings: the configured UUID, a foreign UUID, and a flags-only record with no
        // beacon data. Only the first is reported after the cycle.
        scanner.onScanResult(ScanSettingsCallbackType, result(advertisement(UUID, 1, 1, -59), -60));
        scanner.onScanResult(ScanSettingsCallbackType, result(advertisement("11111111-2222-3333-4444-555555555555", 1, 1, -59), -60));
        scanner.onScanResult(ScanSettingsCallbackType, result(new byte[]{0x02, 0x01, 0x06}, -40));
        endCycle();

        assertEquals(1, appeared.size());
        assertEquals(Arrays.asList(new IBeacon(UUID, 1, 1)), new ArrayList<>(appeared.get(0)));
        assertEquals(Arrays.asList(new IBeacon(UUID, 1, 1)), new ArrayList<>(sdk.getVisibleBeacons()));
    }

    @Test
    public void rangingAveragesRssiUntilDisabled() {
        final List<Collection<IBeacon>> ranged = new ArrayList<>();
        MainLimeEngage sdk = sdk();
        ScanCallback scanner = startBoundScanService(sdk);
        sdk.enableRanging(new LimeBeaconsRangeListener() {
            @Override
            public void onBeaconsRanged(Collection<IBeacon> beacons) {
                ranged.add(beacons);
            }
        }, 5000);
        idle();

        // Two readings of one beacon at -60 and -70 give a running average of -65.
        scanner.onScanResult(ScanSettingsCallbackType, result(advertisement(UUID, 1, 2, -59), -60));
        scanner.onScanResult(ScanSettingsCallbackType, result(advertisement(UUID, 1, 2, -59), -70));
        endCycle();
        assertEquals(1, ranged.size());
        IBeacon beacon = ranged.get(0).iterator().next();
        assertEquals(new IBeacon(UUID, 1, 2), beacon);
        assertEquals(-65.0, beacon.getRunningAverageRssi(), 0.001);

        // After ranging is disabled, a further cycle adds no ranged report.
        sdk.disableRanging();
        idle();
        scanner.onScanResult(ScanSettingsCallbackType, result(advertisement(UUID, 1, 2, -59), -60));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        endCycle();
        assertEquals(1, ranged.size());
    }

    /**
     * Passed as the callbackType of every onScanResult call.
     */
    private static final int ScanSettingsCallbackType = 1;

    /** Starts the scan service as ConfigFetchService does and lets the SDK bind to it. */
    private ScanCallback startBoundScanService(MainLimeEngage sdk) {
        // Foreground priority makes the scan period DEFAULT_FOREGROUND_SCAN_PERIOD, which is what
        // endCycle advances by.
        enableBluetooth();
        sdk.setAppKey(APP_KEY).setPriority(LimeEngage.PRIORITY_FOREGROUND);
        sdk.startScanning();
        BeaconScanService.startScanning(Arrays.asList(new Region(UUID)), false, app);
        Intent intent = nextStartedService(BeaconScanService.class);
        ServiceController<BeaconScanService> controller = Robolectric.buildService(BeaconScanService.class, intent).create();
        // Later bindService calls for this component receive this binder, and idle() delivers the
        // connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconScanService.class),
                controller.get().onBind(intent));
        controller.startCommand(0, 1);
        idle();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The first callback the service registered with the shadow scanner.
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    private ScanResult result(byte[] record, int rssi) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Every result uses one fixed device address and timestamp 0; only the record and the RSSI
        // vary.
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), rssi, 0);
    }

    /** Lets the foreground scan window (2100 ms) end. */
    private static void endCycle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LimeEngage.DEFAULT_FOREGROUND_SCAN_PERIOD));
    }
}
