/*
 * Date helpers that parse and format with Locale.ENGLISH, so month and day names do not follow the
 * device language. Parsing is strict, and a failure comes back as null rather than an exception.
 */
package com.fenvora.finnsys.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    // Gives the date unchanged when it does not parse in fromFormat
    public static String changeDateFormat(String date, String fromFormat, String toFormat) {
        // A null date also comes back as null.
        Date parsed = getDateFromString(date, fromFormat);
        if (parsed == null) {
            return date;
        }
        return new SimpleDateFormat(toFormat, Locale.ENGLISH).format(parsed);
    }

    // The month is zero-based, as DatePicker gives it
    public static Calendar getDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time, so the result is midnight with zero milliseconds and
        // equal dates compare equal.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    // Gives null when the text does not parse
    public static Date getDateFromString(String date, String format) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        // Non-lenient, so an out-of-range day or month, such as day 31 in a 30-day month, fails
        // instead of rolling over.
        simpleDateFormat.setLenient(false);
        try {
            return simpleDateFormat.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getFormattedDate(long timeInMillis, String format) {
        return new SimpleDateFormat(format, Locale.ENGLISH).format(new Date(timeInMillis));
    }

    public static boolean isValidDate(String date, String format) {
        return getDateFromString(date, format) != null;
    }
}
