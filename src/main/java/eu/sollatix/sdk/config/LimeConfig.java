package eu.sollatix.sdk.config;

/**
 * The Lime sdk configuration class
 */
public class LimeConfig {

    /**
     * Base endpoint for every LimeServer call. It is read each time ServerUtils.server() builds an
     * adapter.
     */
    public static String URL = "https://sdk-api.example/www/1/public";
}
