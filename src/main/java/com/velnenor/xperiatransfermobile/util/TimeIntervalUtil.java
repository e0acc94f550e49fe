package com.velnenor.xperiatransfermobile.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.cloudaccess.ExpirationInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Util class for doing calculations of time intervals.
 */
@SuppressLint("DefaultLocale")
public class TimeIntervalUtil {
    /**
     * Parsed with Locale.US so English day and month names parse whatever the device locale is.
     */
    private static final String EXPIRATION_DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss z";

    /**
     * Get the formatted expiration date and subtract by one day to show the correct date to users.
     * The date is written in the full date style of the default locale.
     *
     * @param  expirationInfo   The expiration info string containing the quoted expiration date
     * @return                  A string containing the date for expiration, or null if it can't be parsed.
     */
    public static String getFormattedExpirationDate(final String expirationInfo) {
        // Takes the text after the first double quote up to two characters before the last comma.
        // Without a comma the end index is -2 and substring throws.
        String unformattedExpirationDate = expirationInfo.substring(expirationInfo.indexOf("\"") + 1,
                expirationInfo.lastIndexOf(",") - 1);

        String formattedExpirationDate = null;
        SimpleDateFormat sdf = new SimpleDateFormat(EXPIRATION_DATE_FORMAT, Locale.US);
        Date expirationDate;
        try {
            expirationDate = sdf.parse(unformattedExpirationDate);
            // Subtracts a fixed 86,400,000 ms, with no calendar or DST adjustment.
            expirationDate.setTime(expirationDate.getTime() - MILLISECONDS_IN_DAY);
            // Output uses the device's default locale in FULL style, unlike the US-locale parse.
            java.text.DateFormat xperiaDateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL);
            formattedExpirationDate = xperiaDateFormat.format(expirationDate);
        } catch (ParseException e) {
            TransferLog.e("Failed to parse expiration date", e);
        }
        return formattedExpirationDate;
    }

    /**
     * Get the number of days left until expiration
     * Based on server time in preference
     * @param expirationInfo  A containing expiration Date, server date, serverTime
     * @return The number of days left until expiration
     */
    public static int getDaysLeftOfExpirationDate(final ExpirationInfo expirationInfo) {
        String unformattedExpirationDate = expirationInfo.getExpirationDate().substring(
                expirationInfo.getExpirationDate().indexOf("\"") + 1,
                expirationInfo.getExpirationDate().lastIndexOf(",") - 1);
        Date expirationDate;
        Date serverDate;
        long daysLeft;
        SimpleDateFormat sdf = new SimpleDateFormat(EXPIRATION_DATE_FORMAT, Locale.US);
        try {
            expirationDate = sdf.parse(unformattedExpirationDate);
            // Days left = (expiration − one day − server time) / one day, truncated toward zero.
            // Example: 3.5 days apart gives 2.5, which becomes 2.
            daysLeft = expirationDate.getTime() - MILLISECONDS_IN_DAY;
            serverDate = sdf.parse(expirationInfo.getServerTime());
            daysLeft -= serverDate.getTime();
            daysLeft /= MILLISECONDS_IN_DAY;
        } catch (ParseException e) {
            TransferLog.e("Failed to parse expiration date", e);
            // A parse failure returns 0, the same value as no days left.
            return 0;
        }
        return (int) daysLeft;
    }

    /**
     * 86,400,000 fits in int. The products elsewhere are done in long or mixed with long.
     */
    private static final int MILLISECONDS_IN_DAY = 24 * 60 * 60 * 1000;

    /**
     * Gives number of midnights in between; 0 if both are on the same day.
     *
     * @param startDate
     * @param currentDate
     * @return number of midnights between the two dates
     */
    public static int midnightsBetween(long startDate, long currentDate) {
        // Both calendars use the default time zone, so midnight means local midnight.
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(startDate);
        setToMidnight(startCalendar);

        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTimeInMillis(currentDate);
        setToMidnight(currentCalendar);

        long diff = currentCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();

        // Negative when currentDate falls on an earlier day than startDate.
        return (int) Math.round((double) diff / MILLISECONDS_IN_DAY);
    }

    /**
     * Returns latest backup message
     *
     * @param context current context
     * @param timestamp  timestamp of latest backup
     * @return message String, or null if the timestamp is -1 or points to the future
     */
    @SuppressLint("NewApi")
    public static String getLatestBackupString(Context context, long timestamp) {
        // -1 marks that no backup exists.
        if(timestamp == -1){
           return null;
        }

        int nMidnights = midnightsBetween(timestamp, System.currentTimeMillis());
        if (nMidnights < 0) {
            /* the backup timestamp is from the future */
            return null;
        }

        if (nMidnights == 0) {
            /* today */
            final String lastUpdateTime = getTimeString(context, timestamp);
            return context.getResources().getString(R.string.backup_info_today, lastUpdateTime);
        } else if (nMidnights == 1){
            /* yesterday */
            final String lastUpdateTime = getTimeString(context, timestamp);
            return context.getResources().getString(R.string.backup_info_yesterday, lastUpdateTime);
        }  else {
            // getBestDateTimePattern needs API 18, hence the NewApi suppression. The pattern is
            // reordered for the default locale.
            String timeFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), "d MMMM yyyy");
            final SimpleDateFormat dateFormat = new SimpleDateFormat(timeFormat);
            final Date latestBackupDate = new Date(timestamp);
            return dateFormat.format(latestBackupDate);
        }

    }

    private static String getTimeString(Context context, long timestamp) {
        final String hrMinTimeFormat;
        // Follows the user's 12/24-hour setting, not the locale.
        if (DateFormat.is24HourFormat(context)) {
            hrMinTimeFormat = "HH:mm";
        } else {
            hrMinTimeFormat = "hh:mm a";
        }

        final SimpleDateFormat timeFormat = new SimpleDateFormat(hrMinTimeFormat);
        final Date latestBackupDate = new Date(timestamp);
        return timeFormat.format(latestBackupDate);
    }

    /**
     * Only the time-of-day fields are cleared. Date and time zone stay as they were.
     */
    private static void setToMidnight(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

}
