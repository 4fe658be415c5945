/*
 * Holds the body of a rule-list request: an app key and, for each given beacon, only its proximity
 * UUID, major and minor, copied into a private nested type when the request is built.
 */
package eu.sollatix.sdk.api;

import eu.sollatix.sdk.beacon.IBeacon;

import java.util.ArrayList;
import java.util.List;

/**
 * POST /rule/list
 */
public class RuleListRequest {

    private String app_key;
    private List<Beacon> beacons;

    private static class Beacon {
        private String uuid;
        private int major;
        private int minor;

        private Beacon(String uuid, int major, int minor) {
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
        }
    }

    public RuleListRequest(String appKey, List<IBeacon> beaconList) {
        app_key = appKey;
        beacons = new ArrayList<>();
        // A null beaconList throws here, and an empty one yields an empty beacons list.
        for (IBeacon iBeacon : beaconList) {
            beacons.add(new Beacon(iBeacon.getProximityUuid(), iBeacon.getMajor(), iBeacon.getMinor()));
        }
    }

}
