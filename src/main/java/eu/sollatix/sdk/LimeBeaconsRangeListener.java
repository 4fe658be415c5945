package eu.sollatix.sdk;

import eu.sollatix.sdk.beacon.IBeacon;

import java.util.Collection;

/**
 * Listener triggered with the ranged beacons at the end of each scan cycle
 */
public interface LimeBeaconsRangeListener {

    /**
     * @param beacons beacons seen within the sampling window, with their running average RSSI
     */
    void onBeaconsRanged(Collection<IBeacon> beacons);

}
