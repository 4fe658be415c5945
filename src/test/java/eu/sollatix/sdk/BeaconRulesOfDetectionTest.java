package eu.sollatix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import eu.sollatix.sdk.beacon.BeaconsMonitor;
import eu.sollatix.sdk.beacon.BeaconsRanger;
import eu.sollatix.sdk.beacon.IBeacon;
import eu.sollatix.sdk.beacon.Region;

/**
 * The rules beacon detection rests on: parsing, regions, ranging and monitoring windows, and the
 * found, lost and stale sets with their cache expiry.
 */
public class BeaconRulesOfDetectionTest extends HostTestCase {

    @Test
    public void iBeaconIsParsedWhereverItStandsAndOtherAdvertisementsAreNot() {
        byte[] padded = Arrays.copyOf(advertisement("5A4BCFCE-174E-4BAC-A814-092E77F6B7E5", 0x1234, 0xfedc, -59), 62);
        IBeacon beacon = IBeacon.fromScanData(padded, -71, null);
        assertEquals(new IBeacon(UUID, 0x1234, 0xfedc), beacon);
        assertEquals(UUID, beacon.getProximityUuid());
        assertEquals(-71, beacon.getRssi());
        // The id matches the one stored with the server's beacon rules.
        assertEquals(UUID + ":4660:65244", beacon.getId());

        byte[] otherCompany = advertisement(UUID, 1, 1, -59);
        otherCompany[5] = 0x59;
        assertNull(IBeacon.fromScanData(otherCompany, -71, null));
        byte[] otherType = advertisement(UUID, 1, 1, -59);
        otherType[7] = 0x03;
        assertNull(IBeacon.fromScanData(otherType, -71, null));
        assertNull(IBeacon.fromScanData(Arrays.copyOf(advertisement(UUID, 1, 1, -59), 20), -71, null));
    }

    @Test
    public void regionMatchesItsUuidIgnoringCase() {
        Region region = new Region(UUID.toUpperCase());
        assertTrue(region.contains(UUID, 7, 9));
        assertFalse(region.contains("11111111-2222-3333-4444-555555555555", 7, 9));
    }

    @Test
    public void rangerAveragesTheNewest10SamplesAndDropsExpiredBeacons() {
        BeaconsRanger ranger = new BeaconsRanger();
        ranger.setSampleExpiration(1000);
        for (int rssi = -100; rssi <= -50; rssi += 5) {
            ranger.newMeasure(IBeacon.fromScanData(advertisement(UUID, 1, 1, -59), rssi, null));
        }
        Set<IBeacon> ranged = ranger.getRangedBeacons();
        // -100 is older than the newest ten, which average -72.5.
        assertEquals(-72.5, ranged.iterator().next().getRunningAverageRssi(), 0.001);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertTrue(ranger.getRangedBeacons().isEmpty());
    }

    @Test
    public void monitorReportsBeaconsSeenWithinTheInsideExpiration() {
        BeaconsMonitor monitor = new BeaconsMonitor();
        monitor.setInsideExpiration(1000);
        monitor.newMeasure(new IBeacon(UUID, 1, 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        monitor.newMeasure(new IBeacon(UUID, 1, 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Collections.singleton(new IBeacon(UUID, 1, 2)), monitor.getMonitoredBeacons());
    }

    @Test
    public void beaconManagerSplitsFoundLostStaleAndForgetsAfter15Minutes() {
        final BeaconManager manager = new BeaconManager(app);
        await(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return field(manager, "mVisibleBeacons") != null;
            }
        });
        IBeacon b1 = new IBeacon(UUID, 1, 1);
        IBeacon b2 = new IBeacon(UUID, 1, 2);
        manager.onBeaconsMonitored(Arrays.asList(b1));
        manager.onBeaconsMonitored(Arrays.asList(b1, b2));
        assertEquals(Collections.singleton(b2), manager.getFoundBeacons());
        assertEquals(Collections.singleton(b1), manager.getStaleBeacons());
        manager.onBeaconsMonitored(Arrays.asList(b2));
        assertEquals(Collections.singleton(b1), manager.getLostBeacons());
        assertTrue(manager.getFoundBeacons().isEmpty());

        // A last scan older than 15 minutes empties the cache: the beacon is found again.
        LimePrefs.with(app).setBeaconsLastScan(System.currentTimeMillis() - ContentManager.CACHE_EXPIRATION - 1);
        manager.onBeaconsMonitored(Arrays.asList(b2));
        assertEquals(Collections.singleton(b2), manager.getFoundBeacons());
        assertTrue(manager.getLostBeacons().isEmpty());
    }
}
