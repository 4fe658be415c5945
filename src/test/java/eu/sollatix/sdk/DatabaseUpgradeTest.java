/*
 * Builds a version 2 "limeSdk" database by hand, with the region, beacon rule, beacon and
 * analytics tables and one region row. It then lets the SDK's own provider open that file, and
 * checks that the geofence tables exist and that the region row is kept.
 */
package eu.sollatix.sdk;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.Test;

import com.tjeannin.provigen.helper.TableBuilder;

import eu.sollatix.sdk.data.AnalyticsContract;
import eu.sollatix.sdk.data.BeaconContract;
import eu.sollatix.sdk.data.BeaconRuleContract;
import eu.sollatix.sdk.data.GeofenceContract;
import eu.sollatix.sdk.data.GeofenceRuleContract;
import eu.sollatix.sdk.data.RegionContract;

/**
 * A version 2 database gets the geofence tables on upgrade, geofences unique by server id.
 */
public class DatabaseUpgradeTest extends HostTestCase {

    @Test
    public void upgradeTo3AddsGeofenceTablesAndKeepsData() {
        // onCreate runs on the first getWritableDatabase of a database that does not exist yet, so
        // the file is left at version 2 with only these four tables. onUpgrade has to be
        // overridden, but it has nothing to do here.
        SQLiteOpenHelper version2 = new SQLiteOpenHelper(app, "limeSdk", null, 2) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Version 2 had the beacon and analytics tables.
                for (Class<?> contract : new Class<?>[]{RegionContract.class, BeaconRuleContract.class,
                        BeaconContract.class, AnalyticsContract.class}) {
                    new TableBuilder(contract).createTable(db);
                }
                db.execSQL("INSERT INTO regions (uuid) VALUES ('" + UUID + "')");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        version2.getWritableDatabase();
        // Closing here means the provider's helper is the next one to open the file.
        version2.close();

        ContentValues geofence = new ContentValues();
        geofence.put(GeofenceContract.GEOFENCE_SERVER_ID, 100);
        geofence.put(GeofenceContract.LATITUDE, 50.0);
        geofence.put(GeofenceContract.LONGITUDE, 14.0);
        geofence.put(GeofenceContract.RADIUS, 150);
        // Going through the content resolver makes the provider open the file at its own version.
        // The counts below hold only if that open added the geofence tables.
        app.getContentResolver().insert(GeofenceContract.CONTENT_URI, geofence);
        geofence.put(GeofenceContract.RADIUS, 200);
        // This uses the same server id 100 with a new radius. The count of 1 shows no second
        // geofence was added; which radius is kept is not checked.
        app.getContentResolver().insert(GeofenceContract.CONTENT_URI, geofence);

        assertEquals(1, count(GeofenceContract.CONTENT_URI));
        assertEquals(0, count(GeofenceRuleContract.CONTENT_URI));
        assertEquals(1, count(RegionContract.CONTENT_URI));
    }
}
