package com.obvalin.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time formatting (singleton).
 */
public class DateUtils {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final String UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static DateUtils instance;

    private DateUtils() {
    }

    public static synchronized DateUtils getInstance() {
        if (instance == null) {
            instance = new DateUtils();
        }
        return instance;
    }

    /**
     * Now as "yyyy-MM-dd HH:mm:ss", local time.
     */
    public String getTodaysDate() {
        return getTodaysDate(DEFAULT_PATTERN);
    }

    /**
     * Now in the given pattern, local time.
     */
    public String getTodaysDate(String pattern) {
        return getFormattedDate(new Date(), pattern);
    }

    /**
     * The date in the given pattern, local time.
     */
    public String getFormattedDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * Converts a local "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" value to UTC in the same pattern; text that
     * does not parse is returned unchanged.
     */
    public String convertToUTC(String localDate) {
        SimpleDateFormat local = new SimpleDateFormat(UTC_PATTERN, Locale.US);
        SimpleDateFormat utc = new SimpleDateFormat(UTC_PATTERN, Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return utc.format(local.parse(localDate));
        } catch (ParseException e) {
            return localDate;
        }
    }

    /**
     * The time of day as 12-hour text, e.g. "02:05 PM".
     */
    public String getTimeIn12Hours(int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        return new SimpleDateFormat("hh:mm a", Locale.US).format(calendar.getTime());
    }
}
