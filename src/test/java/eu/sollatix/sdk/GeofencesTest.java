/*
 * Runs the SDK's geofence flow against a local BackendServer. GeofencesService posts the device
 * location to /geofence/nearby/list and stores the answer, and LocationUpdateService hands later
 * fixes back to it. GeofencesTransitionHandlerService turns Play services transition intents into
 * visibility changes, after which GeofenceRulesFetchService posts to /geofence/rule/list. Started
 * services do not run on their own: each test takes the intent the SDK started and runs it, so the
 * runNext and nextStartedService calls must follow the order in which the services start one
 * another. Results are read from the "METHOD /path" requests the server saw, the rows under the
 * geofence content URIs and what the registered listeners collected.
 */
package eu.sollatix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;
import eu.sollatix.sdk.config.LimeConfig;
import eu.sollatix.sdk.data.GeofenceContract;
import eu.sollatix.sdk.data.GeofenceRuleContract;
import eu.sollatix.sdk.data.LimeRule;
import eu.sollatix.sdk.service.GeofenceRulesFetchService;
import eu.sollatix.sdk.service.GeofencesService;
import eu.sollatix.sdk.service.GeofencesTransitionHandlerService;
import eu.sollatix.sdk.service.LocationUpdateService;

/**
 * The nearest geofences follow the device, and their transitions bring rules.
 */
public class GeofencesTest extends HostTestCase {

    /**
     * Every location in these tests is this point or a point due north of it, so a distance in
     * metres maps to latitude alone.
     */
    private static final double LATITUDE = 50.0875;
    private static final double LONGITUDE = 14.4213;

    /** About 0.0045 degrees of latitude make 500 m. */
    private static Location north(double metres) {
        // Uses 111,200 m per degree with a fixed longitude. For example, north(2000) adds 2000 /
        // 111200 ≈ 0.017986, which gives latitude ≈ 50.1055, about 2 km from north(0).
        return location(LATITUDE + metres / 111_200.0, LONGITUDE);
    }

    @Test
    public void nearestGeofencesAreFetchedAndRefetchedOnlyAfterAMove() {
        LocationManager lm = enableLocation();
        sdk().setAppKey(APP_KEY);
        // No location given: the last known one is used.
        shadowOf(lm).simulateLocation(north(0));
        GeofencesService.startScanning(app);
        runNext(GeofencesService.class);
        // Exactly one request, the nearby list. Ten rows means the answer held ten geofences,
        // because the server returns the nearest ones up to the count the SDK posted.
        assertEquals(Arrays.asList("POST /geofence/nearby/list"), serverRequests());
        assertEquals(10, count(GeofenceContract.CONTENT_URI));
        // The fetch location is saved, and later fixes are measured against it to decide whether
        // to refetch.
        assertTrue(LimePrefs.with(app).hasLastGeofencesUpdateLocation());

        // A location update 500 m away reaches LocationUpdateService and causes no refetch.
        shadowOf(lm).simulateLocation(north(500));
        // LocationUpdateService runs first and starts GeofencesService with the new fix. Running
        // that second service is what would post another request.
        runNext(LocationUpdateService.class);
        runNext(GeofencesService.class);
        assertEquals(1, serverRequests().size());

        // 2 km away is past the stored threshold.
        shadowOf(lm).simulateLocation(north(2000));
        runNext(LocationUpdateService.class);
        runNext(GeofencesService.class);
        assertEquals(2, serverRequests().size());
        // Still ten rows rather than twenty, so the second answer does not pile onto the stored
        // set.
        assertEquals(10, count(GeofenceContract.CONTENT_URI));

        // Stopping removes the location updates.
        GeofencesService.stopScanning(app, false);
        // Stopping is itself a started intent, so it must be run before the next fix is simulated.
        runNext(GeofencesService.class);
        shadowOf(lm).simulateLocation(north(5000));
        assertNull(nextStartedService(LocationUpdateService.class));
    }

    @Test
    public void locationUpdatesStartAgainWithNoGeofencesStoredNearby() throws Exception {
        LocationManager lm = enableLocation();
        sdk().setAppKey(APP_KEY);
        // The server has no geofences near the device.
        backend.stop();
        // Port 0 lets the system pick a free port, so the SDK has to be pointed at the new url.
        // The app key matches, so the answer is a 200 with an empty list.
        backend = new BackendServer(0, new ByteArrayInputStream(("{\"app_key\": \"" + APP_KEY + "\", \"geofences\": []}").getBytes()));
        LimeConfig.URL = backend.url();
        runService(GeofencesService.class, startIntent(north(0)));
        // Nothing is stored, yet the fetch location is still recorded; that is why the second
        // start below posts nothing.
        assertEquals(0, count(GeofenceContract.CONTENT_URI));
        GeofencesService.stopScanning(app, false);
        runNext(GeofencesService.class);

        // Started again in the same place: nothing to refetch and nothing stored to register.
        runService(GeofencesService.class, startIntent(north(0)));
        // The second start is at the recorded fetch location, so the request count does not grow.
        assertEquals(1, serverRequests().size());
        shadowOf(lm).simulateLocation(north(50));
        // Even with no geofences stored to register, location updates must come back. Otherwise a
        // fix 50 m away would start no LocationUpdateService, and a later move could never trigger
        // a refetch.
        assertNotNull(nextStartedService(LocationUpdateService.class));
    }

    @Test
    public void aFailedFetchLeavesTheServiceFreeForTheNextStart() throws Exception {
        enableLocation();
        // The server answers 403 for an app key it does not know, so this first fetch fails and
        // stores nothing.
        sdk().setAppKey("unknown-app-key");
        // Both starts reach one service instance, as intents queued for it do.
        GeofencesService service = Robolectric.buildService(GeofencesService.class).create().get();
        // onHandleIntent is not public, so it is reached by reflection to run both intents on the
        // one instance. getDeclaredMethod finds it only because GeofencesService declares it
        // itself.
        Method handle = GeofencesService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, startIntent(north(0)));
        assertEquals(0, count(GeofenceContract.CONTENT_URI));

        sdk().setAppKey(APP_KEY);
        handle.invoke(service, startIntent(north(0)));
        // Two requests, the failed one and the retry. If the failure had left the instance
        // unwilling to fetch again, the counts would be 1 and 0.
        assertEquals(2, serverRequests().size());
        assertEquals(10, count(GeofenceContract.CONTENT_URI));
    }

    @Test
    public void transitionsReachTheListenersAndBringRules() {
        enableLocation();
        // Each visibility callback adds one entry of appeared, disappeared and remaining, in that
        // order.
        final List<List<Collection<eu.sollatix.sdk.geofence.Geofence>>> visibility = new ArrayList<>();
        final List<Collection<LimeRule>> contentRules = new ArrayList<>();
        MainLimeEngage sdk = sdk();
        sdk.setAppKey(APP_KEY);
        sdk.setGeofencesVisibilityListener(new LimeGeofencesVisibilityListener() {
            @Override
            public void onGeofencesVisibilityChanged(Collection<eu.sollatix.sdk.geofence.Geofence> appeared,
                                                     Collection<eu.sollatix.sdk.geofence.Geofence> disappeared,
                                                     Collection<eu.sollatix.sdk.geofence.Geofence> remaining) {
                visibility.add(Arrays.asList(appeared, disappeared, remaining));
            }
        });
        sdk.setContentRulesListener(new LimeContentRulesListener() {
            @Override
            public void onContentRulesChanged(Collection<LimeRule> rules) {
                contentRules.add(rules);
            }
        });
        runService(GeofencesService.class, startIntent(location(LATITUDE, LONGITUDE)));

        // The request id is the geofence's server id as text, and the handler matches it against
        // the geofences stored by the start above.
        runService(GeofencesTransitionHandlerService.class, transition(Geofence.GEOFENCE_TRANSITION_ENTER, "100"));
        eu.sollatix.sdk.geofence.Geofence g100 = new eu.sollatix.sdk.geofence.Geofence(100);
        assertEquals(Arrays.asList(g100), new ArrayList<>(visibility.get(0).get(0)));
        assertTrue(visibility.get(0).get(1).isEmpty());
        assertEquals(Arrays.asList(g100), new ArrayList<>(sdk.getVisibleGeofences()));
        // The enter started a rule fetch; running it posts the visible geofence ids to the rule
        // list.
        runNext(GeofenceRulesFetchService.class);
        assertTrue(serverRequests().contains("POST /geofence/rule/list"));
        // Only rule 101 notifies on enter, while both rules of geofence 100 reach the content
        // rules listener. The last callback is read because earlier ones may exist.
        assertEquals(Arrays.asList(101), notificationIds());
        assertEquals(Arrays.asList(101L, 102L), ruleIds(contentRules.get(contentRules.size() - 1)));
        assertEquals(2, count(GeofenceRuleContract.CONTENT_URI));

        runService(GeofencesTransitionHandlerService.class, transition(Geofence.GEOFENCE_TRANSITION_EXIT, "100"));
        assertTrue(visibility.get(1).get(0).isEmpty());
        // The second callback is the exit: nothing appears, and g100 disappears.
        assertEquals(Arrays.asList(g100), new ArrayList<>(visibility.get(1).get(1)));
        runNext(GeofenceRulesFetchService.class);
        // The exit adds notification 102 after 101, and 101 is listed only once.
        assertEquals(Arrays.asList(101, 102), notificationIds());
    }

    @Test
    public void transitionsOfUnknownGeofencesOrWithoutDataAreDropped() {
        enableLocation();
        MainLimeEngage sdk = sdk();
        sdk.setAppKey(APP_KEY);
        runService(GeofencesService.class, startIntent(location(LATITUDE, LONGITUDE)));

        // No stored geofence has id 999, so the handler drops this transition.
        runService(GeofencesTransitionHandlerService.class, transition(Geofence.GEOFENCE_TRANSITION_ENTER, "999"));
        // With no extras, the event has no transition and no geofences. It must be dropped and
        // must not change visibility.
        runService(GeofencesTransitionHandlerService.class, new Intent(app, GeofencesTransitionHandlerService.class));
        assertTrue(sdk.getVisibleGeofences().isEmpty());
        assertNull(nextStartedService(GeofenceRulesFetchService.class));
    }

    @Test
    public void refetchDistanceIsTheStoredThresholdOfAtLeast100Metres() {
        // No fetch location is stored yet, so any location calls for an update.
        assertTrue(GeofencesService.geofencesUpdateNeeded(app, north(0)));
        LimePrefs.with(app).setLastGeofencesUpdateLocation(north(0));
        // A stored threshold of 0 is raised to a floor, so 60 m stays put and 140 m refetches.
        LimePrefs.with(app).setLocationChangeToGeofencesUpdate(0);
        assertFalse(GeofencesService.geofencesUpdateNeeded(app, north(60)));
        assertTrue(GeofencesService.geofencesUpdateNeeded(app, north(140)));
        // Above the floor, the stored value is used as given: 500 m is under 600 m, and 700 m is
        // over it.
        LimePrefs.with(app).setLocationChangeToGeofencesUpdate(600);
        assertFalse(GeofencesService.geofencesUpdateNeeded(app, north(500)));
        assertTrue(GeofencesService.geofencesUpdateNeeded(app, north(700)));
    }

    @Test
    public void geofenceManagerDropsRepeatedTransitionsAndKeepsAnExitVisibleOnce() {
        GeofenceManager manager = new GeofenceManager(app);
        eu.sollatix.sdk.geofence.Geofence g1 = new eu.sollatix.sdk.geofence.Geofence(1);
        eu.sollatix.sdk.geofence.Geofence g2 = new eu.sollatix.sdk.geofence.Geofence(2);

        manager.onGeofencesTransition(new ArrayList<>(Arrays.asList(g1)), true);
        manager.onGeofencesTransition(new ArrayList<>(Arrays.asList(g1, g2)), true);
        // g1's second enter is dropped from the found set and listed as stale instead, so only g2
        // counts as newly found.
        assertEquals(Collections.singleton(g2), manager.getFoundGeofences());
        assertEquals(Collections.singleton(g1), manager.getStaleGeofences());

        manager.onGeofencesTransition(new ArrayList<>(Arrays.asList(g1)), false);
        assertEquals(Collections.singleton(g1), manager.getLostGeofences());
        // The exit reports g1 as lost but keeps it visible until the next transition, as the exit
        // below shows.
        assertTrue(manager.getVisibleGeofences().contains(g1));

        // An exit of a geofence that is not visible is dropped; the earlier exit leaves now.
        manager.onGeofencesTransition(new ArrayList<>(Arrays.asList(new eu.sollatix.sdk.geofence.Geofence(3))), false);
        assertTrue(manager.getLostGeofences().isEmpty());
        assertEquals(Collections.singleton(g2), manager.getVisibleGeofences());
    }

    private Intent startIntent(Location location) {
        // The SDK builds the start intent with an explicit location. The intent is taken instead
        // of run, so a test can pass it to runService or hand it to an instance itself.
        GeofencesService.startScanning(app, location);
        return nextStartedService(GeofencesService.class);
    }

    /** A transition as Play services delivers it to the registered PendingIntent. */
    private Intent transition(int transition, String... requestIds) {
        // The extras use the keys that GeofencingEvent.fromIntent reads back, and the base point
        // is given as the triggering location.
        return new Intent(app, GeofencesTransitionHandlerService.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, requestIds)
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location(LATITUDE, LONGITUDE));
    }
}
