package eu.sollatix.sdk.api;

public class AnalyticsReponse {

    /**
     * True once the server has stored the posted events.
     */
    private boolean ok;

    public boolean isOk() {
        return ok;
    }
}
