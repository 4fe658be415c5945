/*
 * Extends the shared rule columns with a geofence circle stored under the geofenceRules path. The
 * column names match GeofenceContract, but this is a separate table. fromCursor creates a
 * GeofenceLimeRule, lets the base contract fill its common fields, and then attaches a geofence
 * read from server id, latitude, longitude and radius. toContentValues does the reverse, reading
 * from the rule's region object.
 */
package eu.sollatix.sdk.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.ContentUri;

public class GeofenceRuleContract extends BaseRuleContract{
    @Column(Column.Type.INTEGER)
    public static final String GEOFENCE_SERVER_ID = "geofenceServerId";

    @Column(Column.Type.REAL)
    public static final String LATITUDE = "latitude";

    @Column(Column.Type.REAL)
    public static final String LONGITUDE = "longitude";

    @Column(Column.Type.INTEGER)
    public static final String RADIUS = "radius";

    /**
     * As with the other contracts, LimeProvider.CONTENT_URI must be set before this class loads.
     */
    @ContentUri
    public static Uri CONTENT_URI = Uri.parse(LimeProvider.CONTENT_URI + "/geofenceRules");

    public static GeofenceLimeRule fromCursor(Cursor c) {
        GeofenceLimeRule rule = new GeofenceLimeRule();

        fromCursor(c, rule);

        GeofenceLimeRule.Geofence geofence = new GeofenceLimeRule.Geofence();
        geofence.setServerId(c.getLong(c.getColumnIndex(GEOFENCE_SERVER_ID)));
        geofence.setLatitude(c.getDouble(c.getColumnIndex(LATITUDE)));
        geofence.setLongitude(c.getDouble(c.getColumnIndex(LONGITUDE)));
        geofence.setRadius(c.getInt(c.getColumnIndex(RADIUS)));
        rule.setGeofence(geofence);

        return rule;
    }

    public static ContentValues toContentValues(GeofenceLimeRule rule) {
        ContentValues cv = toBaseContentValues(rule);
        cv.put(GEOFENCE_SERVER_ID, rule.getRegionObject().getServerId());
        cv.put(LATITUDE, rule.getRegionObject().getLatitude());
        cv.put(LONGITUDE, rule.getRegionObject().getLongitude());
        cv.put(RADIUS, rule.getRegionObject().getRadius());

        return cv;
    }
}
