package eu.sollatix.sdk;

import eu.sollatix.sdk.geofence.Geofence;

import java.util.Collection;

/**
 * Listener triggered on visible geofences change
 */
public interface LimeGeofencesVisibilityListener {

    /**
     * Callback triggered whenever (visible) geofences change their status to remaining,
     * appeared or disappeared.
     * @param appeared list of geofences that appeared
     * @param disappeared list of geofences that disappeared
     * @param remaining list of geofences that were already visible
     */
    void onGeofencesVisibilityChanged(Collection<Geofence> appeared,
                                      Collection<Geofence> disappeared,
                                      Collection<Geofence> remaining);

}
