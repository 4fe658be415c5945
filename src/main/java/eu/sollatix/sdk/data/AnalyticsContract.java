/*
 * ProviGen contract for the table of analytics events waiting for their sync, with helpers that
 * convert between an event and a row. The parameter list is stored in one TEXT column as JSON
 * through Gson, and the time stamp is stored as an INTEGER.
 */
package eu.sollatix.sdk.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tjeannin.provigen.ProviGenBaseContract;
import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.ContentUri;

import eu.sollatix.sdk.analytics.LimeAnalyticsEvent;

import java.util.List;

/**
 * Analytics events waiting for their sync. The parameters are stored as their JSON list.
 */
public class AnalyticsContract implements ProviGenBaseContract {
    @Column(Column.Type.TEXT)
    public static final String NAME = "name";

    @Column(Column.Type.TEXT)
    public static final String PARAMETERS = "parameters";

    @Column(Column.Type.INTEGER)
    public static final String TIME_STAMP = "time_stamp";

    @ContentUri
    public static Uri CONTENT_URI = Uri.parse(LimeProvider.CONTENT_URI + "/analytics");

    /**
     * Reads a row back into an event. Every column must be in the cursor's projection, because
     * getColumnIndex returns -1 for a missing column.
     */
    public static LimeAnalyticsEvent fromCursor(Cursor c) {
        LimeAnalyticsEvent event = new LimeAnalyticsEvent(c.getString(c.getColumnIndex(NAME)));
        // The TypeToken gives Gson the full generic type, so the JSON array comes back as a list
        // of Param and not as a list of maps.
        List<LimeAnalyticsEvent.Param> parameters = new Gson().fromJson(c.getString(c.getColumnIndex(PARAMETERS)),
                new TypeToken<List<LimeAnalyticsEvent.Param>>() {}.getType());
        event.setParameters(parameters);
        event.setTimeStamp(c.getLong(c.getColumnIndex(TIME_STAMP)));
        return event;
    }

    public static ContentValues toContentValues(LimeAnalyticsEvent event) {
        ContentValues cv = new ContentValues();
        cv.put(NAME, event.getName());
        cv.put(PARAMETERS, new Gson().toJson(event.getParameters()));
        cv.put(TIME_STAMP, event.getTimeStamp());
        return cv;
    }
}
