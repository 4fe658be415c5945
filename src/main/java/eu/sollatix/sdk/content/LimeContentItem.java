/*
 * Plain holder for one item of a lime-json payload, filled from JSON by field name. Which fields
 * are set depends on the item's type, and any key absent from the item leaves its field null, so
 * callers check before use.
 */
package eu.sollatix.sdk.content;

/**
 * One item of a lime-json payload. Field names are the payload's JSON keys.
 */
public class LimeContentItem {

    private String type;
    private String text;
    private String url;
    private String[] images;
    private String image_url;
    private String title;
    private String description;

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String[] getImages() {
        return images;
    }

    public String getImageUrl() {
        return image_url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
