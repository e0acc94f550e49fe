/*
 * Builds remaining-time text for a transfer. formatTimeLeft and formatRemainingTime take a known
 * number of seconds and split it into hours and whole minutes, dropping the leftover seconds.
 * formatTimeLeftWithSpeed instead estimates the seconds from a start time and a progress
 * percentage, assuming the average rate so far holds. It then puts a label in front and sets a
 * span over the time part.
 */
package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.velnenor.xperiatransfermobile.R;

public class TransferTimeFormatter {
    static String formatTimeLeft(Context context, long totalSecondsLeft) {
        // Under 60 seconds this shows one minute rather than the less-than-a-minute message; 60 or
        // more goes on to formatRemainingTime.
        String secondsString = context.getString(
                R.string.sender_receiver_transfer_time_left_min,
                Long.toString(1));
        if ((totalSecondsLeft >= 60)) {
            secondsString = formatRemainingTime(context, totalSecondsLeft);
        }

        return secondsString;
    }

    public static String formatRemainingTime(Context context, long totalSecondsLeft) {
        String timeString = "";

        if (totalSecondsLeft < 60) {
            timeString = context.getString(R.string.sender_receiver_transfer_time_left_less_than_minute);
        } else {
            long seconds = totalSecondsLeft;
            // Whole hours come off first, then whole minutes; leftover seconds are dropped, so
            // 3725 seconds gives 1 hour 2 minutes.
            long hours = seconds / 3600;
            seconds -= hours * 3600;
            long minutes = seconds / 60;

            // The hour part is followed by a space even when minutes are zero, so 3600 seconds
            // ends with a trailing space.
            if (hours > 0) {
                timeString = context.getString(R.string.sender_receiver_transfer_time_left_hour, hours) + " ";
            }
            if (minutes > 0) {
                timeString += context.getString(R.string.sender_receiver_transfer_time_left_min, minutes);
            }
        }

        return timeString;
    }

    public static String formatTimeLeftWithSpeed(Context context, long startTime, int progress) {
        return buildTimeLeftText(context, startTime, progress);
    }

    private static String buildTimeLeftText(Context context, long startTime, int progress) {
        int totalSecondsLeft = estimateSecondsLeft(startTime, progress);
        return buildTimeLeftSpannable(context, totalSecondsLeft);
    }

    private static int estimateSecondsLeft(long startTime, int progress) {
        // Elapsed whole seconds since startTime, which must be on the same millisecond clock as
        // System.currentTimeMillis.
        int totalTimeInSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
        double speed = calculateSpeed(progress, totalTimeInSeconds);
        // Remaining percent divided by percent per second: 40 percent after 80 seconds gives 0.5
        // per second and (100 - 40) / 0.5 = 120 seconds.
        return (int) ((100 - progress) / speed);
    }

    private static String buildTimeLeftSpannable(Context context, int totalSecondsLeft) {
        String labelPrefix = context.getString(R.string.sender_receiver_transfer_time_left);
        String secondsString = "";
        Typeface roboto = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");

        if (totalSecondsLeft < 60) {
            secondsString = " " + context.getString(
                    R.string.sender_receiver_transfer_time_left_less_than_minute);
        } else {
            int seconds = totalSecondsLeft;
            int hours = seconds / 3600;
            seconds -= hours * 3600;
            int minutes = seconds / 60;

            // Estimates over 100 hours return an empty string instead of a label.
            if (hours < 0 || hours > 100) {
                return "";
            }
            if (hours != 0) {
                secondsString = " " + context.getString(
                        R.string.sender_receiver_transfer_time_left_hour, hours);
            }
            if (minutes != 0) {
                secondsString = secondsString + " " + context.getString(
                        R.string.sender_receiver_transfer_time_left_min, minutes);
            }
        }
        String timeLeftMsg = labelPrefix + secondsString;
        // Finds where the time part starts after the label so the span covers only that part.
        int start = timeLeftMsg.indexOf(secondsString);
        SpannableStringBuilder builder = new SpannableStringBuilder(timeLeftMsg);
        builder.setSpan(
                new ColoredTypefaceSpan(roboto),
                start,
                secondsString.length() + start,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return builder.toString();
    }

    private static double calculateSpeed(int progress, int totalSecondsUsed) {
        double speed = 0;
        // With no progress, or less than one elapsed second, there is no measured rate, so 5
        // percent per second is assumed; at 0 percent that estimates 100 / 5 = 20 seconds.
        if (progress == 0 || totalSecondsUsed == 0) {
            speed = 5;
        } else {
            speed = ((double) progress) / totalSecondsUsed;
        }
        return speed;
    }
}
