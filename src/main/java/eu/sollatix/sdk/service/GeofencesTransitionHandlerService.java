/*
 * Receives geofence transition events and keeps only enter and exit transitions. It then looks up
 * the locally stored geofences whose geofenceServerId matches each triggering geofence's request
 * id, and passes them to LimeEngage together with the direction and the triggering location. The
 * lookup runs on the IntentService worker thread, and the result is delivered through a Handler
 * created in onCreate.
 */
package eu.sollatix.sdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import eu.sollatix.sdk.LimeEngage;
import eu.sollatix.sdk.data.GeofenceContract;
import eu.sollatix.sdk.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class GeofencesTransitionHandlerService extends IntentService {
    private static final String TAG = GeofencesTransitionHandlerService.class.getSimpleName();
    private Handler mHandler;

    public GeofencesTransitionHandlerService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A Handler built without a Looper binds to the thread that calls onCreate, which for a
        // service is the main thread, so posted work runs there and not on the worker thread that
        // runs onHandleIntent.
        mHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // An event with an error is dropped with no lookup and no callback.
        if (geofencingEvent.hasError()) {
            return;
        }

        int transition = geofencingEvent.getGeofenceTransition();

        // Dwell and any other transition types end here, so later code can treat the transition as
        // either enter or exit.
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
            return;
        }

        List<Geofence> triggeredGeofences = geofencingEvent.getTriggeringGeofences();

        // Now we will get Geofence objects in Geofences extension from triggered Geofences
        final List<eu.sollatix.sdk.geofence.Geofence> geofences = new ArrayList<>();

        // The IN clause gets one placeholder per triggered geofence, and getSelectionArgs fills
        // them in the same order, so both counts always match; two triggers give two placeholders
        // and two request ids.
        Cursor c = getContentResolver().query(GeofenceContract.CONTENT_URI,
                null,
                "geofenceServerId IN (" + Tools.makePlaceholders(triggeredGeofences.size()) + ")",
                getSelectionArgs(triggeredGeofences),
                null);

        while (c != null && c.moveToNext()) {
            geofences.add(GeofenceContract.fromCursor(c));
        }

        if (c != null) {
            c.close();
        }

        // When no triggered request id is found in the local store, nothing is reported.
        if (geofences.size() > 0) {
            // Call handler, because this service will exit before invoking the handler
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only enter and exit reach this point, so the comparison gives true for enter
                    // and false for exit.
                    LimeEngage.with(getApplicationContext()).onGeofencesTransition(geofences,
                            geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER,
                            geofencingEvent.getTriggeringLocation());
                }
            });
        }
    }

    /**
     * Copies each triggering geofence's request id into an array in list order, to bind to the
     * query placeholders.
     */
    private String[] getSelectionArgs(List<Geofence> triggeredGeofences) {
        String[] selectionArgs = new String[triggeredGeofences.size()];

        for (int i = 0; i < triggeredGeofences.size(); i++) {
            selectionArgs[i] = triggeredGeofences.get(i).getRequestId();
        }

        return selectionArgs;
    }
}
