package eu.sollatix.sdk;

import eu.sollatix.sdk.beacon.IBeacon;

import java.util.Collection;

/**
 * Listener triggered on visible beacons change
 */
public interface LimeBeaconsVisibilityListener {

    /**
     * Callback triggered whenever (visible) beacons change their status to remaining,
     * appeared or disappeared.
     * @param appeared list of beacons that appeared
     * @param disappeared list of beacons that disappeared
     * @param remaining list of beacons that were already visible
     */
    void onBeaconsVisibilityChanged(Collection<IBeacon> appeared,
                                    Collection<IBeacon> disappeared,
                                    Collection<IBeacon> remaining);

}
