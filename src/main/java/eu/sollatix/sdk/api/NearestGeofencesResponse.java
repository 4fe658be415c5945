/*
 * Response body holding the geofences that a server lookup returns. Gson fills each nested
 * Geofence by field name, so server_id, latitude, longitude and radius must keep the JSON key
 * spelling, and a key missing from an entry leaves its field at 0.
 */
package eu.sollatix.sdk.api;

import java.util.List;

public class NearestGeofencesResponse {

    /**
     * Named after the response JSON key. It stays null when the response omits it.
     */
    private List<Geofence> geofences;

    public static class Geofence {
        private long server_id;
        private double latitude;
        private double longitude;
        private float radius;

        public long getServerId() {
            return server_id;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public float getRadius() {
            return radius;
        }
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }
}
