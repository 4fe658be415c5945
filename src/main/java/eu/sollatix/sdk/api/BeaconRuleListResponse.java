/*
 * Carries the beacon rule list from a server response; getRules returns the deserialized
 * content_rules list as it is.
 */
package eu.sollatix.sdk.api;

import eu.sollatix.sdk.data.BeaconLimeRule;

import java.util.List;

public class BeaconRuleListResponse {

    private List<BeaconLimeRule> content_rules;

    public List<BeaconLimeRule> getRules() {
        return content_rules;
    }
}
