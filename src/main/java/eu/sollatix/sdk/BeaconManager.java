package eu.sollatix.sdk;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import eu.sollatix.sdk.analytics.LimeAnalyticsUtils;
import eu.sollatix.sdk.beacon.IBeacon;
import eu.sollatix.sdk.data.BeaconContract;
import eu.sollatix.sdk.data.LimeProvider;
import eu.sollatix.sdk.tools.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Class managing Beacons in SDK.
 */
class BeaconManager {

    private static final String TAG = BeaconManager.class.getSimpleName();
    private Set<IBeacon> mFoundBeacons = new HashSet<>();
    private Set<IBeacon> mLostBeacons = new HashSet<>();
    private Context mContext;
    /**
     * Stays null until the background load from the provider finishes; the methods below treat
     * null as "not loaded yet".
     */
    private Set<IBeacon> mVisibleBeacons;

    /**
     * Constructor. Takes application context.
     */
    BeaconManager(Context context) {

        mContext = context.getApplicationContext();
        // Persisted beacons are read off the calling thread, so the constructor returns before the
        // cache is ready.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                Set<IBeacon> dbCache = new HashSet<>();
                Cursor c = mContext.getContentResolver().query(BeaconContract.CONTENT_URI, null, null, null, null);
                while (c != null && c.moveToNext()) {
                    dbCache.add(BeaconContract.fromCursor(c));
                }
                if (c != null) {
                    c.close();
                }
                // Assigned only after the whole cursor is read, so readers see either null or the
                // complete set.
                mVisibleBeacons = dbCache;
            }
        };
        thread.start();
    }

    /**
     * Clears cache if expired
     */
    private void checkExpiration() {
        if (mVisibleBeacons == null) return;
        // Expiry is measured from the last scan time in prefs. For example, a last scan 20 min ago
        // exceeds the 15 min limit and the cache is cleared. After reset() stores 0, the next
        // check always clears.
        if (System.currentTimeMillis() - LimePrefs.with(mContext).getBeaconsLastScan() > ContentManager.CACHE_EXPIRATION) {
            Logger.d(TAG, "Cache expired");
            mVisibleBeacons.clear();
        }
    }

    /**
     * Updates found, lost and visible beacons with the result of a scan.
     *
     * @param scannedBeacons list of scanned beacons
     */
    synchronized void onBeaconsMonitored(Collection<IBeacon> scannedBeacons) {
        // Clean collections
        mFoundBeacons.clear();
        mLostBeacons.clear();

        // Found and lost were already cleared above, so a call before loading finishes reports
        // nothing found or lost.
        if (mVisibleBeacons == null) return; // initialization was not finished yet

        // Check if cache is expired
        checkExpiration();

        // Find new beacons
        for (IBeacon scannedBeacon : scannedBeacons) {
            // After an expiry clear, every scanned beacon counts as found and none as lost.
            if (!mVisibleBeacons.contains(scannedBeacon)) {
                mFoundBeacons.add(scannedBeacon);
            }
        }

        // Find beacons that got out of the range
        for (IBeacon visibleBeacon : mVisibleBeacons) {
            if (!scannedBeacons.contains(visibleBeacon)) {
                mLostBeacons.add(visibleBeacon);
            }
        }

        // Log found and lost beacons
        new LimeAnalyticsUtils(mContext).logBeacons(mFoundBeacons, mLostBeacons);

        // Save scanned beacons as visible beacons = overwrite current beacons
        mVisibleBeacons.clear();
        // From here on, visible holds exactly the beacons of this scan.
        mVisibleBeacons.addAll(scannedBeacons);

        // Save last scan time to shared prefs
        LimePrefs.with(mContext).setBeaconsLastScan(System.currentTimeMillis());
        // Save visible beacons to DB
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                // The batch deletes every row and then inserts the current visible beacons, so the
                // table mirrors the last scan.
                ArrayList<ContentProviderOperation> list = new ArrayList<>();

                // remove all entries
                list.add(ContentProviderOperation.newDelete(BeaconContract.CONTENT_URI).build());

                // add all visible beacons to DB
                Set<IBeacon> beaconsForDB;
                synchronized (BeaconManager.this) {
                    beaconsForDB = new HashSet<>(mVisibleBeacons);
                }
                for (IBeacon beacon : beaconsForDB) {
                    list.add(
                            ContentProviderOperation.newInsert(BeaconContract.CONTENT_URI)
                                    .withValues(BeaconContract.toContentValues(beacon))
                                    .build());
                }
                try {
                    // A failed batch is only printed; the in-memory state has already been
                    // updated.
                    mContext.getContentResolver().applyBatch(LimeProvider.AUTHORITY, list);
                } catch (RemoteException | OperationApplicationException
                        e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * @return collection of beacons found in last check.
     */
    Set<IBeacon> getFoundBeacons() {
        return mFoundBeacons;
    }

    /**
     * @return collection of Beacons, which became lost
     */
    Set<IBeacon> getLostBeacons() {
        return mLostBeacons;
    }

    /**
     * @return collection of Beacons currently in range
     */
    synchronized Set<IBeacon> getVisibleBeacons() {
        // Returns a copy, so a later scan or expiry check leaves it as it is.
        checkExpiration();
        if (mVisibleBeacons == null) return new HashSet<>();
        return new HashSet<>(mVisibleBeacons);
    }

    /**
     * @return collection of visible Beacons which were not found in last check
     */
    synchronized Set<IBeacon> getStaleBeacons() {
        // Stale means visible but not newly found in the last scan, that is, seen in the previous
        // scan too.
        Set<IBeacon> staleBeacons = new HashSet<>();
        if (mVisibleBeacons == null) return staleBeacons; // initialization was not finished yet
        for (IBeacon beacon : mVisibleBeacons) {
            if (!mFoundBeacons.contains(beacon)) {
                staleBeacons.add(beacon);
            }
        }
        return staleBeacons;
    }

    /**
     * Reset known beacons state in SDK.
     */
    void reset() {
        // A last-scan time of 0 makes the next expiry check clear the cache.
        LimePrefs.with(mContext).setBeaconsLastScan(0L);
        mVisibleBeacons = new HashSet<>();
        mFoundBeacons = new HashSet<>();
        mLostBeacons = new HashSet<>();
    }
}
