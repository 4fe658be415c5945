package eu.sollatix.sdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderApi;

/**
 * Receives the periodic location updates that GeofencesService requests and lets it check
 * whether the nearest geofences need a refetch.
 */
public class LocationUpdateService extends IntentService {

    private static final String TAG = LocationUpdateService.class.getSimpleName();

    public LocationUpdateService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Location location = intent.getParcelableExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED);
        if (location != null) {
            GeofencesService.startScanning(getApplicationContext(), location);
        }
    }
}
