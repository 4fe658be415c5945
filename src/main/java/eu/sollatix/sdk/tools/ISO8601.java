package eu.sollatix.sdk.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 time stamps in UTC, to the millisecond, e.g. 2016-03-01T12:30:00.250Z.
 */
public class ISO8601 {

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String now() {
        return fromTimestamp(System.currentTimeMillis());
    }

    public static String fromTimestamp(long timestamp) {
        return format().format(new Date(timestamp));
    }

    public static long toTimestamp(String iso8601) throws ParseException {
        return format().parse(iso8601).getTime();
    }
}
