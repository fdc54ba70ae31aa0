package fr.quamedex.patv_mobile.Models;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of the platform ("2024-03-10T08:15:00.000Z", UTC) and their display text.
 */
public class TimeFormatter {

    private static final String PLATFORM_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static SimpleDateFormat platformFormat() {
        SimpleDateFormat format = new SimpleDateFormat(PLATFORM_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Throws on a null or badly formed string; callers catch it.
     */
    public static Date getDate(String platformRepresentation) throws ParseException {
        if (platformRepresentation == null) {
            throw new ParseException("null date", 0);
        }
        return platformFormat().parse(platformRepresentation);
    }

    public static String getTimeRepresentation(Date date) {
        return platformFormat().format(date);
    }

    /**
     * Medium date and short time, in the device's locale and time zone.
     */
    public static String getRepresentation(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(date);
    }

    public static String getRepresentation(long millis) {
        return getRepresentation(new Date(millis));
    }
}
