package eu.sollatix.sdk.api;

import eu.sollatix.sdk.analytics.LimeAnalyticsEvent;

import java.util.List;

/**
 * Body of the analytics POST. Field names become the JSON keys.
 */
public class AnalyticsRequest {

    private String app_key;
    private String user_token;
    private List<LimeAnalyticsEvent> events;

    public AnalyticsRequest(String appKey, String userToken, List<LimeAnalyticsEvent> events) {
        this.app_key = appKey;
        this.user_token = userToken;
        this.events = events;
    }
}
