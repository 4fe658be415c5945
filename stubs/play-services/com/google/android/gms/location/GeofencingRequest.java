/*
 * Stand-in for Google Play services (not the real client): the Android host here has no Play
 * services app. It does the called work on the platform, or answers success.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {

    public static final int INITIAL_TRIGGER_ENTER = 1;

    private final List<Geofence> mGeofences;

    private GeofencingRequest(List<Geofence> geofences) {
        mGeofences = geofences;
    }

    public List<Geofence> getGeofences() {
        return mGeofences;
    }

    public static final class Builder {
        private final List<Geofence> mGeofences = new ArrayList<>();

        public Builder addGeofences(List<Geofence> geofences) {
            mGeofences.addAll(geofences);
            return this;
        }

        public Builder setInitialTrigger(int initialTrigger) {
            return this;
        }

        public GeofencingRequest build() {
            return new GeofencingRequest(mGeofences);
        }
    }
}
