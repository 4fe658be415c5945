/*
 * Maps the columns shared by all rule tables to and from a LimeRule. A subclass contract calls
 * fromCursor to fill the common fields of a rule it created and then reads its own region columns;
 * likewise, toBaseContentValues starts the ContentValues that a subclass extends. The content
 * columns are optional, and a null CONTENT_TYPE marks a rule stored without content.
 */
package eu.sollatix.sdk.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.tjeannin.provigen.ProviGenBaseContract;
import com.tjeannin.provigen.annotation.Column;

public class BaseRuleContract implements ProviGenBaseContract {
    @Column(Column.Type.TEXT)
    public static final String TITLE = "title";

    @Column(Column.Type.TEXT)
    public static final String PEREX = "perex";

    @Column(Column.Type.TEXT)
    public static final String IMAGE = "image_url";

    @Column(Column.Type.TEXT)
    public static final String SHARE = "share_url";

    @Column(Column.Type.INTEGER)
    public static final String NOTIFICATION_TYPE = "notificationType";

    @Column(Column.Type.TEXT)
    public static final String NOTIFICATION = "notification";

    @Column(Column.Type.INTEGER)
    public static final String CONTENT_ID = "content_id";

    @Column(Column.Type.TEXT)
    public static final String CONTENT_TYPE = "content_type";

    @Column(Column.Type.TEXT)
    public static final String CONTENT_NAME = "content_name";

    @Column(Column.Type.TEXT)
    public static final String CONTENT_PAYLOAD = "content_payload";

    /**
     * Reads only the current cursor row, which the caller positions. A Notification is always
     * attached, even when its columns hold nothing.
     */
    protected static void fromCursor(Cursor c, LimeRule rule) {
        rule.setId(c.getLong(c.getColumnIndex(_ID)));
        rule.setTitle(c.getString(c.getColumnIndex(TITLE)));
        rule.setPerex(c.getString(c.getColumnIndex(PEREX)));
        rule.setImageUrl(c.getString(c.getColumnIndex(IMAGE)));
        rule.setShareUrl(c.getString(c.getColumnIndex(SHARE)));

        LimeRule.Notification notification = new LimeRule.Notification();
        notification.setText(c.getString(c.getColumnIndex(NOTIFICATION)));
        notification.setEventType(c.getInt(c.getColumnIndex(NOTIFICATION_TYPE)));
        rule.setNotification(notification);

        // Only CONTENT_TYPE decides whether content exists, so a row with a name or payload but no
        // type yields a rule whose content stays unset.
        if (!c.isNull(c.getColumnIndex(CONTENT_TYPE))) {
            LimeRule.Content content = new LimeRule.Content();
            content.setType(c.getString(c.getColumnIndex(CONTENT_TYPE)));
            content.setName(c.getString(c.getColumnIndex(CONTENT_NAME)));
            content.setPayload(c.getString(c.getColumnIndex(CONTENT_PAYLOAD)));
            content.setId(c.getLong(c.getColumnIndex(CONTENT_ID)));
            rule.setContent(content);
        }
    }

    /**
     * Requires the rule to have a non-null notification, because its getters are called without a
     * check.
     */
    protected static ContentValues toBaseContentValues(LimeRule rule) {
        ContentValues cv = new ContentValues();
        cv.put(TITLE, rule.getTitle());
        cv.put(PEREX, rule.getPerex());
        cv.put(IMAGE, rule.getImageUrl());
        cv.put(SHARE, rule.getShareUrl());

        cv.put(NOTIFICATION, rule.getNotification().getText());
        cv.put(NOTIFICATION_TYPE, rule.getNotification().getEventType());

        // Without content, the four content columns are left out of the values; on insert this
        // leaves CONTENT_TYPE null, which reads back as no content.
        if (rule.getContent() != null) {
            cv.put(CONTENT_TYPE, rule.getContent().getType());
            cv.put(CONTENT_NAME, rule.getContent().getName());
            cv.put(CONTENT_PAYLOAD, rule.getContent().getPayload());
            cv.put(CONTENT_ID, rule.getContent().getId());
        }

        // The rule's own id becomes the row id, so fromCursor returns the same id.
        cv.put(_ID, rule.getId());

        return cv;
    }
}
