package eu.sollatix.sdk.beacon;

import android.os.SystemClock;

import eu.sollatix.sdk.tools.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the time each beacon was last seen and reports the beacons seen within the inside
 * expiration time.
 */
public class BeaconsMonitor {

    private static final String TAG = BeaconsMonitor.class.getSimpleName();

    private long mInsideExpiration;

    private HashMap<IBeacon, Long> mMonitoredBeacons = new HashMap<>();

    public void setInsideExpiration(long insideExpiration) {
        Logger.d(TAG, "Monitoring inside expiration set to " + insideExpiration);
        mInsideExpiration = insideExpiration;
    }

    /**
     * The newest instance replaces the stored one, so the reported beacon carries the latest RSSI.
     */
    public synchronized void newMeasure(IBeacon beacon) {
        mMonitoredBeacons.remove(beacon);
        mMonitoredBeacons.put(beacon, SystemClock.elapsedRealtime());
    }

    public synchronized Set<IBeacon> getMonitoredBeacons() {
        long time = SystemClock.elapsedRealtime();
        Iterator<Map.Entry<IBeacon, Long>> iterator = mMonitoredBeacons.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue() < time - mInsideExpiration) {
                iterator.remove();
            }
        }
        return new HashSet<>(mMonitoredBeacons.keySet());
    }
}
