/*
 * Keeps recent RSSI samples per beacon and reports each still-seen beacon with a running average.
 * newMeasure appends a timestamped sample and prunes that beacon, while getRangedBeacons prunes
 * every beacon, drops those left with no samples, then writes the average onto each remaining
 * beacon object. All access to the shared map goes through synchronized methods.
 */
package eu.sollatix.sdk.beacon;

import android.os.SystemClock;

import eu.sollatix.sdk.tools.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BeaconsRanger {

    private static final String TAG = BeaconsRanger.class.getSimpleName();

    public static final int MAX_NEWEST_RSSI_COUNT = 10;
    /**
     * Read when each ranger is created, so changing it later affects only rangers constructed
     * afterwards.
     */
    public static long DEFAULT_SAMPLE_EXPIRATION_MILLIS = 20 * 1000;

    private long mSampleExpiration = DEFAULT_SAMPLE_EXPIRATION_MILLIS;

    private static class Measure {
        long timestamp;
        int rssi;

        private Measure(long timestamp, int rssi) {
            this.timestamp = timestamp;
            this.rssi = rssi;
        }

        /**
         * The timestamp is the elapsed-realtime clock at recording time, not anything carried by
         * the beacon.
         */
        private static Measure from(IBeacon src) {
            return new Measure(SystemClock.elapsedRealtime(), src.getRssi());
        }
    }

    /**
     * Each list is oldest-first, since samples are only appended.
     */
    private HashMap<IBeacon, List<Measure>> mRangedBeacons = new HashMap<>();

    public void setSampleExpiration(long sampleExpiration) {
        Logger.d(TAG, "Ranging sample window set to " + sampleExpiration);
        mSampleExpiration = sampleExpiration;
    }

    private long getSampleExpiration() {
        return mSampleExpiration;
    }

    public synchronized void newMeasure(IBeacon beacon) {
        //add new scanning results to scanned beacons list
        List<Measure> measures = mRangedBeacons.get(beacon);
        if (measures == null) {
            measures = new ArrayList<>();
        }
        measures.add(Measure.from(beacon));
        // When an equal key already exists, HashMap keeps the original key object, so later
        // averages are written onto the first-seen beacon instance.
        mRangedBeacons.put(beacon, measures);

        //remove old results of this beacon
        removeOldMeasurements(beacon);
    }

    public synchronized Set<IBeacon> getRangedBeacons() {
        // Iterates a copy because pruning can remove keys, and removing from the live key set
        // during iteration would throw ConcurrentModificationException.
        Set<IBeacon> beaconsList = new HashSet<>(mRangedBeacons.keySet());
        for (IBeacon scannedBeacon : beaconsList) {
            removeOldMeasurements(scannedBeacon);
        }

        beaconsList.clear();
        for (IBeacon scannedBeacon : mRangedBeacons.keySet()) {
            // No list here is empty, since pruning removed beacons whose lists emptied, so the
            // average never divides by zero.
            scannedBeacon.setRunningAverageRssi(getAverageRssi(mRangedBeacons.get(scannedBeacon)));
            beaconsList.add(scannedBeacon);
        }
        return beaconsList;
    }

    public synchronized void clear() {
        mRangedBeacons.clear();
    }

    /**
     * Averages at most the newest ten samples: with 12 samples startIndex is 2, so indices 2 to 11
     * are summed and divided by 10; with 4 samples all are summed and divided by 4.
     */
    private double getAverageRssi(List<Measure> measurements) {
        double result = 0;
        int startIndex = 0;
        if (measurements.size() > MAX_NEWEST_RSSI_COUNT) {
            startIndex = measurements.size() - MAX_NEWEST_RSSI_COUNT;
        }
        for (int i = startIndex; i < measurements.size(); i++) {
            result += measurements.get(i).rssi;
        }
        result /= measurements.size() - startIndex;
        return result;
    }

    private void removeOldMeasurements(IBeacon beacon) {
        long time = SystemClock.elapsedRealtime();
        List<Measure> measures = mRangedBeacons.get(beacon);
        if (measures == null) {
            return;
        }

        // Walks backwards so removing by index does not shift elements that are still to be
        // checked.
        for (int i = measures.size() - 1; i >= 0; i--) {
            // With a 20000 ms window at time 50000, a sample stamped 29999 is dropped and one
            // stamped 30000 is kept.
            if (measures.get(i).timestamp < time - getSampleExpiration()) {
                measures.remove(i);
            }
        }
        // Removing the key makes the beacon disappear from getRangedBeacons.
        if (measures.isEmpty()) {
            mRangedBeacons.remove(beacon);
        }
    }
}
