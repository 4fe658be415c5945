package eu.sollatix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import eu.sollatix.sdk.beacon.IBeacon;
import eu.sollatix.sdk.data.BeaconRuleContract;
import eu.sollatix.sdk.data.LimeRule;
import eu.sollatix.sdk.service.BeaconRulesFetchService;

/**
 * Monitored beacons become found, lost and remaining, and their rules are fetched, stored
 * and notified.
 */
public class BeaconRulesTest extends HostTestCase {

    private static final IBeacon BEACON_1 = new IBeacon(UUID, 1, 1);
    private static final IBeacon BEACON_2 = new IBeacon(UUID, 1, 2);

    private final List<List<Collection<IBeacon>>> visibility = new ArrayList<>();
    private final List<Collection<LimeRule>> contentRules = new ArrayList<>();

    private MainLimeEngage listenedSdk() {
        MainLimeEngage sdk = sdk();
        sdk.setAppKey(APP_KEY);
        sdk.setBeaconsVisibilityListener(new LimeBeaconsVisibilityListener() {
            @Override
            public void onBeaconsVisibilityChanged(Collection<IBeacon> appeared, Collection<IBeacon> disappeared, Collection<IBeacon> remaining) {
                visibility.add(Arrays.asList(appeared, disappeared, remaining));
            }
        });
        sdk.setContentRulesListener(new LimeContentRulesListener() {
            @Override
            public void onContentRulesChanged(Collection<LimeRule> rules) {
                contentRules.add(rules);
            }
        });
        return sdk;
    }

    private void assertVisibility(List<IBeacon> appeared, List<IBeacon> disappeared, List<IBeacon> remaining) {
        List<Collection<IBeacon>> last = visibility.get(visibility.size() - 1);
        assertEquals(appeared, new ArrayList<>(last.get(0)));
        assertEquals(disappeared, new ArrayList<>(last.get(1)));
        assertEquals(remaining, new ArrayList<>(last.get(2)));
    }

    private List<Long> lastContentRules() {
        return ruleIds(contentRules.get(contentRules.size() - 1));
    }

    @Test
    public void foundAndLostBeaconsFetchStoreAndNotifyTheirRules() {
        MainLimeEngage sdk = listenedSdk();

        sdk.onBeaconsMonitored(Arrays.asList(BEACON_1));
        assertVisibility(Arrays.asList(BEACON_1), Collections.<IBeacon>emptyList(), Collections.<IBeacon>emptyList());
        runNext(BeaconRulesFetchService.class);
        assertEquals(Arrays.asList("POST /beacon/rule/list"), serverRequests());
        assertEquals(Arrays.asList(11), notificationIds());
        assertEquals(Arrays.asList(11L, 12L), lastContentRules());
        assertEquals(Arrays.asList(11L, 12L), ruleIds(sdk.getVisibleRules()));

        sdk.onBeaconsMonitored(Arrays.asList(BEACON_1, BEACON_2));
        assertVisibility(Arrays.asList(BEACON_2), Collections.<IBeacon>emptyList(), Arrays.asList(BEACON_1));
        runNext(BeaconRulesFetchService.class);
        assertEquals(Arrays.asList(11, 21), notificationIds());
        assertEquals(Arrays.asList(11L, 12L, 21L), lastContentRules());

        sdk.onBeaconsMonitored(Arrays.asList(BEACON_2));
        assertVisibility(Collections.<IBeacon>emptyList(), Arrays.asList(BEACON_1), Arrays.asList(BEACON_2));
        runNext(BeaconRulesFetchService.class);
        // The lost beacon's rule of event type 2 fires; its rules leave the store.
        assertEquals(Arrays.asList(11, 12, 21), notificationIds());
        assertEquals(Arrays.asList(21L), lastContentRules());
        assertEquals(1, count(BeaconRuleContract.CONTENT_URI));
        assertEquals(Arrays.asList(BEACON_2), new ArrayList<>(sdk.getVisibleBeacons()));
    }

    @Test
    public void serverFailureFallsBackToTheStoredRules() {
        MainLimeEngage sdk = listenedSdk();
        sdk.onBeaconsMonitored(Arrays.asList(BEACON_1));
        runNext(BeaconRulesFetchService.class);
        notificationManager().cancelAll();

        // The server refuses another app key.
        sdk.setAppKey("unknown-key");
        sdk.onBeaconsMonitored(Collections.<IBeacon>emptyList());
        runNext(BeaconRulesFetchService.class);

        assertEquals(Arrays.asList(12), notificationIds());
        assertEquals(0, count(BeaconRuleContract.CONTENT_URI));
        assertTrue(lastContentRules().isEmpty());
    }

    @Test
    public void anUnchangedScanFetchesNothing() {
        MainLimeEngage sdk = listenedSdk();
        sdk.onBeaconsMonitored(Arrays.asList(BEACON_1));
        runNext(BeaconRulesFetchService.class);
        int visibilityCalls = visibility.size();

        sdk.onBeaconsMonitored(Arrays.asList(BEACON_1));
        assertEquals(null, nextStartedService(BeaconRulesFetchService.class));
        assertEquals(visibilityCalls, visibility.size());
        assertEquals(Arrays.asList(11L, 12L), lastContentRules());
    }
}
