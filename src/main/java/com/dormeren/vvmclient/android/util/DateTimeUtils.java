package com.dormeren.vvmclient.android.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.webkit.DateSorter;

import com.dormeren.vvmclient.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class for handling date time operations
 */
public final class DateTimeUtils
{
    private static final String MEDIA_TRACK_TIME_FORMAT = "m:ss";

    private DateTimeUtils() {
        // Prevent instantiation of this utility class
    }

    /**
     * Converts a value in seconds to minutes:seconds format
     */
    public static String secondsToString(long duration)
    {
        // For example, 75 seconds becomes 75000 ms and formats as 1:15.
        return millisToString(duration * 1000);
    }

    /**
     * Converts a value in milliseconds to minutes:seconds format
     */
    public static String millisToString(long duration)
    {

        // Rounds to the nearest whole second first: 61499 ms gives 1:01 and 61500 ms gives 1:02.
        long durationMillis = Math.round(duration / 1000.0f) * 1000;

        SimpleDateFormat date_formatter = new SimpleDateFormat(MEDIA_TRACK_TIME_FORMAT, Locale.getDefault());
        // A length is no time of day: no zone offset applies.
        date_formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return date_formatter.format(new Date(durationMillis));

    }

    /**
     * Computes the remaining duration in between the provided duration and total duration in milliseconds in the
     * m:ss format
     */
    public static String remainingMillisToString(int duration, int total)
    {

        // Both values are rounded to whole seconds before subtracting: 1400 of 5600 ms gives 6000
        // - 1000, shown as 0:05.
        long durationMillis = Math.round(duration / 1000.0f) * 1000;
        long totalMillis = Math.round(total / 1000.0f) * 1000;

        SimpleDateFormat date_formatter = new SimpleDateFormat(MEDIA_TRACK_TIME_FORMAT, Locale.getDefault());
        date_formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return date_formatter.format(new Date(totalMillis - durationMillis));

    }

    /**
     * Gets a date string like {@link DateSorter#getLabel} for the current time.
     *
     * @param context
     *            a context
     * @return a string representation of today date
     */
    public static String getTodayString(Context context) {
        DateSorter sorter = new DateSorter(context);
        // The label of the DateSorter bucket that holds the current time.
        return sorter.getLabel(sorter.getIndex(System.currentTimeMillis()));
    }

    /**
     * Returns a string describing the day of 'time' relative to 'now', followed by the time of day.
     *
     * @param context
     *            the context
     * @param time
     *            the time to describe, in milliseconds
     * @return a relative time description of time
     */
    public static String formatRelativeDate(Context context, long time) {

        long now = System.currentTimeMillis();
        String timeStr = android.text.format.DateFormat.getTimeFormat(context).format(new Date(time));
        String dateStr;

        if (DateUtils.isToday(time)) {
            dateStr = getTodayString(context);
        } else {
            // Times less than DateUtils.YEAR_IN_MILLIS before now are shown without the year.
            boolean thisYear = (now - time < DateUtils.YEAR_IN_MILLIS);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(time);
            // Moving the time to midnight makes the span count whole days from the start of that
            // day.
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            dateStr = (String) DateUtils.getRelativeTimeSpanString(c.getTimeInMillis(), now, DateUtils.DAY_IN_MILLIS,
                    thisYear ? DateUtils.FORMAT_NO_YEAR : 0);
        }

        return StringUtil.capitalizeFirstLetter(context.getString(R.string.datetimeutils_relative_time, dateStr,
                timeStr));
    }

    /**
     * Converts a time in HH:mm format to seconds since midnight
     * 
     * @param time
     *            the time in HH:mm format
     * @return the number of seconds, or 0 if the time cannot be parsed
     */
    public static int getSecondsFromTime(String time) {
        // Stays 0 when parsing fails, the same value as "00:00".
        int total_seconds = 0;

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            Date date = simpleDateFormat.parse(time);
            Calendar cal = new GregorianCalendar();
            cal.setTime(date);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);
            // For example, "08:30" gives 8 * 3600 + 30 * 60 = 30600.
            total_seconds = hour * 3600 + min * 60;
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return total_seconds;
    }

    public static String getTimeFromSeconds(int time) {
        String hms = "";
        long ms = time * 1000;

        // The formatter applies the local zone, so the zone offset of that instant of 1 January
        // 1970 is taken off first, daylight saving time now or not; 30600 formats as 08:30.
        long offset = Calendar.getInstance().getTimeZone().getOffset(ms);
        ms = ms - offset;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        hms = formatter.format(calendar.getTime());

        return hms;
    }

    /**
     * Formats the date as "yyyy MMM d" followed by the ordinal suffix of the day
     * 
     * @param date
     *            the date to format
     * @return the formatted date, or an empty string on error
     */
    public static String getStringFromDate(Date date) {
        String fullDate = "";

        try {

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            SimpleDateFormat charDateFormat = new SimpleDateFormat("yyyy MMM d");
            String charDate = charDateFormat.format(date);
            // The suffix follows the day number, so day 22 ends the string with 22nd.
            fullDate = charDate + ordinal(calendar.get(Calendar.DAY_OF_MONTH));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fullDate;
    }

    /**
     * Formats the date as yyyy-MM-dd
     * 
     * @param date
     *            the date to format
     * @return the formatted date, or an empty string on error
     */
    public static String getNumericStringFromDate(Date date) {

        String fullDate = "";

        try {
            SimpleDateFormat charDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            fullDate = charDateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fullDate;
    }

    private static String ordinal(int day) {
        String[] days = new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };
        // Days 11 to 19 take "th" (11th, 12th, 13th); otherwise the last digit picks the suffix:
        // 1st, 22nd, 23rd, 30th.
        int rv = day % 100;
        if (rv > 10 && rv < 20) {
            rv = 0;
        } else {
            rv = rv % 10;
        }

        return days[rv];
    }

    /**
     * Gets the {@link Date} object from a string in yyyy-MM-dd format
     * 
     * @param strDate
     *            the date string
     * @return the parsed date, or null on error
     */
    public static Date getDateFromString(String strDate) {
        Date date = null;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // SimpleDateFormat is lenient by default, so out-of-range month or day values roll
            // over instead of failing; only unparseable text gives null.
            date = simpleDateFormat.parse(strDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }

    /*
     * Method to convert ISO Format Date Strings to required formats
     */
    public static String getStringFromISODate(String strDate) {

        String fullDate = "";

        try {
            String requiredFormat = "yyyy-MM-dd";
            // Input shorter than ten characters throws here and the result is the empty string.
            String stdDate = strDate.substring(0, requiredFormat.length()); // keeps only the date part
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(requiredFormat);
            Date date = simpleDateFormat.parse(stdDate);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            SimpleDateFormat charDateFormat = new SimpleDateFormat("yyyy MMM d");
            String charDate = charDateFormat.format(date);
            fullDate = charDate + ordinal(calendar.get(Calendar.DAY_OF_MONTH));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fullDate;
    }

}
