/*
 * Turns backup timestamps into text for the user. Two methods cut a quoted date out of a string
 * and parse it with a fixed US-locale pattern that includes the weekday and time zone, and both
 * treat expiry as one day earlier than the parsed moment. The label path works from epoch
 * milliseconds instead. It counts calendar days to now through daysBetween and picks a today,
 * yesterday or dated label, and formatTimeOfDay supplies the time for the first two.
 */
package com.velnenor.xperiatransfermobile.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.cloud.FileDescriptor2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class BackupDateFormatter {

    public static String formatExpiryDate(String date) {
        // Keeps the text after the first double quote and stops one character short of the last
        // comma, so the character right before that comma is left out; with no comma the end index
        // is -2 and substring throws.
        String parsedDate = date.substring(date.indexOf("\"") + 1, date.lastIndexOf(",") - 1);

        try {
            SimpleDateFormat dateFormat =
                    new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
            Date expiryDate = dateFormat.parse(parsedDate);
            // Moves the parsed moment back by exactly one day, so the shown expiry is the day
            // before the parsed one.
            expiryDate.setTime(expiryDate.getTime() - DateUtils.DAY_IN_MILLIS);

            // FULL style in the default locale includes the weekday name; only ParseException is
            // caught, and null tells the caller the text could not be parsed.
            return SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL).format(expiryDate);

        } catch (ParseException e) {
            TransferLogger.error("Failed to parse expiration date", e);
            return null;
        }
    }

    public static int getDaysUntilExpiry(FileDescriptor2 fd) {
        String parsedDate = fd.getRemoteName().substring(
                fd.getRemoteName().indexOf("\"") + 1, fd.getRemoteName().lastIndexOf(",") - 1);
        long dateDiff;

        try {
            SimpleDateFormat dateFormat =
                    new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
            Date expiryDate = dateFormat.parse(parsedDate);

            SimpleDateFormat expiryDateFormat =
                    new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
            // The backup moment is read from the descriptor's MIME type field with the same
            // pattern; if either parse fails the result is 0.
            Date backupDate = expiryDateFormat.parse(fd.getMimeType());

            // Subtracts one day, as formatExpiryDate does, then divides by a day; long division
            // truncates toward zero, so an expiry 10.5 days after the backup gives 9.5 and returns
            // 9.
            dateDiff = (expiryDate.getTime() - DateUtils.DAY_IN_MILLIS - backupDate.getTime()) / (
                    DateUtils.DAY_IN_MILLIS);

        } catch (ParseException e) {
            TransferLogger.error("Failed to parse expiration date", e);
            return 0;
        }
        return (int) dateDiff;
    }

    /**
     * Calculate the number of days between two timestamps
     *
     * @param startDate starting Date
     * @param endDate ending Date
     * @return the number of whole days between the two dates
     */
    public static int daysBetween(long startDate, long endDate) {
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(startDate);
        // Both calendars are cut to midnight in the default time zone, so only the calendar date
        // counts: 23:59 to 00:01 the next day yields 1.
        clearTimeOfDay(startCalendar);

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(endDate);
        clearTimeOfDay(endCalendar);

        long timeBetween = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();
        // Rounding rather than truncating absorbs days of 23 or 25 hours around daylight-saving
        // changes; a 23-hour gap is 0.958 days and rounds to 1.
        return (int) Math.round(timeBetween / 86400000d);
    }

    @SuppressLint("NewApi")
    public static String getBackupDateLabel(Context context, long lastBackupDate) {
        // -1 marks that no backup time is known.
        if (lastBackupDate == -1) {
            return null;
        }

        int daysBetween = daysBetween(lastBackupDate, System.currentTimeMillis());

        // A backup time later than today gives a negative count and no label.
        if (daysBetween < 0) {
            return null;
        }

        String dateStr;

        if (daysBetween == 0) {
            String time = formatTimeOfDay(context, lastBackupDate);
            dateStr = context.getResources().getString(R.string.backup_info_today,
                    time);
        } else if (daysBetween == 1) {
            String time = formatTimeOfDay(context, lastBackupDate);
            dateStr = context.getResources().getString(R.string.backup_info_yesterday,
                    time);
        } else {
            // Older backups drop the time and use the locale's preferred order for day, full month
            // name and year.
            String bestPattern =
                    DateFormat.getBestDateTimePattern(Locale.getDefault(),
                            "d MMMM yyyy");
            SimpleDateFormat sdf = new SimpleDateFormat(bestPattern);
            dateStr = sdf.format(new Date(lastBackupDate));
        }

        return dateStr;
    }

    private static String formatTimeOfDay(Context context, long lastBackupDate) {
        // Follows the device's 12/24-hour setting; the 12-hour form adds the AM/PM marker.
        String timePattern = DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm a";
        SimpleDateFormat sdf = new SimpleDateFormat(timePattern);
        return sdf.format(new Date(lastBackupDate));
    }

    private static void clearTimeOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }
}
