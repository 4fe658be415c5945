/*
 * Handles each change in the set of visible beacons on the IntentService worker thread.
 * handleBeaconsChanged packs found, lost and stale beacons into an intent, and onHandleIntent asks
 * the server for rules of the found and lost ones, falling back to the rules stored in the content
 * provider on a network error. Matching rules fire notifications, and rules of found beacons are
 * written to the provider after rows of non-stale beacons are deleted. The stored rules are then
 * handed to LimeEngage on the thread that created the service, through the Handler set up in
 * onCreate.
 */
package eu.sollatix.sdk.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Handler;
import android.os.RemoteException;

import eu.sollatix.sdk.LimeEngage;
import eu.sollatix.sdk.LimePrefs;
import eu.sollatix.sdk.User;
import eu.sollatix.sdk.analytics.LimeAnalyticsUtils;
import eu.sollatix.sdk.api.BeaconRuleListRequest;
import eu.sollatix.sdk.api.BeaconRuleListResponse;
import eu.sollatix.sdk.api.ServerUtils;
import eu.sollatix.sdk.beacon.IBeacon;
import eu.sollatix.sdk.data.BeaconLimeRule;
import eu.sollatix.sdk.data.BeaconRuleContract;
import eu.sollatix.sdk.data.LimeProvider;
import eu.sollatix.sdk.data.LimeRule;
import eu.sollatix.sdk.tools.Logger;
import eu.sollatix.sdk.tools.Tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import retrofit.RetrofitError;

/**
 * Requests rules for found and lost beacons from the Lime server, fires matching notifications
 * and stores the rules of visible beacons.
 */
public class BeaconRulesFetchService extends IntentService {

    private static final String TAG = BeaconRulesFetchService.class.getSimpleName();

    /**
     * Parcelable list of {@link IBeacon} which have been just found.
     */
    private static final String FOUND = "found";

    /**
     * Parcelable list of {@link IBeacon} which are not visible, but still valid.
     */
    private static final String STALE = "stale";

    /**
     * Parcelable list of {@link IBeacon} which have been just lost.
     */
    private static final String LOST = "lost";
    /**
     * Created in onCreate, which runs on the service's main thread, so Runnables posted from
     * onHandleIntent run there.
     */
    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
    }

    /**
     * Each collection is copied into an ArrayList because the intent extras hold parcelable lists,
     * which onHandleIntent reads back under the same three keys.
     */
    public static void handleBeaconsChanged(Collection<IBeacon> newBeacons, Collection<IBeacon> lostBeacons, Collection<IBeacon> staleBeacons, Context context) {
        Intent i = new Intent(context, BeaconRulesFetchService.class);
        i.putParcelableArrayListExtra(FOUND, new ArrayList<>(newBeacons));
        i.putParcelableArrayListExtra(LOST, new ArrayList<>(lostBeacons));
        i.putParcelableArrayListExtra(STALE, new ArrayList<>(staleBeacons));

        context.startService(i);
    }

    @SuppressWarnings("unused")
    public BeaconRulesFetchService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Sets drop duplicate beacons. Stale beacons are left out of the request, since only found
        // and lost ones need rules now.
        Set<IBeacon> found = new HashSet<>(intent.<IBeacon>getParcelableArrayListExtra(FOUND));
        Set<IBeacon> lost = new HashSet<>(intent.<IBeacon>getParcelableArrayListExtra(LOST));
        Set<IBeacon> stale = new HashSet<>(intent.<IBeacon>getParcelableArrayListExtra(STALE));
        //List with changed ibeacons
        List<IBeacon> changed = new ArrayList<>();
        changed.addAll(found);
        changed.addAll(lost);

        //Rules from API
        Set<BeaconLimeRule> rules = new HashSet<>();

        try {
            BeaconRuleListResponse response = ServerUtils.server(getApplicationContext())
                    .beaconRules(Locale.getDefault().getLanguage(),
                            new BeaconRuleListRequest(LimePrefs.with(this).getApiKey(), User.getCurrentUser(this), changed));
            // A response without a rule list ends the run early: nothing is deleted or stored and
            // LimeEngage is not told about rules.
            if (response.getRules() == null) {
                return;
            }
            rules.addAll(response.getRules());
        } catch (RetrofitError error) {
            Logger.w(TAG, "Fetching rules failed, using cache from DB" + error.getMessage());
            // On a network failure the cached rules stand in for the server's, so notifications
            // for found or lost beacons can still fire from earlier rules.
            rules = loadFromDb();
        }

        //Store rules for stale beacons (cached rules)
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        //Delete rules for beacons which are not cached anymore
        if (stale.isEmpty()) {
            // The delete is first in the batch, so the inserts below are applied after it. With no
            // stale beacons every stored rule is removed. Otherwise only rows whose beaconId is a
            // stale id survive: for example, stale beacons A and B pass two id arguments and their
            // rows are kept.
            operations.add(ContentProviderOperation.newDelete(BeaconRuleContract.CONTENT_URI).build());
        } else {
            operations.add(ContentProviderOperation.newDelete(BeaconRuleContract.CONTENT_URI)
                    .withSelection("beaconId NOT IN (" + Tools.makePlaceholders(stale.size()) + ")",
                            getIdsToKeep(stale))
                    .build());
        }

        Set<LimeRule> foundRules = new HashSet<>();
        Set<LimeRule> lostRules = new HashSet<>();

        //Fire notification for matching rules and store rules to DB
        for (BeaconLimeRule rule : rules) {
            // A rule is tied to a beacon by rebuilding an IBeacon from its region's uuid, major
            // and minor and looking that up in the found and lost sets.
            IBeacon beacon = new IBeacon(rule.getRegionObject().getUuid(), rule.getRegionObject().getMajor(), rule.getRegionObject().getMinor());
            if (rule.getNotification() != null) {

                // event type 1: beacon found
                if (rule.getNotification().getEventType() == 1 && found.contains(beacon)) {
                        fireNotification(rule);
                }

                // event type 2: beacon lost
                if (rule.getNotification().getEventType() == 2 && lost.contains(beacon)) {
                        fireNotification(rule);
                }
            }

            //Store rules for found ibeacons
            if (found.contains(beacon)) {
                // Only rules of found beacons are inserted. Rules of lost beacons are just
                // collected for the analytics log, so the delete above leaves them out of the
                // store unless their beacon is stale.
                operations.add(ContentProviderOperation.newInsert(BeaconRuleContract.CONTENT_URI)
                        .withValues(BeaconRuleContract.toContentValues(rule)).build());
                foundRules.add(rule);
            } else if (lost.contains(beacon)) {
                lostRules.add(rule);
            }
        }
        //Log content of found and lost rules
        new LimeAnalyticsUtils(this).logContent(foundRules, lostRules);

        try {
            // The delete and the inserts go in one batch call. A failure is printed, and the run
            // still goes on to reload whatever the provider now holds.
            getContentResolver().applyBatch(LimeProvider.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }

        //Multiple rules for the same uuid/major/minor combination might have been stored during this request
        final Set<BeaconLimeRule> visibleRules = loadFromDb();

        // LimeEngage is called on the Handler's thread, not on this worker thread; visibleRules is
        // final so the Runnable can capture it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LimeEngage.with(getApplicationContext()).onBeaconRulesChanged(visibleRules);
            }
        });
    }

    /**
     * Builds the selection arguments for the delete: one id per stale beacon, in the set's
     * iteration order.
     */
    private String[] getIdsToKeep(Collection<IBeacon> stale) {
        List<String> ids = new ArrayList<>();
        for (IBeacon iBeacon : stale) {
            ids.add(iBeacon.getId());
        }
        return ids.toArray(new String[ids.size()]);
    }

    private void fireNotification(LimeRule rule) {
        LimeEngage.with(this).onNotification(rule);
    }

    /**
     * Reads every stored rule row into a set. A null cursor gives an empty set, and the cursor is
     * closed once read.
     */
    private Set<BeaconLimeRule> loadFromDb() {
        Set<BeaconLimeRule> rules = new HashSet<>();
        Cursor cursor = getContentResolver().query(BeaconRuleContract.CONTENT_URI, null, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            rules.add(BeaconRuleContract.fromCursor(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }
        return rules;
    }
}
