/*
 * Tracks which geofences are visible from batches of enter and exit transitions, and reports each
 * batch's newly entered and exited geofences to analytics.
 */
package eu.sollatix.sdk;

import android.content.Context;

import eu.sollatix.sdk.analytics.LimeAnalyticsUtils;
import eu.sollatix.sdk.geofence.Geofence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class GeofenceManager {
    private Set<Geofence> mFoundGeofences;
    private Set<Geofence> mLostGeofences;
    private Set<Geofence> mVisibleGeofences;
    private Context mContext;

    public GeofenceManager(Context context) {
        mContext = context;
        mVisibleGeofences = new HashSet<>();
        mFoundGeofences = new HashSet<>();
        mLostGeofences = new HashSet<>();
    }

    /**
     * Removes repeated events from the given collection in place, so that collection must be
     * mutable. An enter for a geofence that is already visible, or an exit for one that is not
     * visible, is dropped.
     */
    void onGeofencesTransition(Collection<Geofence> geofences, boolean entered) {
        ArrayList<Geofence> geofencesToRemove = new ArrayList<>();

        for (Geofence geofence : geofences) {
            if ((entered && mVisibleGeofences.contains(geofence)) || (!entered && !mVisibleGeofences.contains(geofence))) {
                geofencesToRemove.add(geofence);
            }
        }
        geofences.removeAll(geofencesToRemove);

        mFoundGeofences.clear();
        // Geofences lost in the previous call leave the visible set only now, so an exited
        // geofence stays visible, and stale, until the next transition. For example, visible {A,B}
        // with exit {B} keeps {A,B} and lost {B}; a following enter {C} gives {A,C}.
        mVisibleGeofences.removeAll(mLostGeofences);
        mLostGeofences.clear();

        if (entered) {
            mFoundGeofences.addAll(geofences);
        } else {
            mLostGeofences.addAll(geofences);
        }
        mVisibleGeofences.addAll(geofences);
        new LimeAnalyticsUtils(mContext).logGeofences(mFoundGeofences, mLostGeofences);
    }

    /**
     * Returns the live set, which the next transition changes and reset replaces.
     */
    Set<Geofence> getVisibleGeofences() {
        return mVisibleGeofences;
    }

    Set<Geofence> getFoundGeofences() {
        return mFoundGeofences;
    }

    Set<Geofence> getLostGeofences() {
        return mLostGeofences;
    }

    synchronized Set<Geofence> getStaleGeofences() {
        Set<Geofence> staleGeofences = new HashSet<>();
        for (Geofence geofence : mVisibleGeofences) {
            if (!mFoundGeofences.contains(geofence)) {
                staleGeofences.add(geofence);
            }
        }
        return staleGeofences;
    }

    void reset() {
        LimePrefs.with(mContext).setGeofencesLastScan(0L);
        mVisibleGeofences = new HashSet<>();
        mFoundGeofences = new HashSet<>();
        mLostGeofences = new HashSet<>();
    }
}
