/*
 * Declares the Retrofit service for the SDK's backend: one GET that fetches configuration by app
 * key, and four POSTs that each send a JSON body with an Accept-Language header. None of the
 * methods takes a callback, so in Retrofit each call blocks the calling thread until the response
 * is converted.
 */
package eu.sollatix.sdk.api;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;

public interface LimeServer {

    @GET("/configuration")
    ConfigResponse config(@Query("app_key") String appKey);

    @POST("/beacon/rule/list")
    BeaconRuleListResponse beaconRules(@Header("Accept-Language") String acceptLanguage, @Body BeaconRuleListRequest request);

    @POST("/geofence/nearby/list")
    NearestGeofencesResponse nearestGeofences(@Header("Accept-Language") String acceptLanguage, @Body NearestGeofencesRequest request);

    @POST("/geofence/rule/list")
    GeofenceRuleListResponse geofenceRules(@Header("Accept-Language") String acceptLanguage, @Body GeofenceRuleListRequest request);

    @POST("/analytics/events/create")
    AnalyticsReponse postAnalytics(@Header("Accept-Language") String acceptLanguage, @Body AnalyticsRequest request);
}
