/*
 * Keeps the device's monitored geofences in step with its position, driven by intents handled one
 * at a time on the IntentService worker thread. A start intent first finds a location from the
 * extra, the last known fix, or a one-shot update that restarts the service. If the device has
 * moved far enough since the last fetch, it asks the server for the nearest geofences, unregisters
 * and deletes the old ones, then registers and stores the new ones; otherwise it re-registers the
 * stored ones. Each chain of Play services callbacks ends in endUpdate, which requests periodic
 * location updates, disconnects the client and clears mUpdating. A stop intent removes those
 * updates and unregisters the stored geofences, and the instance flags let a stop that arrives
 * mid-update be replayed by endUpdate.
 */
package eu.sollatix.sdk.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.location.Location;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import eu.sollatix.sdk.LimeEngage;
import eu.sollatix.sdk.LimePrefs;
import eu.sollatix.sdk.User;
import eu.sollatix.sdk.api.LimeServer;
import eu.sollatix.sdk.api.NearestGeofencesRequest;
import eu.sollatix.sdk.api.NearestGeofencesResponse;
import eu.sollatix.sdk.api.ServerUtils;
import eu.sollatix.sdk.data.GeofenceContract;
import eu.sollatix.sdk.data.LimeProvider;
import eu.sollatix.sdk.tools.Logger;
import eu.sollatix.sdk.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.RetrofitError;

/**
 * Service which, on demand:
 * - finds nearest geofences
 * - replaces the geofences stored in local db and registered for monitoring with them
 * - requests periodic location updates
 */
public class GeofencesService extends IntentService {

    private static final String TAG = GeofencesService.class.getSimpleName();

    /**
     * Intent extra keys; IGNORE_UPDATING is set only by the private startScanning overload.
     */
    private static final String LOCATION = "location";
    private static final String STOP = "stop";
    private static final String DISABLE_AFTER_STOP = "disable_after_stop";
    private static final String IGNORE_UPDATING = "ignoreUpdating";

    /**
     * Number of nearest geofences requested from the server per fetch.
     */
    private static final int NEAREST_GEOFENCE_COUNT = 10;
    /**
     * Floor applied in geofencesUpdateNeeded to the stored movement threshold, in metres as
     * returned by Location.distanceBetween.
     */
    public static final float MINIMAL_DISTANCE_TO_UPDATE_GEOFENCES = 100;
    public static final float MAXIMAL_DISTANCE_TO_UPDATE_GEOFENCES = 1_000;
    /**
     * Fraction of distance between nearest geofence and the furthest one which will trigger update of geofences if changed
     */
    private static final float DISTANCE_TO_UPDATE_GEOFENCES_FRACTION = 0.85f;
    /**
     * Reason for 'updating' boolean flag is necessity to lock this service to run only one intent at a time.
     */
    private boolean mUpdating;
    /**
     * Set from stop intents before the mUpdating check, so a stop that arrives during an update is
     * not lost; cleared only once the stop path's removals report back.
     */
    private boolean mStopRequested;
    private boolean mDisableAfterStop;

    /**
     * Built lazily and set back to null on disconnect, so each connect after a disconnect builds a
     * fresh client.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Cached so that endUpdate and removeLocationUpdates pass the same PendingIntent object for
     * this instance.
     */
    private PendingIntent mLocationUpdatesPendingIntent;


    /**
     * Starts an update that reads the location itself from the fused provider.
     */
    public static void startScanning(Context context) {
        Intent intent = new Intent(context, GeofencesService.class);
        context.startService(intent);
    }

    /**
     * Starts an update for a known location; it is still dropped if an update is already running.
     */
    public static void startScanning(Context context, Location location) {
        Intent intent = new Intent(context, GeofencesService.class);
        intent.putExtra(LOCATION, location);
        context.startService(intent);
    }

    /**
     * Used only by the one-shot location listener. That path returns with mUpdating still true, so
     * the follow-up intent must bypass the running-update check.
     */
    private static void startScanning(Context context, Location location, boolean ignoreUpdating) {
        Intent intent = new Intent(context, GeofencesService.class);
        intent.putExtra(LOCATION, location);
        intent.putExtra(IGNORE_UPDATING, ignoreUpdating);
        context.startService(intent);
    }

    /**
     * The stop itself runs in onHandleIntent; disableAfterStop also turns the service component
     * off.
     */
    public static void stopScanning(Context context, boolean disableAfterStop) {
        Intent intent = new Intent(context, GeofencesService.class);
        intent.putExtra(STOP, true);
        intent.putExtra(DISABLE_AFTER_STOP, disableAfterStop);
        context.startService(intent);
    }

    public GeofencesService() {
        super(TAG);
    }

    /**
     * blockingConnect blocks the calling thread until the connection succeeds or fails, so this is
     * called only from onHandleIntent on the worker thread; it returns false when Play services
     * could not connect.
     */
    private boolean createAndConnectGoogleApiClientIfNecessary() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                    .addApi(LocationServices.API)
                    .build();
        }

        ConnectionResult connectionResult = mGoogleApiClient.blockingConnect();
        return connectionResult.isSuccess();
    }

    /**
     * Nulling the field makes the next createAndConnectGoogleApiClientIfNecessary build a new
     * client.
     */
    private void disconnectGoogleApiClient() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
            mGoogleApiClient = null;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any intent, including a stop, is ignored when geofencing is unavailable.
        if (LimeEngage.with(getApplicationContext()).getGeofencesAvailability() != LimeEngage.GeofencesAvailability.ENABLED) {
            Logger.w(TAG, "Location services not turned on or Play services missing or dated, shutting down");
            return;
        }

        // The flags are only ever set here, never cleared by an intent, and they are read before
        // the duplicate-run check below.
        if (intent.getBooleanExtra(STOP, false)) {
            mStopRequested = true;
        }
        if (intent.getBooleanExtra(DISABLE_AFTER_STOP, false)) {
            mDisableAfterStop = true;
        }

        //We don't allow simultaneous runs of this service
        if (mUpdating && !intent.getBooleanExtra(IGNORE_UPDATING, false)) {
            return;
        }

        // Location updates are removed first; then, in that callback, every stored geofence is
        // unregistered by request id while the database rows are kept. The flags are cleared and
        // the client disconnected only after the last removal reports back.
        if (mStopRequested) {
            if (!createAndConnectGoogleApiClientIfNecessary()) {
                return;
            }
            removeLocationUpdates(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    Cursor oldGeofencesCursor = getContentResolver().query(
                            GeofenceContract.CONTENT_URI,
                            null,
                            null,
                            null,
                            null);

                    // With nothing stored there is nothing to unregister, so the stop finishes at
                    // once.
                    if (oldGeofencesCursor != null && oldGeofencesCursor.getCount() > 0) {
                        removeGeofences(buildRequestIdsList(oldGeofencesCursor), new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                mStopRequested = false;
                                mDisableAfterStop = false;
                                disconnectGoogleApiClient();
                            }
                        });
                    } else {
                        mStopRequested = false;
                        mDisableAfterStop = false;
                        disconnectGoogleApiClient();
                    }

                    if (oldGeofencesCursor != null) {
                        oldGeofencesCursor.close();
                    }
                }
            });
            // Checked right after the removal is requested, without waiting for its callback.
            if (mDisableAfterStop) {
                Tools.setComponentEnabled(getApplicationContext(), GeofencesService.class, false);
            }
            return;
        }

        // From here until endUpdate's result callback, or a failed connection or fetch, ordinary
        // start intents are dropped.
        mUpdating = true;

        final Location location;
        // A location in the extra skips the fused provider entirely; otherwise the last known fix
        // is used.
        if (intent.hasExtra(LOCATION)) {
            location = intent.getParcelableExtra(LOCATION);
        } else {
            if (!createAndConnectGoogleApiClientIfNecessary()) {
                mUpdating = false;
                return;
            }
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (lastLocation != null) {
                location = lastLocation;
            } else {
                // With no cached fix, this requests high-accuracy updates at a 5 ms interval and
                // stops after the first fix, which restarts the service with that location and
                // IGNORE_UPDATING. This intent returns with mUpdating still true and the client
                // connected.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                        new LocationRequest()
                                .setInterval(5)
                                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY),
                        new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                                GeofencesService.startScanning(getApplicationContext(), location, true);
                            }
                        });
                return;
            }
        }

        if (location == null) {
            return;
        }

        // Connecting here covers the path where the location came from the extra and no client
        // exists yet.
        if (!createAndConnectGoogleApiClientIfNecessary()) {
            mUpdating = false;
            return;
        }

        // Runs when no fetch location has been saved or the device has moved at least the stored
        // threshold; see geofencesUpdateNeeded.
        if (geofencesUpdateNeeded(getApplicationContext(), location)) {
            final List<NearestGeofencesResponse.Geofence> newGeofences = fetchGeofences(location);
            // Null means the request failed, unlike an empty list, which still replaces the stored
            // geofences with none.
            if (newGeofences == null) {
                disconnectGoogleApiClient();
                mUpdating = false;
                return;
            }
            // The new centre is saved before the replacement completes, so the next intent
            // measures movement from here.
            LimePrefs.with(getApplicationContext()).setLastGeofencesUpdateLocation(location);

            Cursor oldGeofencesCursor = getContentResolver().query(
                    GeofenceContract.CONTENT_URI,
                    null,
                    null,
                    null,
                    null);

            // Old geofences are unregistered, then their rows deleted, then the new ones
            // registered and stored, each step in the previous step's callback whatever its
            // status.
            if (oldGeofencesCursor != null && oldGeofencesCursor.getCount() > 0) {
                List<String> oldGeofencesIds = buildRequestIdsList(oldGeofencesCursor);

                removeGeofences(oldGeofencesIds, new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        getContentResolver().delete(GeofenceContract.CONTENT_URI, null, null);
                        addGeofencesAndStoreThem(newGeofences, location, new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                endUpdate();
                            }
                        });
                    }
                });
            } else {
                addGeofencesAndStoreThem(newGeofences, location, new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        endUpdate();
                    }
                });
            }

            // The request ids were already read out of the cursor, so closing it here does not
            // affect the pending callbacks.
            if (oldGeofencesCursor != null) {
                oldGeofencesCursor.close();
            }
        } else {
            // With too little movement, the stored geofences are registered again from the
            // database without a server call, and endUpdate re-requests location updates.
            Cursor oldGeofencesCursor = getContentResolver().query(
                    GeofenceContract.CONTENT_URI,
                    null,
                    null,
                    null,
                    null);

            if (oldGeofencesCursor != null && oldGeofencesCursor.getCount() > 0) {

                addGeofences(buildGeofenceList(oldGeofencesCursor), new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        endUpdate();
                    }
                });
            } else {
                endUpdate();
            }

            if (oldGeofencesCursor != null) {
                oldGeofencesCursor.close();
            }
        }
    }


    /**
     * Collects the server id column of every row as a string, matching the request ids that
     * buildGeofence sets; an empty cursor gives an empty list. The cursor is left moved past its
     * last row.
     */
    private List<String> buildRequestIdsList(Cursor cursor) {
        List<String> serverIds = new ArrayList<>();
        if (cursor.moveToFirst()) {
            int serverIdColumnIndex = cursor.getColumnIndex(GeofenceContract.GEOFENCE_SERVER_ID);
            do {
                serverIds.add(cursor.getString(serverIdColumnIndex));
            } while (cursor.moveToNext());
        }

        return serverIds;
    }

    /**
     * The callback runs once Play services reports the removal result.
     */
    private void removeGeofences(List<String> requestIds, ResultCallback<Status> resultCallback) {
        LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, requestIds)
                .setResultCallback(resultCallback);
    }

    /**
     * Maps server geofences to monitoring requests one to one, in list order.
     */
    private List<Geofence> buildGeofenceList(List<NearestGeofencesResponse.Geofence> geofences) {
        List<Geofence> result = new ArrayList<>();
        for (NearestGeofencesResponse.Geofence geofence : geofences) {
            result.add(buildGeofence(geofence.getServerId(), geofence.getLatitude(), geofence.getLongitude(),
                    geofence.getRadius()));
        }
        return result;
    }

    /**
     * Reads the columns written by GeofenceContract. The server id is read as an int.
     */
    private List<Geofence> buildGeofenceList(Cursor cursor) {
        List<Geofence> result = new ArrayList<>();

        // moveToFirst returns false on an empty cursor, which yields an empty list.
        if (cursor.moveToFirst()) {
            int serverIdColumnIndex = cursor.getColumnIndex(GeofenceContract.GEOFENCE_SERVER_ID);
            int latitudeColumnIndex = cursor.getColumnIndex(GeofenceContract.LATITUDE);
            int longitudeColumnIndex = cursor.getColumnIndex(GeofenceContract.LONGITUDE);
            int radiusColumnIndex = cursor.getColumnIndex(GeofenceContract.RADIUS);

            do {
                result.add(buildGeofence(cursor.getInt(serverIdColumnIndex), cursor.getDouble(latitudeColumnIndex),
                        cursor.getDouble(longitudeColumnIndex), cursor.getFloat(radiusColumnIndex)));
            } while (cursor.moveToNext());
        }

        return result;
    }

    /**
     * Builds a circular geofence that never expires and reports both enter and exit. The request
     * id is the server id in decimal, e.g. 42 becomes "42", which is the form removal later passes
     * back.
     */
    private Geofence buildGeofence(long serverId, double latitude, double longitude, float radius) {
        return new Geofence.Builder()
                .setRequestId(serverId + "")
                .setCircularRegion(
                        latitude,
                        longitude,
                        radius
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(
                        Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    /**
     * Registers the geofences first. Then, in the result callback and whatever the status, it
     * stores them, sets the movement threshold for the next update from the furthest geofence, and
     * calls the caller's callback last.
     */
    private void addGeofencesAndStoreThem(final List<NearestGeofencesResponse.Geofence> geofences,
                                          final Location location, final ResultCallback<Status> resultCallback) {
        addGeofences(buildGeofenceList(geofences), new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                for (NearestGeofencesResponse.Geofence geofence : geofences) {
                    operations.add(ContentProviderOperation.newInsert(GeofenceContract.CONTENT_URI)
                            .withValues(GeofenceContract.toContentValues(geofence))
                            .build());
                }
                // A failed insert batch is only printed, and the threshold below is still updated.
                try {
                    getContentResolver().applyBatch(LimeProvider.AUTHORITY, operations);
                } catch (RemoteException | OperationApplicationException e) {
                    e.printStackTrace();
                }

                NearestGeofencesResponse.Geofence furthestGeofence = null;
                float distanceToFurthestGeofence = 0;
                float[] distanceToGeofence = new float[1];
                for (NearestGeofencesResponse.Geofence geofence : geofences) {
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                            geofence.getLatitude(), geofence.getLongitude(), distanceToGeofence);
                    if (distanceToGeofence[0] > distanceToFurthestGeofence) {
                        distanceToFurthestGeofence = distanceToGeofence[0];
                        furthestGeofence = geofence;
                    }
                }

                final LimePrefs limePrefs = LimePrefs.with(getApplicationContext());

                // The threshold is 0.85 of the distance from location to the furthest geofence; a
                // furthest geofence 2,000 m away gives 1,700 m. An empty list, or geofences all at
                // zero distance, stores 0, which geofencesUpdateNeeded raises to 100 m.
                if (furthestGeofence != null) {
                    limePrefs.setLocationChangeToGeofencesUpdate(
                            distanceToFurthestGeofence * DISTANCE_TO_UPDATE_GEOFENCES_FRACTION);
                } else {
                    limePrefs.setLocationChangeToGeofencesUpdate(0);
                }

                if (resultCallback != null) {
                    resultCallback.onResult(status);
                }
            }
        });
    }

    /**
     * With nothing to register, the callback is invoked at once on the calling thread with a null
     * status, so chains still reach endUpdate. INITIAL_TRIGGER_ENTER makes Play services report an
     * enter for geofences the device is already inside when they are added.
     */
    private void addGeofences(List<Geofence> geofences, ResultCallback<Status> resultCallback) {
        if (geofences == null || geofences.size() == 0) {
            if (resultCallback != null) {
                resultCallback.onResult(null);
            }
            return;
        }

        GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                .addGeofences(geofences)
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .build();
        LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, geofencingRequest,
                createGeofenceTransitionPendingIntent()
        ).setResultCallback(resultCallback);
    }

    /**
     * Uses the cached PendingIntent that endUpdate registered, so those same updates are removed.
     */
    private void removeLocationUpdates(ResultCallback<Status> resultCallback) {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,
                createLocationUpdatePendingIntent()
        ).setResultCallback(resultCallback);
    }

    /**
     * Requests periodic location updates at the interval and priority from LimePrefs, delivered to
     * LocationUpdateService. In the result callback it disconnects, clears mUpdating and records
     * the scan time. If a stop arrived while updating, it sends the stop intent again, which now
     * passes the mUpdating check.
     */
    private void endUpdate() {
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                new LocationRequest()
                        .setInterval(LimePrefs.with(getApplicationContext()).getLocationUpdateInterval())
                        .setPriority(LimePrefs.with(getApplicationContext()).getLocationUpdateAccuracy())
                        .setFastestInterval(LimeEngage.MINIMAL_LOCATION_UPDATE_INTERVAL),
                createLocationUpdatePendingIntent()
        ).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                disconnectGoogleApiClient();
                mUpdating = false;
                LimePrefs.with(getApplicationContext()).setGeofencesLastScan(System.currentTimeMillis());
                if (mStopRequested) {
                    stopScanning(getApplicationContext(), mDisableAfterStop);
                }
            }
        });
    }

    /**
     * Built once per instance; later calls return the same object, using request code 0 and
     * FLAG_UPDATE_CURRENT.
     */
    private PendingIntent createLocationUpdatePendingIntent() {
        if (mLocationUpdatesPendingIntent == null) {
            Intent locationUpdateIntent = new Intent(this, LocationUpdateService.class);
            mLocationUpdatesPendingIntent = PendingIntent.getService(this, 0, locationUpdateIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return mLocationUpdatesPendingIntent;
    }

    /**
     * Returns an empty list when the server sends no geofences, and null only on a Retrofit
     * failure, which the caller treats as abort.
     */
    private List<NearestGeofencesResponse.Geofence> fetchGeofences(Location location) {
        try {
            LimeServer server = ServerUtils.server(getApplicationContext());
            NearestGeofencesResponse response = server.nearestGeofences(Locale.getDefault().getLanguage(),
                    new NearestGeofencesRequest(
                            LimePrefs.with(this).getApiKey(),
                            User.getCurrentUser(getApplicationContext()),
                            NEAREST_GEOFENCE_COUNT,
                            location.getLatitude(),
                            location.getLongitude()));
            ArrayList<NearestGeofencesResponse.Geofence> result = new ArrayList<>();
            if (response.getGeofences() != null) {
                result.addAll(response.getGeofences());
            }
            return result;
        } catch (RetrofitError error) {
            Logger.w(TAG, "Fetching nearest geofences failed " + error.getMessage());
            return null;
        }
    }

    /**
     * Geofence transitions are delivered to GeofencesTransitionHandlerService; this is built fresh
     * on each call with request code 0 and FLAG_UPDATE_CURRENT.
     */
    private PendingIntent createGeofenceTransitionPendingIntent() {
        Intent geofenceTransitionIntent = new Intent(this, GeofencesTransitionHandlerService.class);
        return PendingIntent.getService(this, 0, geofenceTransitionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns true when no fetch location has been saved yet. Otherwise it compares the distance
     * from the saved location with the stored threshold, never less than 100 m. With a threshold
     * of 1,700 m, moving 1,500 m returns false and 1,800 m returns true; with a stored 0 the
     * device must move 100 m.
     */
    public static boolean geofencesUpdateNeeded(Context context, Location newLocation) {
        if (!LimePrefs.with(context).hasLastGeofencesUpdateLocation()) {
            return true;
        }
        float[] results = new float[1];
        Location.distanceBetween(
                LimePrefs.with(context).getLastGeofencesUpdateLatitude(),
                LimePrefs.with(context).getLastGeofencesUpdateLongitude(),
                newLocation.getLatitude(), newLocation.getLongitude(), results);

        float minimalLocationChangeToUpdateGeofences = LimePrefs.with(context).getLocationChangeToGeofencesUpdate();
        if (minimalLocationChangeToUpdateGeofences < MINIMAL_DISTANCE_TO_UPDATE_GEOFENCES) {
            minimalLocationChangeToUpdateGeofences = MINIMAL_DISTANCE_TO_UPDATE_GEOFENCES;
        }

        return results[0] >= minimalLocationChangeToUpdateGeofences;
    }
}
