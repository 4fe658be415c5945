/*
 * Request body for the nearby-geofence lookup, holding the app key, the user, a count and a
 * latitude and longitude pair, all set once in the constructor.
 */
package eu.sollatix.sdk.api;

import eu.sollatix.sdk.User;

public class NearestGeofencesRequest {

    private String app_key;
    private User user;
    private int count;
    private double latitude;
    private double longitude;

    public NearestGeofencesRequest(String appKey, User user, int count, double latitude, double longitude) {
        this.app_key = appKey;
        this.user = user;
        this.count = count;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
