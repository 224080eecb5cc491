package fr.zalteno.locatme;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * An iso8601 simple date format like 2017-10-02T11:54:13+0000
 * Formats dates in universal time.
 */
public class DateFormat extends SimpleDateFormat {

    /**
     * Always formats in UTC, so 'Z' prints +0000. Like any SimpleDateFormat, an instance must not
     * be shared across threads.
     */
    public DateFormat() {
        super("yyy-MM-dd'T'HH:mm:ssZ");
        TimeZone tz = TimeZone.getTimeZone("UTC");
        this.setTimeZone(tz);
    }
}
