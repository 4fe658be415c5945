package eu.sollatix.sdk.api;

import java.util.List;

public class ConfigResponse {

    /**
     * Beacon region UUIDs of the app. It stays null when the response omits it.
     */
    private List<String> uuids;

    public List<String> getUuids() {
        return uuids;
    }
}
