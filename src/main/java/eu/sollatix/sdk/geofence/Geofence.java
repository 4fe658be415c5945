/*
 * Geofence value identified by its server id alone. Equals and hashCode ignore the center and
 * radius, so two geofences with the same id but different coordinates count as one in a set. The
 * geofence is parcelled as id, latitude, longitude and radius, in that order.
 */
package eu.sollatix.sdk.geofence;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A geofence of the server, identified by its server id.
 */
public class Geofence implements Parcelable {

    private long serverId;
    private double latitude;
    private double longitude;
    private int radius;

    /**
     * Leaves the center and radius at 0; such an instance still equals any geofence with the same
     * id.
     */
    public Geofence(long serverId) {
        this.serverId = serverId;
    }

    public Geofence(long serverId, double latitude, double longitude, int radius) {
        this.serverId = serverId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public long getServerId() {
        return serverId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Geofence && ((Geofence) o).serverId == serverId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the way Long.hashCode does. For example, id 1 gives 1,
        // and id 4294967296 also gives 1, because its high word 1 is XORed into a low word of 0.
        return (int) (serverId ^ (serverId >>> 32));
    }

    @Override
    public String toString() {
        return "Geofence " + serverId + " (" + latitude + ", " + longitude + ", " + radius + " m)";
    }

    protected Geofence(Parcel in) {
        serverId = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        radius = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(serverId);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(radius);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Geofence> CREATOR = new Creator<Geofence>() {
        @Override
        public Geofence createFromParcel(Parcel in) {
            return new Geofence(in);
        }

        @Override
        public Geofence[] newArray(int size) {
            return new Geofence[size];
        }
    };
}
