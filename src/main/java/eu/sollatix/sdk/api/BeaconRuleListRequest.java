/*
 * Builds the request body for the beacon rule lookup by copying each sighted beacon's proximity
 * UUID, major and minor into a private nested type. Only those three values per beacon are sent,
 * together with the app key and the user.
 */
package eu.sollatix.sdk.api;

import eu.sollatix.sdk.User;
import eu.sollatix.sdk.beacon.IBeacon;

import java.util.ArrayList;
import java.util.List;

public class BeaconRuleListRequest {

    private String app_key;
    private User user;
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

    public BeaconRuleListRequest(String appKey, User user, List<IBeacon> beaconList) {
        this.app_key = appKey;
        this.user = user;
        beacons = new ArrayList<>();
        // A null beaconList throws here, and an empty one produces an empty beacons list; the list
        // keeps the order of the input.
        for (IBeacon iBeacon : beaconList) {
            beacons.add(new Beacon(iBeacon.getProximityUuid(), iBeacon.getMajor(), iBeacon.getMinor()));
        }
    }
}
