package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.velnenor.xperiatransfermobile.R;

/**
 * This class is responsible for calculating the remaining time from the transfer progress.
 */
public class TimeEstimationUtil {

    /**
     * Passed as the argument of the minutes string, so the notification shows one minute.
     */
    private static final String MINUTE = "1";
    /**
     * Progress percent per second assumed when there is no progress or no elapsed time yet.
     */
    private static final double MINIMUM_SPEED = 5;

    /**
     * used for notification only
     *
     * @param context
     *            needed for resources to get the string from id
     * @param remainingTimeInSeconds
     *            the remaining time in seconds
     * @return a translated text combined with the time
     */
    static String getNotificationTimeString(Context context, long remainingTimeInSeconds) {
        // In the notification, anything under a minute reads as one minute, not as "less than a
        // minute".
        return remainingTimeInSeconds < 60 ? context.getString(R.string.sender_receiver_transfer_time_left_min, MINUTE)
                : getTimeString(context, remainingTimeInSeconds);
    }

    /**
     * returns the remaining time as translated hour and minute text
     *
     * @param context -
     *            must be supplied
     * @param remainingTimeInSeconds
     * @return a translated time string
     */
    public static String getTimeString(Context context, long remainingTimeInSeconds) {
        String returnString = "";
        if (remainingTimeInSeconds < 60) {
            returnString = context.getString(R.string.sender_receiver_transfer_time_left_less_than_minute);
        } else {
            // Example: 3725 s gives 1 hour, 125 s left, then 2 minutes. Leftover seconds are
            // dropped. A whole hour with 0 minutes leaves a trailing space.
            long hours = remainingTimeInSeconds / 3600;
            long remainingSeconds = remainingTimeInSeconds - (hours * 3600);
            long minutes = remainingSeconds / 60;
            returnString = "";
            if (hours > 0) {
                returnString = context.getString(R.string.sender_receiver_transfer_time_left_hour, hours) + " ";
            }
            if (minutes > 0) {
                returnString = returnString + context.getString(R.string.sender_receiver_transfer_time_left_min, minutes);
            }
        }
        return returnString;
    }

    /** Calculate remaining time text from transfer progress and start time. */
    public static String calculateRemainingTime(Context context, long startTime, int progress) {
        return getRemainingTime(context, startTime, progress);
    }

    /** Get remaining time text from transfer progress and start time. */
    private static String getRemainingTime(Context context, long startTime, int progress) {
        int estimated = estimateTimeRemaining(startTime, progress);
        return getTimeString(context, estimated);
    }

    /** Get estimated remaining transfer time in seconds from transfer progress and start time. */
    private static int estimateTimeRemaining(long startTime, int progress) {
        // Elapsed time is truncated to whole seconds. Under one second it is 0 and the minimum
        // speed is used.
        int elapsed = (int) ((System.currentTimeMillis() - startTime) / 1000);
        double mediumSpeed = getAverageSpeed(progress, elapsed);
        // getTimeString shows any value under 60 as less than a minute.
        return (int) ((100 - progress) / mediumSpeed);
    }

    /** Get String Value of remaining time in seconds. */
    private static String getTimeString(Context context, int timeRemaining) {
        String text = "";
        String timeLeftLabel = context.getString(R.string.sender_receiver_transfer_time_left);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        if (timeRemaining < 60) {
            text = " " + context.getString(R.string.sender_receiver_transfer_time_left_less_than_minute);
        } else {
            int hours = timeRemaining / 3600;
            int remainingTime = timeRemaining - (hours * 3600);
            int minutes = remainingTime / 60;
            // A negative hour count or more than 100 hours gives an empty string instead of a
            // time.
            if (hours < 0 || hours > 100) { // more than 100 hours is treated as an error
                return "";
            }
            if (hours != 0) {
                String remainingHours = " " + context.getString(R.string.sender_receiver_transfer_time_left_hour, hours);
                text = text + remainingHours;
            }
            if (minutes != 0) {
                String remainingMinutes = " " + context.getString(R.string.sender_receiver_transfer_time_left_min, minutes);
                text = text + remainingMinutes;
            }
        }
        String timeString = timeLeftLabel + text;

        // The span covers the time part that follows the "time left" label.
        int start = timeString.indexOf(text);
        int end = start + text.length();
        SpannableStringBuilder spbuilder = new SpannableStringBuilder(timeString);
        spbuilder.setSpan(new ColoredTypefaceSpan(tf), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return spbuilder.toString();
    }

    /** Get Average Speed in progess/sec. */
    private static double getAverageSpeed(int progress, int seconds) {
        double mediumSpeed = 0;
        // Avoids dividing by zero. Example of the normal branch: 40% after 20 s gives 2.0 percent
        // per second.
        if( progress == 0 || seconds == 0) {
            mediumSpeed = MINIMUM_SPEED;
        } else {
            mediumSpeed = progress / ((double) seconds);
        }
        return mediumSpeed;
    }
}
