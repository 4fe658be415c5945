/*
 * Carries the geofence rule list from a server response; getRules returns the deserialized
 * content_rules list as it is.
 */
package eu.sollatix.sdk.api;

import eu.sollatix.sdk.data.GeofenceLimeRule;

import java.util.List;

public class GeofenceRuleListResponse {

    private List<GeofenceLimeRule> content_rules;

    public List<GeofenceLimeRule> getRules() {
        return content_rules;
    }
}
