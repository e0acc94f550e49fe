package com.velnenor.xperiatransfermobile.content.cloud;

import android.content.Context;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.DeviceManager;

/**
 *
 * Define the resources necessary to build an email.
 *
 */
public enum EmailResources {
    /**
     * Arguments are subject, first to fifth body parts, then last part. -1 marks a part this type
     * lacks, and the part getters return "" for it without resolving the id.
     */
    UPLOAD_COMPLETED(R.string.xt_cloud_upload_completed_email_subject,
            R.string.xt_cloud_email_first_part,
            R.string.xt_cloud_upload_completed_email_second_part,
            R.string.xt_cloud_upload_completed_email_third_part,
            R.string.xt_cloud_upload_completed_or_reminder_email_fourth_part,
            R.string.xt_cloud_upload_completed_or_reminder_email_fifth_part,
            R.string.xt_cloud_email_last_part),

    REMINDER(R.string.xt_cloud_reminder_email_subject,
            R.string.xt_cloud_email_first_part,
            R.string.xt_cloud_reminder_email_second_part,
            R.string.xt_cloud_reminder_email_third_part,
            R.string.xt_cloud_upload_completed_or_reminder_email_fourth_part,
            R.string.xt_cloud_upload_completed_or_reminder_email_fifth_part,
            R.string.xt_cloud_email_last_part),

    CONTENT_DELETED(R.string.xt_cloud_deleted_email_subject,
            R.string.xt_cloud_email_first_part,
            R.string.xt_cloud_deleted_email_second_part,
            -1, -1, -1, R.string.xt_cloud_email_last_part);

    /**
     * Lists every constant.
     */
    public static final EmailResources[] XPERIA_EMAIL_RESOURCES = {UPLOAD_COMPLETED, REMINDER,
            CONTENT_DELETED};

    private int mSubjectId;
    private int mFirstPartId;
    private int mSecondPartId;
    private int mThirdPartId;
    private int mFourthPartId;
    private int mFifthPartId;
    private int mLastPartId;

    EmailResources(int subjectId, int firstPartId, int secondPartId, int thirdPartId,
            int fourthPartId, int fifthPartId, int lastPartId) {
        mSubjectId = subjectId;
        mFirstPartId = firstPartId;
        mSecondPartId = secondPartId;
        mThirdPartId = thirdPartId;
        mFourthPartId = fourthPartId;
        mFifthPartId = fifthPartId;
        mLastPartId = lastPartId;
    }

    /**
     *
     * @param context
     * @return the subject for this email type
     */
    public String getSubject(Context context) {
        return context.getString(mSubjectId);
    }

    /**
     *
     * @param context
     * @return the first part of the email body
     */
    public String getFirstPart(Context context) {
        return context.getString(mFirstPartId);
    }

    /**
     *
     * @param context
     * @return the second part of the email body
     */
    public String getSecondPart(Context context, String deviceName) {
        // CONTENT_DELETED and UPLOAD_COMPLETED fill the second part with this device's commercial
        // name and the app name, and ignore deviceName. REMINDER fills it with deviceName. Each
        // argument list must match the placeholders in its string resource.
        switch(this) {
            case CONTENT_DELETED:
            case UPLOAD_COMPLETED:
                return context.getString(mSecondPartId, DeviceManager.getDeviceCommercialName(),
                        context.getString(R.string.app_name));
            default:
                return context.getString(mSecondPartId, deviceName);
        }
    }

    /**
     *
     * @param context
     * @return the third part of the email body, empty if this email type has none
     */
    public String getThirdPart(Context context, String deviceName) {
        // The roles swap here: UPLOAD_COMPLETED uses deviceName, while REMINDER uses the
        // commercial name and app name. CONTENT_DELETED has no third part.
        switch(this) {
            case UPLOAD_COMPLETED:
                return context.getString(mThirdPartId, deviceName);
            case REMINDER:
                return context.getString(mThirdPartId, DeviceManager.getDeviceCommercialName(),
                           context.getString(R.string.app_name));
            default:
                return "";
        }
    }

    /**
     *
     * @param context
     * @return the fourth part of the email body, empty if this email type has none
     */
    public String getFourthPart(Context context) {
        // Only types with a real fourth id reach getString, so a -1 id is never resolved.
        switch(this) {
            case UPLOAD_COMPLETED:
            case REMINDER:
                return context.getString(mFourthPartId);
            default:
                return "";
        }
    }

    /**
     *
     * @param context
     * @return the fifth part of the email body, empty if this email type has none
     */
    public String getFifthPart(Context context) {
        switch(this) {
            case UPLOAD_COMPLETED:
            case REMINDER:
                String goToPlay = context.getString(
                        R.string.prepare_other_device_go_to_settings);
                String or = context.getString(R.string.prepare_other_device_or);
                String appNameLink = context.getString(
                        R.string.google_play_store_link,
                        context.getString(R.string.xt_google_play_store_name));
                // Built as settings text, a space, the "or" text, a space, then the fifth part.
                // The fifth part is formatted with the app name and a Play Store link that carries
                // the store name.
                return goToPlay + ' ' + or + ' ' + context.getString(mFifthPartId,
                        context.getString(R.string.app_name), appNameLink);
            default:
                return "";
        }
    }

    /**
     *
     * @param context
     * @return the last part of the email body.
     */
    public String getLastPart(Context context) {
        // Every type formats its last part with the app name as the only argument.
        return context.getString(mLastPartId, context.getString(R.string.app_name));
    }

    /**
     * Return the string corresponding the alias within the api
     */
    public String getJsonAlias() {
        // The alias is the constant name, so renaming a constant changes the value sent to the
        // API.
        return name();
    }
}
