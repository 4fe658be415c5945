/*
 * Request body that asks for the rules of the given geofence ids at a given position. The id list
 * is kept by reference and not copied, so later changes to the caller's list show up in the
 * request.
 */
package eu.sollatix.sdk.api;

import eu.sollatix.sdk.User;

import java.util.List;

public class GeofenceRuleListRequest {

    private String app_key;
    private User user;
    private List<Long> geofences;
    private double latitude;
    private double longitude;

    public GeofenceRuleListRequest(String appKey, User user, double latitude, double longitude, List<Long> geofences) {
        this.app_key = appKey;
        this.user = user;
        this.latitude = latitude;
        this.longitude = longitude;
        this.geofences = geofences;
    }
}
