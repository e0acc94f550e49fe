/*
 * Builds the localized pieces of three cloud notification emails from string resources. Each
 * constant holds a subject, a first part, second through fifth parts and a closing part. Callers
 * pick a constant and call the part getters, passing the context and, for the parts that embed it,
 * the download url. Which part receives the url, and which receives the device and app names,
 * depends on the constant. CONTENT_DELETED stores -1 for its third, fourth and fifth parts, and
 * the getters that read those fields return an empty string for it instead.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

import android.content.Context;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.DeviceManager;

public enum CloudEmailType
{
    /**
     * Shares the first, fourth, fifth and closing resources with REMINDER; only the subject,
     * second and third parts differ.
     */
    UPLOAD_COMPLETED(R.string.xt_cloud_upload_completed_email_subject, R.string.xt_cloud_email_first_part,
            R.string.xt_cloud_upload_completed_email_second_part, R.string.xt_cloud_upload_completed_email_third_part,
            R.string.xt_cloud_upload_completed_or_reminder_email_fourth_part,
            R.string.xt_cloud_upload_completed_or_reminder_email_fifth_part, R.string.xt_cloud_email_last_part),
    REMINDER(R.string.xt_cloud_reminder_email_subject, R.string.xt_cloud_email_first_part, R.string.xt_cloud_reminder_email_second_part,
            R.string.xt_cloud_reminder_email_third_part,
            R.string.xt_cloud_upload_completed_or_reminder_email_fourth_part,
            R.string.xt_cloud_upload_completed_or_reminder_email_fifth_part, R.string.xt_cloud_email_last_part),
    /**
     * The -1 entries never reach getString, because getThirdPart, getFourthPart and getActionText
     * leave CONTENT_DELETED at the empty string.
     */
    CONTENT_DELETED(R.string.xt_cloud_deleted_email_subject, R.string.xt_cloud_email_first_part, R.string.xt_cloud_deleted_email_second_part,
            -1, -1, -1, R.string.xt_cloud_email_last_part);

    private int subjectRes;

    private int firstPartRes;

    private int secondPartRes;

    private int thirdPartRes;

    private int fourthPartRes;

    private int fifthPartRes;

    private int lastPartRes;

    /**
     * Lists the constants in declaration order, the same order values() returns, so any caller
     * indexing by position depends on that order.
     */
    public final static CloudEmailType[] types =
        {
            UPLOAD_COMPLETED, REMINDER, CONTENT_DELETED
        };

    CloudEmailType(int subjectRes, int firstPartRes, int secondPartRes, int thirdPartRes, int fourthPartRes, int fifthPartRes, int lastPartRes)
    {
        this.subjectRes = subjectRes;
        this.firstPartRes = firstPartRes;
        this.secondPartRes = secondPartRes;
        this.thirdPartRes = thirdPartRes;
        this.fourthPartRes = fourthPartRes;
        this.fifthPartRes = fifthPartRes;
        this.lastPartRes = lastPartRes;
    }

    public String getSubject(Context context)
    {
        return context.getString(subjectRes);
    }

    public String getFirstPart(Context context)
    {
        return context.getString(firstPartRes);
    }

    /**
     * For CONTENT_DELETED and UPLOAD_COMPLETED the second part is formatted with the device
     * commercial name and the app name, and url is ignored. REMINDER formats the second part with
     * url instead.
     */
    public String getBody(Context context, String url)
    {
        switch (this)
        {
            case CONTENT_DELETED:
            case UPLOAD_COMPLETED:
                return context.getString(secondPartRes, DeviceManager.getDeviceCommercialName(), context.getString(R.string.app_name));
            case REMINDER:
            default:
                return context.getString(secondPartRes, url);
        }

    }

    /**
     * Mirror of getBody: UPLOAD_COMPLETED puts the url in this part, while REMINDER puts the
     * device and app names here. CONTENT_DELETED matches no case and keeps the empty string.
     */
    public String getThirdPart(Context context, String url)
    {
        String translatedText = "";

        switch (this)
        {
            case UPLOAD_COMPLETED:
                translatedText = context.getString(thirdPartRes, url);
                break;
            case REMINDER:
                translatedText = context.getString(thirdPartRes, DeviceManager.getDeviceCommercialName(), context.getString(R.string.app_name));
                break;
        }

        return translatedText;
    }

    public String getFourthPart(Context context)
    {
        String translatedText = "";
        switch (this)
        {
            case UPLOAD_COMPLETED:
            case REMINDER:
                translatedText = context.getString(fourthPartRes);
                break;
        }

        return translatedText;
    }

    /**
     * Joins three pieces with single spaces: the settings hint, the "or" word, and the text from
     * fifthPartRes. That text is formatted with the app name and the formatted store link.
     */
    public String getActionText(Context context)
    {
        String translatedText = "";
        switch (this)
        {
            case UPLOAD_COMPLETED:
            case REMINDER:
                String goToSettings = context.getString(R.string.prepare_other_device_go_to_settings);
                String or = context.getString(R.string.prepare_other_device_or);
                String googlePlayStoreAppName = context.getString(R.string.google_play_store_link
                         , context.getString(R.string.xt_google_play_store_name));

                translatedText = goToSettings + " " + or + " " + context.getString(fifthPartRes, context.getString(R.string.app_name)
                      , googlePlayStoreAppName);
                break;
        }

        return translatedText;
    }

    /**
     * Reads lastPartRes, the closing text, formatted with the app name; every constant sets this
     * resource, so it works for all three.
     */
    public String getFifthPart(Context context)
    {
        return context.getString(lastPartRes, context.getString(R.string.app_name));
    }

    public String getTypeName()
    {
        return name();
    }

}
