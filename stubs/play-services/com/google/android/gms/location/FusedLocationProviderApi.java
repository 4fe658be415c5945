/*
 * Stand-in for Google Play services (not the real client): the Android host here has no Play
 * services app. It does the called work on the platform, or answers success.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the fused location on to the platform's LocationManager.
 */
public class FusedLocationProviderApi {

    /**
     * The extra of a location update delivered to a PendingIntent.
     */
    public static final String KEY_LOCATION_CHANGED = LocationManager.KEY_LOCATION_CHANGED;

    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The provider that serves a request's priority.
     */
    private static String provider(LocationRequest request) {
        // One platform provider per priority, not fused sources: high accuracy is GPS, no power is
        // passive, any other value is network.
        switch (request.getPriority()) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return LocationManager.GPS_PROVIDER;
            case LocationRequest.PRIORITY_NO_POWER:
                return LocationManager.PASSIVE_PROVIDER;
            default:
                return LocationManager.NETWORK_PROVIDER;
        }
    }

    /**
     * @return the newest last known location of the providers, or null
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = locationManager(client);
        Location newest = null;
        // Play services keeps one fused last fix; this takes the latest by time across every
        // platform provider, enabled or not.
        for (String provider : lm.getAllProviders()) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        synchronized (mListeners) {
            mListeners.put(listener, platformListener);
        }
        // Callbacks always come on the main looper, unlike Play services, which uses the calling
        // thread's looper.
        locationManager(client).requestLocationUpdates(provider(request), request.getInterval(), 0,
                platformListener, Looper.getMainLooper());
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        PendingIntent pendingIntent) {
        locationManager(client).requestLocationUpdates(provider(request), request.getInterval(), 0, pendingIntent);
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener;
        synchronized (mListeners) {
            platformListener = mListeners.remove(listener);
        }
        if (platformListener != null) {
            locationManager(client).removeUpdates(platformListener);
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent pendingIntent) {
        locationManager(client).removeUpdates(pendingIntent);
        return new PendingResult<>(Status.SUCCESS);
    }
}
