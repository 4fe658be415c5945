/*
 * Beacon region made of a UUID with an optional major and minor, matched against scanned values by
 * contains and passed between components as a Parcelable. The one public constructor sets only the
 * UUID, so major and minor stay null unless they are read from a parcel, and such a region matches
 * every major and minor of its UUID.
 */
package eu.sollatix.sdk.beacon;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Beacon region: a proximity UUID, optionally narrowed to a major and a minor.
 */
public class Region implements Parcelable {

    private String uuid;
    private Integer major;
    private Integer minor;

    public Region(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    /**
     * The UUID is compared ignoring case; a null major or minor matches any value.
     */
    public boolean contains(String uuid, int major, int minor) {
        // The null checks come first because comparing a null Integer with an int unboxes it and
        // throws.
        return this.uuid.equalsIgnoreCase(uuid)
                && (this.major == null || this.major == major)
                && (this.minor == null || this.minor == minor);
    }

    @Override
    public String toString() {
        // A null major or minor prints as "null", for example "uuid:null:null" for a region built
        // from a UUID alone.
        return uuid + ":" + major + ":" + minor;
    }

    protected Region(Parcel in) {
        uuid = in.readString();
        // readValue and writeValue keep nulls, so an unset major comes back null rather than 0;
        // the read order must match writeToParcel: uuid, major, minor.
        major = (Integer) in.readValue(Integer.class.getClassLoader());
        minor = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeValue(major);
        dest.writeValue(minor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Region> CREATOR = new Creator<Region>() {
        @Override
        public Region createFromParcel(Parcel in) {
            return new Region(in);
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };
}
