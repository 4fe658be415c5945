/*
 * ProviGen contract for the beacons visible in the last scan. Each beacon is stored as its UUID,
 * major and minor, and helpers convert between a row and an IBeacon.
 */
package eu.sollatix.sdk.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.tjeannin.provigen.ProviGenBaseContract;
import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.ContentUri;

import eu.sollatix.sdk.beacon.IBeacon;

/**
 * Beacons visible in the last scan.
 */
public class BeaconContract implements ProviGenBaseContract {
    @Column(Column.Type.TEXT)
    public static final String UUID = "uuid";

    @Column(Column.Type.INTEGER)
    public static final String MAJOR = "major";

    @Column(Column.Type.INTEGER)
    public static final String MINOR = "minor";

    @ContentUri
    public static Uri CONTENT_URI = Uri.parse(LimeProvider.CONTENT_URI + "/beacons");

    public static IBeacon fromCursor(Cursor c) {
        // Only identity is restored: rssi, tx power and the running average stay 0. This does not
        // affect equals and hashCode, which use only UUID, major and minor, and the IBeacon
        // constructor lower-cases the stored UUID again.
        return new IBeacon(c.getString(c.getColumnIndex(UUID)),
                c.getInt(c.getColumnIndex(MAJOR)),
                c.getInt(c.getColumnIndex(MINOR)));
    }

    public static ContentValues toContentValues(IBeacon beacon) {
        ContentValues cv = new ContentValues();
        cv.put(UUID, beacon.getProximityUuid());
        cv.put(MAJOR, beacon.getMajor());
        cv.put(MINOR, beacon.getMinor());
        return cv;
    }
}
