/*
 * Extends the shared rule columns with a beacon's identity for rules stored under the rules path.
 * fromCursor builds a BeaconLimeRule from the base fields plus a Beacon made of UUID, major, minor
 * and server id. toContentValues writes the base values and then the beacon fields taken from the
 * rule's region object.
 */
package eu.sollatix.sdk.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.ContentUri;

public class BeaconRuleContract extends BaseRuleContract {
    @Column(Column.Type.TEXT)
    public static final String BEACON_ID = "beaconId";

    @Column(Column.Type.INTEGER)
    public static final String BEACON_SERVER_ID = "beaconServerId";

    @Column(Column.Type.TEXT)
    public static final String UUID = "uuid";

    @Column(Column.Type.INTEGER)
    public static final String MAJOR = "major";

    @Column(Column.Type.INTEGER)
    public static final String MINOR = "minor";

    /**
     * This is built from LimeProvider.CONTENT_URI when the class first loads, so it must load only
     * after LimeProvider.initProvider has set the authority.
     */
    @ContentUri
    public static Uri CONTENT_URI = Uri.parse(LimeProvider.CONTENT_URI + "/rules");

    public static BeaconLimeRule fromCursor(Cursor c) {
        BeaconLimeRule rule = new BeaconLimeRule();

        fromCursor(c, rule);

        BeaconLimeRule.Beacon beacon = new BeaconLimeRule.Beacon();
        beacon.setUuid(c.getString(c.getColumnIndex(UUID)));
        beacon.setMajor(c.getInt(c.getColumnIndex(MAJOR)));
        beacon.setMinor(c.getInt(c.getColumnIndex(MINOR)));
        beacon.setServerId(c.getLong(c.getColumnIndex(BEACON_SERVER_ID)));
        rule.setBeacon(beacon);

        return rule;
    }

    public static ContentValues toContentValues(BeaconLimeRule rule) {
        ContentValues cv = toBaseContentValues(rule);
        cv.put(BEACON_SERVER_ID, rule.getRegionObject().getServerId());
        cv.put(BEACON_ID, rule.getRegionObject().getId());
        cv.put(UUID, rule.getRegionObject().getUuid());
        cv.put(MAJOR, rule.getRegionObject().getMajor());
        cv.put(MINOR, rule.getRegionObject().getMinor());

        return cv;
    }
}
