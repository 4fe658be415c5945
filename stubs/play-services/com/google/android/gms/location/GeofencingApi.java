/*
 * Stand-in for Google Play services (not the real client): the Android host here has no Play
 * services app. It does the called work on the platform, or answers success.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Registration succeeds; transitions are sent by the host, not computed here.
 */
public class GeofencingApi {

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        return new PendingResult<>(Status.SUCCESS);
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        return new PendingResult<>(Status.SUCCESS);
    }
}
