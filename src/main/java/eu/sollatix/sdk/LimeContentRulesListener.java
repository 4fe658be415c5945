package eu.sollatix.sdk;

import eu.sollatix.sdk.data.LimeRule;

import java.util.Collection;

/**
 * Listener triggered whenever the current content rules change
 */
public interface LimeContentRulesListener {

    /**
     * @param rules all rules of the beacons and geofences visible now
     */
    void onContentRulesChanged(Collection<LimeRule> rules);

}
