/*
 * Describes a standalone geofence table and converts between its rows and geofence objects.
 * fromCursor builds a Geofence from server id, latitude, longitude and radius. toContentValues
 * takes a geofence from the nearest-geofences API response.
 */
package eu.sollatix.sdk.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.tjeannin.provigen.ProviGenBaseContract;
import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.ContentUri;

import eu.sollatix.sdk.api.NearestGeofencesResponse;
import eu.sollatix.sdk.geofence.Geofence;

public class GeofenceContract implements ProviGenBaseContract {
    @Column(Column.Type.INTEGER)
    public static final String GEOFENCE_SERVER_ID = "geofenceServerId";

    @Column(Column.Type.REAL)
    public static final String LATITUDE = "latitude";

    @Column(Column.Type.REAL)
    public static final String LONGITUDE = "longitude";

    @Column(Column.Type.INTEGER)
    public static final String RADIUS = "radius";

    /**
     * This is built from LimeProvider.CONTENT_URI when the class loads, so the provider must have
     * initialized first.
     */
    @ContentUri
    public static Uri CONTENT_URI = Uri.parse(LimeProvider.CONTENT_URI + "/geofences");

    public static Geofence fromCursor(Cursor c) {
        return new Geofence(c.getLong(c.getColumnIndex(GEOFENCE_SERVER_ID)),
                c.getDouble(c.getColumnIndex(LATITUDE)),
                c.getDouble(c.getColumnIndex(LONGITUDE)),
                c.getInt(c.getColumnIndex(RADIUS)));
    }

    /**
     * No _ID is put, so the database assigns the row id. Where the table carries the unique
     * server-id constraint with REPLACE, inserting a known server id replaces the older row.
     */
    public static ContentValues toContentValues(NearestGeofencesResponse.Geofence geofence) {
        ContentValues cv = new ContentValues();
        cv.put(GEOFENCE_SERVER_ID, geofence.getServerId());
        cv.put(LATITUDE, geofence.getLatitude());
        cv.put(LONGITUDE, geofence.getLongitude());
        cv.put(RADIUS, geofence.getRadius());

        return cv;
    }
}
