/*
 * Turns a batch of geofence transitions into stored rule updates. handleGeofencesChanged packs the
 * found, lost and stale geofences and the triggering location into an Intent. onHandleIntent, on
 * the worker thread, asks the server for the rules of every found or lost geofence and falls back
 * to the stored rules if that call fails. It then rewrites the rule table in one batch, fires
 * notifications whose event type matches the transition and logs found and lost rules to
 * analytics. Last, it hands the stored rules to LimeEngage on the main thread through the Handler
 * made in onCreate.
 */
package eu.sollatix.sdk.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.os.RemoteException;

import eu.sollatix.sdk.LimeEngage;
import eu.sollatix.sdk.LimePrefs;
import eu.sollatix.sdk.User;
import eu.sollatix.sdk.analytics.LimeAnalyticsUtils;
import eu.sollatix.sdk.api.GeofenceRuleListRequest;
import eu.sollatix.sdk.api.GeofenceRuleListResponse;
import eu.sollatix.sdk.api.LimeServer;
import eu.sollatix.sdk.api.ServerUtils;
import eu.sollatix.sdk.data.GeofenceLimeRule;
import eu.sollatix.sdk.data.GeofenceRuleContract;
import eu.sollatix.sdk.data.LimeProvider;
import eu.sollatix.sdk.data.LimeRule;
import eu.sollatix.sdk.geofence.Geofence;
import eu.sollatix.sdk.tools.Logger;
import eu.sollatix.sdk.tools.Tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import retrofit.RetrofitError;

public class GeofenceRulesFetchService extends IntentService {

    private static final String TAG = GeofenceRulesFetchService.class.getSimpleName();

    /**
     * Extra keys shared by handleGeofencesChanged and onHandleIntent, so both sides must use the
     * same constant for each collection.
     */
    private static final String FOUND = "found";
    private static final String STALE = "stale";
    private static final String LOST = "lost";
    private static final String LOCATION = "location";

    /**
     * Created in onCreate, which runs on the main thread, so runnables posted from onHandleIntent
     * run there rather than on the worker thread.
     */
    private Handler mHandler;

    public GeofenceRulesFetchService() {
        super(TAG);
    }

    /**
     * Each collection is copied into an ArrayList because the Parcelable list extra needs one; the
     * caller's collections are not stored in the Intent.
     */
    public static void handleGeofencesChanged(Collection<Geofence> newGeofences,
                                              Collection<Geofence> lostGeofences,
                                              Collection<Geofence> staleGeofences,
                                              Location triggeringLocation,
                                              Context context) {
        Intent i = new Intent(context, GeofenceRulesFetchService.class);

        i.putParcelableArrayListExtra(FOUND, new ArrayList<>(newGeofences));
        i.putParcelableArrayListExtra(LOST, new ArrayList<>(lostGeofences));
        i.putParcelableArrayListExtra(STALE, new ArrayList<>(staleGeofences));
        i.putExtra(LOCATION, triggeringLocation);

        context.startService(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Sets make the membership checks below cheap, and duplicate geofences within one extra
        // collapse here.
        Set<Geofence> found = new HashSet<>(intent.<Geofence>getParcelableArrayListExtra(FOUND));
        Set<Geofence> lost = new HashSet<>(intent.<Geofence>getParcelableArrayListExtra(LOST));
        Set<Geofence> stale = new HashSet<>(intent.<Geofence>getParcelableArrayListExtra(STALE));
        // Only found and lost geofences are sent to the server; a geofence in both sets appears
        // twice in this list.
        List<Geofence> changed = new ArrayList<>();
        changed.addAll(found);
        changed.addAll(lost);

        Set<GeofenceLimeRule> rules = new HashSet<>();

        Location location = intent.getParcelableExtra(LOCATION);
        try {
            List<Long> geofencesIds = new ArrayList<>();
            for (Geofence geofence : changed) {
                geofencesIds.add(geofence.getServerId());
            }
            LimeServer server = ServerUtils.server(getApplicationContext());
            // The request carries the device language, API key, current user, location and changed
            // geofence ids.
            GeofenceRuleListResponse response = server.geofenceRules(Locale.getDefault().getLanguage(),
                    new GeofenceRuleListRequest(
                            LimePrefs.with(this).getApiKey(),
                            User.getCurrentUser(getApplicationContext()),
                            location.getLatitude(),
                            location.getLongitude(),
                            geofencesIds));
            // A null rule list leaves the set empty rather than failing.
            if (response.getRules() != null) {
                rules.addAll(response.getRules());
            }
        } catch (RetrofitError error) {
            // On a network failure the stored rules stand in, so notifications can still fire for
            // this transition.
            Logger.w(TAG, "Fetching rules failed, using cache from DB" + error.getMessage());
            rules = loadFromDb();
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The delete is added first, so the inserts below run after it in the same batch. With no
        // stale geofences every stored rule is dropped; otherwise rows of stale geofences survive,
        // e.g. stale ids 4 and 9 pass makePlaceholders(2) with args "4","9".
        if (stale.isEmpty() ) {
            operations.add(ContentProviderOperation.newDelete(GeofenceRuleContract.CONTENT_URI).build());
        } else {
            operations.add(ContentProviderOperation.newDelete(GeofenceRuleContract.CONTENT_URI)
                    .withSelection("geofenceServerId NOT IN (" + Tools.makePlaceholders(stale.size())+")", getIdsToKeep(stale))
                    .build());
        }

        Set<LimeRule> foundRules = new HashSet<>();
        Set<LimeRule> lostRules = new HashSet<>();
        for (GeofenceLimeRule rule : rules) {
            // A Geofence is built from the rule's region server id only so it can be looked up in
            // the found and lost sets.
            Geofence geofence = new Geofence(rule.getRegionObject().getServerId());
            // Event type 1 fires only when the geofence was found and type 2 only when it was
            // lost; rules without a notification are still stored or logged below.
            if (rule.getNotification() != null) {
                if (rule.getNotification().getEventType() == 1 && found.contains(geofence)) {
                    fireNotification(rule);
                }
                if (rule.getNotification().getEventType() == 2 && lost.contains(geofence)) {
                    fireNotification(rule);
                }
            }

            // Only rules of found geofences go back into the table. Rules of lost geofences, or of
            // neither set as with the stored fallback, are removed by the delete unless their
            // geofence is stale.
            if (found.contains(geofence)) {
                operations.add(ContentProviderOperation.newInsert(GeofenceRuleContract.CONTENT_URI)
                        .withValues(GeofenceRuleContract.toContentValues(rule))
                        .build());
                foundRules.add(rule);
            } else if (lost.contains(geofence)) {
                lostRules.add(rule);
            }
        }
        new LimeAnalyticsUtils(this).logContent(foundRules, lostRules);
        // A failed batch is only printed; the reload below then shows whatever the table holds.
        try {
            getContentResolver().applyBatch(LimeProvider.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }

        // Read from the table rather than from rules, so LimeEngage also sees rules kept for stale
        // geofences.
        final Set<GeofenceLimeRule> visibleRules = loadFromDb();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LimeEngage.with(getApplicationContext()).onGeofenceRulesChanged(visibleRules);
            }
        });
    }

    /**
     * Returns every stored rule row; a null cursor yields an empty set.
     */
    private Set<GeofenceLimeRule> loadFromDb() {
        Set<GeofenceLimeRule> rules = new HashSet<>();
        Cursor cursor = getContentResolver().query(GeofenceRuleContract.CONTENT_URI, null, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            rules.add(GeofenceRuleContract.fromCursor(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }
        return rules;
    }

    private void fireNotification(LimeRule rule) {
        LimeEngage.with(this).onNotification(rule);
    }

    /**
     * Converts stale server ids to strings, one per selection placeholder, in the set's iteration
     * order.
     */
    private String[] getIdsToKeep(Collection<Geofence> stale) {
        List<String> ids = new ArrayList<>();
        for (Geofence geofence : stale) {
            ids.add(geofence.getServerId() + "");
        }
        return ids.toArray(new String[ids.size()]);
    }
}
