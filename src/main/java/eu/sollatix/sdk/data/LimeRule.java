/*
 * Base of the server's content rules: a title, perex, image and share URLs, an optional
 * notification, an optional content, and an abstract region object that each subclass supplies as
 * a beacon or a geofence. Gson fills the fields from JSON by name. Parceling writes the common
 * fields and a 1 or 0 flag before each nested object, and leaves the region object to the
 * subclass. Each subclass's parcel constructor must call this one first, so that both sides read
 * the parcel in the same order.
 */
package eu.sollatix.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Content rule of the server, bound to a beacon or a geofence (its region object). Field names
 * are the JSON keys of the server's content_rules.
 */
public abstract class LimeRule implements Parcelable {

    private long id;
    private String title;
    private String perex;
    private String image_url;
    private String share_url;
    /**
     * Null when the rule has no notification; a presence flag carries that null through a parcel.
     */
    private Notification notification;
    private Content content;

    /**
     * The beacon or geofence a rule belongs to.
     */
    public interface RegionObject {
        long getServerId();

        /**
         * @return the analytics parameter name of this kind of region
         */
        String getIdentifierType();
    }

    public static class Notification {
        private String text;
        private int event_type;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        /**
         * @return 1 when the rule fires on found (enter), 2 on lost (exit)
         */
        public int getEventType() {
            return event_type;
        }

        public void setEventType(int eventType) {
            this.event_type = eventType;
        }
    }

    public static class Content {
        private long id;
        private String type;
        private String name;
        private String payload;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPayload() {
            return payload;
        }

        public void setPayload(String payload) {
            this.payload = payload;
        }
    }

    protected LimeRule() {
    }

    public abstract RegionObject getRegionObject();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPerex() {
        return perex;
    }

    public void setPerex(String perex) {
        this.perex = perex;
    }

    public String getImageUrl() {
        return image_url;
    }

    public void setImageUrl(String imageUrl) {
        this.image_url = imageUrl;
    }

    public String getShareUrl() {
        return share_url;
    }

    public void setShareUrl(String shareUrl) {
        this.share_url = shareUrl;
    }

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // Uses the runtime subclass name. For example, a beacon rule with id 12 and title "Sale"
        // prints "BeaconLimeRule 12 Sale".
        return getClass().getSimpleName() + " " + id + " " + title;
    }

    /**
     * Reads in exactly the order writeToParcel writes: the id, four strings, the notification
     * block, then the content block. The subclass then reads its own fields from the same parcel.
     */
    protected LimeRule(Parcel in) {
        id = in.readLong();
        title = in.readString();
        perex = in.readString();
        image_url = in.readString();
        share_url = in.readString();
        // A flag of 1 means the notification's text and event type follow; any other value leaves
        // the notification null.
        if (in.readInt() == 1) {
            notification = new Notification();
            notification.text = in.readString();
            notification.event_type = in.readInt();
        }
        // The content block is read only after the notification block, which matches the write
        // order. A flag of 1 means the content's id, type, name and payload follow.
        if (in.readInt() == 1) {
            content = new Content();
            content.id = in.readLong();
            content.type = in.readString();
            content.name = in.readString();
            content.payload = in.readString();
        }
    }

    /**
     * Subclasses write their region object after these fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(perex);
        dest.writeString(image_url);
        dest.writeString(share_url);
        // The flag lets a null notification round-trip; without it, the reader could not tell
        // whether a text and an event type follow.
        dest.writeInt(notification != null ? 1 : 0);
        if (notification != null) {
            dest.writeString(notification.text);
            dest.writeInt(notification.event_type);
        }
        // The content gets the same flag. For example, a rule with a notification but no content
        // writes 1, the text, the event type, and then 0 with nothing after it.
        dest.writeInt(content != null ? 1 : 0);
        if (content != null) {
            dest.writeLong(content.id);
            dest.writeString(content.type);
            dest.writeString(content.name);
            dest.writeString(content.payload);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
