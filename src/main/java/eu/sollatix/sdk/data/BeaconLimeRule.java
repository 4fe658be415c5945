/*
 * Content rule whose region object is a beacon, named by server id, UUID, major and minor. The
 * nested Beacon is filled from JSON by field name and turned into the same beacon id that IBeacon
 * uses, which links a rule to scanned beacons. Parceling writes LimeRule's fields first and the
 * beacon's after them.
 */
package eu.sollatix.sdk.data;

import android.os.Parcel;

import eu.sollatix.sdk.analytics.LimeAnalyticsEvent;
import eu.sollatix.sdk.beacon.IBeacon;

/**
 * Content rule bound to a beacon.
 */
public class BeaconLimeRule extends LimeRule {

    /**
     * Null until setBeacon or the parcel constructor sets it; writeToParcel reads its fields
     * directly, so it must be set before the rule is parcelled.
     */
    private Beacon beacon;

    public static class Beacon implements RegionObject {
        private long server_id;
        private String uuid;
        private int major;
        private int minor;

        @Override
        public long getServerId() {
            return server_id;
        }

        public void setServerId(long serverId) {
            this.server_id = serverId;
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public int getMajor() {
            return major;
        }

        public void setMajor(int major) {
            this.major = major;
        }

        public int getMinor() {
            return minor;
        }

        public void setMinor(int minor) {
            this.minor = minor;
        }

        /**
         * @return the same id as {@link IBeacon#getId()} of this beacon
         */
        public String getId() {
            // Built through IBeacon so the UUID is lower-cased the same way as for a scanned
            // beacon. For example, an upper-case UUID with major 1 and minor 2 gives "<lower-case
            // uuid>:1:2", which equals the scanned beacon's id.
            return new IBeacon(uuid, major, minor).getId();
        }

        @Override
        public String getIdentifierType() {
            return LimeAnalyticsEvent.PARAM_BEACON_ID;
        }
    }

    public BeaconLimeRule() {
    }

    public void setBeacon(Beacon beacon) {
        this.beacon = beacon;
    }

    @Override
    public Beacon getRegionObject() {
        return beacon;
    }

    protected BeaconLimeRule(Parcel in) {
        // Reads the parent's fields first, in the order its writeToParcel wrote them, then server
        // id, UUID, major and minor in the order written below. A change to either method needs
        // the same change to the other.
        super(in);
        beacon = new Beacon();
        beacon.server_id = in.readLong();
        beacon.uuid = in.readString();
        beacon.major = in.readInt();
        beacon.minor = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(beacon.server_id);
        dest.writeString(beacon.uuid);
        dest.writeInt(beacon.major);
        dest.writeInt(beacon.minor);
    }

    public static final Creator<BeaconLimeRule> CREATOR = new Creator<BeaconLimeRule>() {
        @Override
        public BeaconLimeRule createFromParcel(Parcel in) {
            return new BeaconLimeRule(in);
        }

        @Override
        public BeaconLimeRule[] newArray(int size) {
            return new BeaconLimeRule[size];
        }
    };
}
