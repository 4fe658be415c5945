/*
 * Stand-in for Google Play services (not the real client): the Android host here has no Play
 * services app. It does the called work on the platform, or answers success.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * A transition as the host delivers it to the PendingIntent of addGeofences, under these extras.
 */
public class GeofencingEvent {

    /** int: Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT */
    public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    /** String[]: request ids of the triggering geofences */
    public static final String EXTRA_REQUEST_IDS = "com.google.android.location.intent.extra.geofence_list";
    /** Location that triggered the transition */
    public static final String EXTRA_LOCATION = "com.google.android.location.intent.extra.triggering_location";

    private final int mTransition;
    private final List<Geofence> mTriggeringGeofences;
    private final Location mTriggeringLocation;

    private GeofencingEvent(int transition, List<Geofence> geofences, Location location) {
        mTransition = transition;
        mTriggeringGeofences = geofences;
        mTriggeringLocation = location;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        List<Geofence> geofences = null;
        String[] requestIds = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (requestIds != null) {
            geofences = new ArrayList<>();
            for (String requestId : requestIds) {
                geofences.add(new Geofence.Builder().setRequestId(requestId).build());
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), geofences,
                (Location) intent.getParcelableExtra(EXTRA_LOCATION));
    }

    public boolean hasError() {
        return mTransition == -1 || mTriggeringGeofences == null;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mTriggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return mTriggeringLocation;
    }
}
