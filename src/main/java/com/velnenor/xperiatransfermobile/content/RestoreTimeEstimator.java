/*
 * Estimates how long restoring one content item will take, then tracks its progress and remaining
 * time while the restore runs. calculateEstimatedRestoreTime must run first: it picks a per-type
 * rate, stores the estimate, seeds the remaining time and, for applications, sets the data factor
 * that later updates divide by. The update methods start from the item's own stored progress or
 * remaining time, step it by one file's share, and keep the result here for the getters. Every
 * estimate is multiplied by the shared RestoreProgressManager speed factor.
 */
package com.velnenor.xperiatransfermobile.content;

import android.content.Context;

import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.applications.ApplicationHandler;
import com.velnenor.xperiatransfermobile.ui.custom.RestoreProgressManager;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

class RestoreTimeEstimator {

    private double mEstimatedRestoreTime;
    private double mRemainingRestoreTime;
    /**
     * Set only by estimateApplications and used only in the APPLICATION_DATA branch of
     * updateRemainingRestoreTime.
     */
    private double mDataRestoreFactor;
    private float mRestoreProgress = 0.0f;

    public float getRestoreProgress() {
        return mRestoreProgress;
    }

    public double getRemainingRestoreTime() {
        return mRemainingRestoreTime;
    }

    public void setRemainingRestoreTime(double time) {
        mRemainingRestoreTime = time;
    }

    public double getEstimatedRestoreTime() {
        return mEstimatedRestoreTime;
    }

    /**
     * Returns the estimate rounded to a whole number; for example 120 contacts give 120 / 10.0 =
     * 12.0, times a speed factor of 1.0, so 12 is returned.
     */
    long calculateEstimatedRestoreTime(Context context, ContentInformation contentInformation) {
        switch (contentInformation.getContentType()) {
            case APPLICATION_DATA:
                mEstimatedRestoreTime = estimateApplications(context, contentInformation);
                break;
            case CONVERSATIONS:
                mEstimatedRestoreTime = estimateConversations(contentInformation);
                break;
            case CONTACTS:
                mEstimatedRestoreTime = estimateRestoreTime(
                        contentInformation, 10.0);
                break;
            case CALL_LOG:
                mEstimatedRestoreTime = estimateRestoreTime(
                        contentInformation, 15.0);
                break;
            // Media types get a zero estimate.
            case PHOTOS:
            case MUSIC:
            case VIDEO:
            case DOCUMENTS:
                mEstimatedRestoreTime = 0.0;
                break;
            case CONTACTS_AND_CALL_LOG:
                // Both terms use the same file count, so 60 files give 6 + 4 = 10 before scaling.
                mEstimatedRestoreTime = estimateRestoreTime(
                        contentInformation, 10.0)
                        + estimateRestoreTime(contentInformation, 15.0);
                break;
            case ALARMS:
                mEstimatedRestoreTime = estimateRestoreTime(contentInformation, 35.0);
                break;
            case CALENDAR:
                mEstimatedRestoreTime = estimateRestoreTime(contentInformation, 15.0);
                break;
            // Any type not listed gets a fixed estimate of 1.0.
            default:
                mEstimatedRestoreTime = 1.0;
                break;

        }

        // Remaining time starts at the full estimate so the update calls can count down from it.
        mRemainingRestoreTime = mEstimatedRestoreTime;
        return Math.round(mEstimatedRestoreTime);
    }

    private double estimateRestoreTime(ContentInformation info, double speedFactor) {
        // The count is widened to double so the division keeps fractions; 25 files at rate 10.0
        // give 2.5, not 2.
        double fileCount = info.getFileCount();
        return (fileCount / speedFactor) * RestoreProgressManager.getInstance().getSpeedFactor();
    }

    private double estimateApplications(Context context, ContentInformation info) {
        ApplicationHandler applicationHandler = ApplicationHandler.getInstance(context);
        // The handler recounts selected apps with data only on the sender or when the transfer
        // method is 1; otherwise its existing count is used.
        if (applicationHandler.getIsSenderDevice()
                || XTPreferences.getTransferMethod(context) == 1) {
            applicationHandler.recalculateNumberOfSelectedAppsWithData();
        }
        // Weight the restore time by the share of selected apps that also carry data
        float divideAllFilesWithFactor = info.getFileCount();
        int appsWithData = applicationHandler.getNumberOfSelectedAppsWithData();
        // For example 4 apps with data among 8 files gives (4 + 8) / 8 = 1.5.
        mDataRestoreFactor = (appsWithData + divideAllFilesWithFactor)
                / divideAllFilesWithFactor;
        TransferLog.d("Apps selected with data: " + appsWithData);
        TransferLog.d("mDataRestoreFactor: " + mDataRestoreFactor);

        // A total of 8388608 with factor 1.5 gives 1.5 * 8 / 4 = 3.0 before the speed factor.
        return mDataRestoreFactor * info.getTotalFileSize() / 1048576.0 / 4.0
                * RestoreProgressManager.getInstance().getSpeedFactor();
    }

    private double estimateConversations(ContentInformation info) {
        // The cast requires the metadata to be ConversationsMetaData; any other type throws
        // ClassCastException.
        ConversationsMetaData conversationsMetaData = (ConversationsMetaData)info.getMetaData();
        // 120 SMS and 7 MMS give 120 / 12 + 7 / 1.75 = 10 + 4 = 14 before scaling.
        return (conversationsMetaData.getSmsCount() / 12.0 +
                conversationsMetaData.getMmsCount() / 1.75) *
                RestoreProgressManager.getInstance().getSpeedFactor();
    }

    /**
     * The passed progress is stored unchanged for most types; for applications and contacts it is
     * ignored, and the item's stored progress instead grows by one file's percentage, so 50 files
     * add 2.0 per call.
     */
    void updateRestoreProgress(float progress, ContentInformation contentInfo) {
        float currentStatus = contentInfo.getRestoreProgress();
        switch (contentInfo.getContentType()) {
            case APPLICATION_DATA:
            case CONTACTS:
                progress = currentStatus + ((1.0f / contentInfo.getFileCount())
                        * 100.0f);
                break;
            case CONTACTS_AND_CALL_LOG:
            case CONVERSATIONS:
            case ALARMS:
            case CALENDAR:
            case CALL_LOG:
            default:
                break;
        }

        mRestoreProgress = progress;
    }

    /**
     * The progress argument matters only for conversations; the other branches step down from the
     * item's stored remaining time once per call.
     */
    void updateRemainingRestoreTime(double progress, ContentInformation contentInfo) {
        double currentRemainingTime = contentInfo.getRemainingRestoreTime();
        switch (contentInfo.getContentType()) {
            case APPLICATION_DATA:
                // Each call removes one file's share divided by the data factor: an estimate of
                // 3.0, 8 files and factor 1.5 remove 0.25.
                currentRemainingTime = currentRemainingTime - mEstimatedRestoreTime
                        / contentInfo.getFileCount() / mDataRestoreFactor;
                break;
            case CONTACTS:
            case CALL_LOG:
                // An estimate of 12 over 120 files removes 0.1 per call.
                currentRemainingTime = currentRemainingTime
                        - mEstimatedRestoreTime / contentInfo.getFileCount();
                break;
            case CONVERSATIONS:
                // Recomputed from the full estimate instead of stepped: an estimate of 14 at
                // progress 25 leaves 14 - 3.5 = 10.5.
                currentRemainingTime = mEstimatedRestoreTime - mEstimatedRestoreTime
                        * progress / 100.0;
                break;
            case CONTACTS_AND_CALL_LOG:
            case ALARMS:
            case CALENDAR:
            default:
                // These types report zero remaining time from the first update on.
                currentRemainingTime = 0.0;
                break;
        }
        mRemainingRestoreTime = currentRemainingTime;
    }
}
