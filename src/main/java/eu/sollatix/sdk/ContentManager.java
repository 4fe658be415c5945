/*
 * Keeps in-memory sets of beacon rules and geofence rules. A background thread started by the
 * constructor fills them once from the content provider, and the setters replace them wholesale.
 * getCurrentRules first empties any set whose matching last-scan time in LimePrefs is older than
 * CACHE_EXPIRATION, then merges what remains. Both rule fields stay null until the loader or a
 * setter assigns them, so early callers of the single-type getters can get null.
 */
package eu.sollatix.sdk;

import android.content.Context;
import android.database.Cursor;

import eu.sollatix.sdk.data.BeaconLimeRule;
import eu.sollatix.sdk.data.BeaconRuleContract;
import eu.sollatix.sdk.data.GeofenceLimeRule;
import eu.sollatix.sdk.data.GeofenceRuleContract;
import eu.sollatix.sdk.data.LimeRule;
import eu.sollatix.sdk.tools.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Class managing Beacon Rules and Geofence Rules.
 */
class ContentManager {
    /**
     * Window in milliseconds, 900,000; BeaconManager also reads it for its own beacon cache.
     * Elapsed time must strictly exceed it, so a scan exactly 900,000 ms old still counts as
     * fresh.
     */
    public static final int CACHE_EXPIRATION = 15 * 60 * 1000; // 15 min
    private static final String TAG = ContentManager.class.getSimpleName();
    private Context mContext;
    private Set<BeaconLimeRule> mCurrentBeaconRules;
    private Set<GeofenceLimeRule> mCurrentGeofenceRules;

    /**
     * Constructor. Takes application context.
     */
    ContentManager(Context context) {
        mContext = context.getApplicationContext();
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                loadBeaconRules();
                loadGeofenceRules();
            }
        };
        thread.start();
    }

    private void loadBeaconRules() {
        Set<BeaconLimeRule> dbCache = new HashSet<>();
        Cursor c = mContext.getContentResolver().query(BeaconRuleContract.CONTENT_URI, null, null, null, null);
        while (c != null && c.moveToNext()) {
            dbCache.add(BeaconRuleContract.fromCursor(c));
        }
        if (c != null) {
            c.close();
        }
        // Fills the field only if nothing assigned it meanwhile, so rules given to
        // setCurrentBeaconRules or reset before the query finishes are not overwritten by the
        // database contents.
        if (mCurrentBeaconRules == null) {
            mCurrentBeaconRules = dbCache;
        }
    }

    private void loadGeofenceRules() {
        Set<GeofenceLimeRule> dbCache = new HashSet<>();
        Cursor c = mContext.getContentResolver().query(GeofenceRuleContract.CONTENT_URI, null, null, null, null);
        while (c != null && c.moveToNext()) {
            dbCache.add(GeofenceRuleContract.fromCursor(c));
        }
        if (c != null) {
            c.close();
        }
        if (mCurrentGeofenceRules == null) {
            mCurrentGeofenceRules = dbCache;
        }
    }

    /**
     * Clears cache if expired
     */
    private void checkExpiration() {
        // Beacon rules age by the beacon last-scan time and geofence rules by the geofence one.
        // For example, a beacon scan at 1,000,000 ms checked at 1,900,001 ms is 900,001 ms old and
        // clears only the beacon rules. Clearing empties the set in place, so sets returned
        // earlier by the single-type getters become empty too.
        if (mCurrentBeaconRules != null && System.currentTimeMillis() - LimePrefs.with(mContext).getBeaconsLastScan() > CACHE_EXPIRATION) {
            Logger.d(TAG, "Beacons cache expired");
            mCurrentBeaconRules.clear();
        }
        if (mCurrentGeofenceRules != null && System.currentTimeMillis() - LimePrefs.with(mContext).getGeofencesLastScan() > CACHE_EXPIRATION) {
            Logger.d(TAG, "Geofences cache expired");
            mCurrentGeofenceRules.clear();
        }
    }

    /**
     * Null sets that are still loading add nothing, so the result is an empty set rather than
     * null, and each call builds a new set.
     */
    Set<LimeRule> getCurrentRules() {
        checkExpiration();
        Set<LimeRule> currentRules = new HashSet<>();
        if (mCurrentBeaconRules != null) {
            currentRules.addAll(mCurrentBeaconRules);
        }
        if (mCurrentGeofenceRules != null) {
            currentRules.addAll(mCurrentGeofenceRules);
        }
        return currentRules;
    }

    /**
     * Returns the live field without an expiry check; it is null until loading or a setter has
     * run.
     */
    Set<BeaconLimeRule> getCurrentBeaconRules() {
        return mCurrentBeaconRules;
    }

    Set<GeofenceLimeRule> getCurrentGeofenceRules() {
        return mCurrentGeofenceRules;
    }

    /**
     * Replaces the current Beacon Rules.
     *
     * @param currentRules list of found {@link eu.sollatix.sdk.data.BeaconLimeRule}
     */
    void setCurrentBeaconRules(Collection<BeaconLimeRule> currentRules) {
        // Copies into a new set, so later changes to the caller's collection do not reach the
        // stored rules.
        mCurrentBeaconRules = new HashSet<>(currentRules);
    }

    /**
     * Replaces the current Geofence Rules.
     *
     * @param currentRules list of found {@link eu.sollatix.sdk.data.GeofenceLimeRule}
     */
    void setCurrentGeofenceRules(Collection<GeofenceLimeRule> currentRules) {
        mCurrentGeofenceRules = new HashSet<>(currentRules);
    }

    /**
     * Reset all Rules and sets last scan times to 0.
     */
    void reset() {
        // Zero last-scan times make every later expiry check treat both sets as expired.
        LimePrefs.with(mContext).setBeaconsLastScan(0L);
        LimePrefs.with(mContext).setGeofencesLastScan(0L);
        mCurrentBeaconRules = new HashSet<>();
        mCurrentGeofenceRules = new HashSet<>();
    }
}
