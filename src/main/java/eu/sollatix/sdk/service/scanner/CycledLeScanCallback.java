package eu.sollatix.sdk.service.scanner;

import eu.sollatix.sdk.beacon.IBeacon;

/**
 * Receives the beacons of a {@link CycledLeScanner} and the end of each scan window.
 */
public interface CycledLeScanCallback {

    void onLeScan(IBeacon beacon);

    void onCycleEnd();
}
