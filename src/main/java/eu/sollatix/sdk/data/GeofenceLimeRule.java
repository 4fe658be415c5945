/*
 * Content rule whose region object is a geofence, named by server id, center and radius. The
 * nested Geofence is filled from JSON by field name and reports PARAM_GEOFENCE_ID as its analytics
 * identifier type. Parceling writes LimeRule's fields first and the geofence's after them.
 */
package eu.sollatix.sdk.data;

import android.os.Parcel;

import eu.sollatix.sdk.analytics.LimeAnalyticsEvent;

/**
 * Content rule bound to a geofence.
 */
public class GeofenceLimeRule extends LimeRule {

    /**
     * Null until setGeofence or the parcel constructor sets it; writeToParcel reads its fields
     * directly, so it must be set before the rule is parcelled.
     */
    private Geofence geofence;

    public static class Geofence implements RegionObject {
        private long server_id;
        private double latitude;
        private double longitude;
        /**
         * The radius is an int here, while the nearest-geofences response holds it as a float, so
         * copying one into the other needs a narrowing cast.
         */
        private int radius;

        @Override
        public long getServerId() {
            return server_id;
        }

        public void setServerId(long serverId) {
            this.server_id = serverId;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public int getRadius() {
            return radius;
        }

        public void setRadius(int radius) {
            this.radius = radius;
        }

        @Override
        public String getIdentifierType() {
            return LimeAnalyticsEvent.PARAM_GEOFENCE_ID;
        }
    }

    public GeofenceLimeRule() {
    }

    public void setGeofence(Geofence geofence) {
        this.geofence = geofence;
    }

    @Override
    public Geofence getRegionObject() {
        return geofence;
    }

    protected GeofenceLimeRule(Parcel in) {
        // Reads the parent's fields first, then server id, latitude, longitude and radius, in the
        // order writeToParcel writes them. A change to one method needs the same change to the
        // other.
        super(in);
        geofence = new Geofence();
        geofence.server_id = in.readLong();
        geofence.latitude = in.readDouble();
        geofence.longitude = in.readDouble();
        geofence.radius = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(geofence.server_id);
        dest.writeDouble(geofence.latitude);
        dest.writeDouble(geofence.longitude);
        dest.writeInt(geofence.radius);
    }

    public static final Creator<GeofenceLimeRule> CREATOR = new Creator<GeofenceLimeRule>() {
        @Override
        public GeofenceLimeRule createFromParcel(Parcel in) {
            return new GeofenceLimeRule(in);
        }

        @Override
        public GeofenceLimeRule[] newArray(int size) {
            return new GeofenceLimeRule[size];
        }
    };
}
