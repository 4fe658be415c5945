package eu.sollatix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.ContentValues;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import eu.sollatix.sdk.analytics.LimeAnalyticsEvent;
import eu.sollatix.sdk.analytics.LimeAnalyticsManager;
import eu.sollatix.sdk.analytics.LimeAnalyticsSyncService;
import eu.sollatix.sdk.data.AnalyticsContract;

/**
 * Analytics events are stored through the provider and synced once more than 20 are stored.
 */
public class AnalyticsTest extends HostTestCase {

    private void storeEvents(int count) {
        for (int i = 0; i < count; i++) {
            LimeAnalyticsEvent event = new LimeAnalyticsEvent(LimeAnalyticsEvent.NAME_BEACON_FOUND)
                    .addParam(new LimeAnalyticsEvent.Param(LimeAnalyticsEvent.PARAM_MAJOR, i));
            app.getContentResolver().insert(AnalyticsContract.CONTENT_URI, AnalyticsContract.toContentValues(event));
        }
    }

    private void awaitStored(final int count) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(AnalyticsContract.CONTENT_URI) == count;
            }
        });
    }

    @Test
    public void sessionStartIsStoredAndMoreThan20EventsAreSyncedThenDeleted() {
        sdk().setAppKey(APP_KEY);
        storeEvents(20);
        // The app comes to the foreground.
        Robolectric.buildActivity(Activity.class).setup();
        awaitStored(21);

        runNext(LimeAnalyticsSyncService.class);
        assertEquals(21, backend.analyticsEvents().size());
        assertEquals("session_started", backend.analyticsEvents().get(20).get("name").getAsString());
        assertEquals("19", backend.analyticsEvents().get(19).getAsJsonArray("parameters").get(0)
                .getAsJsonObject().get("value").getAsString());
        assertEquals(0, count(AnalyticsContract.CONTENT_URI));
    }

    @Test
    public void syncStartsOnlyAbove20StoredEvents() {
        LimeAnalyticsManager manager = new LimeAnalyticsManager(app);
        storeEvents(19);
        manager.track(new LimeAnalyticsEvent(LimeAnalyticsEvent.NAME_CONTENT_ADDED));
        awaitStored(20);
        assertNull(nextStartedService(LimeAnalyticsSyncService.class));

        manager.reset();
        manager.track(new LimeAnalyticsEvent(LimeAnalyticsEvent.NAME_CONTENT_DROPPED));
        awaitStored(21);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nextStartedService(LimeAnalyticsSyncService.class) != null;
            }
        });
    }

    @Test
    public void eventsStayStoredWhenTheServerRefusesThem() {
        sdk().setAppKey("unknown-key");
        storeEvents(3);
        runService(LimeAnalyticsSyncService.class, new android.content.Intent(app, LimeAnalyticsSyncService.class));
        assertEquals(1, serverRequests().size());
        assertEquals(3, count(AnalyticsContract.CONTENT_URI));
    }

    @Test
    public void storedEventKeepsItsNameParametersAndTime() {
        LimeAnalyticsEvent event = new LimeAnalyticsEvent(LimeAnalyticsEvent.NAME_GEOFENCE_LOST)
                .addParam(new LimeAnalyticsEvent.Param(LimeAnalyticsEvent.PARAM_GEOFENCE_ID, 7L));
        event.setTimeStamp(1457001234567L);
        ContentValues values = AnalyticsContract.toContentValues(event);
        app.getContentResolver().insert(AnalyticsContract.CONTENT_URI, values);
        android.database.Cursor c = app.getContentResolver().query(AnalyticsContract.CONTENT_URI, null, null, null, null);
        c.moveToFirst();
        LimeAnalyticsEvent read = AnalyticsContract.fromCursor(c);
        c.close();
        assertEquals("geofence_lost", read.getName());
        assertEquals(1457001234567L, read.getTimeStamp());
        assertNotNull(read.getParameters());
        assertEquals(new com.google.gson.Gson().toJson(event.getParameters()), new com.google.gson.Gson().toJson(read.getParameters()));
    }
}
