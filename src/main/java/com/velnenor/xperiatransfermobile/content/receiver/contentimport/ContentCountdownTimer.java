package com.velnenor.xperiatransfermobile.content.receiver.contentimport;

import android.os.CountDownTimer;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Implements a countdown timer for import process.
 *
 * This timer is used to control the ending of the import process after a given
 * timeout. When it finishes, the import of its content is cancelled and
 * reported as failed.
 *
 * The timer is started by the import manager when an import operation
 * is executed.
 *
 */
class ContentCountdownTimer extends CountDownTimer {

    final ContentImportManager manager;
    final String label;
    final ContentItem content;

    /**
     * Constructs a countdown timer
     *
     * @param manager The restore manager or caller
     * @param millisInFuture The countdown timeout
     * @param countDownInterval The tick positioning
     * @param label The operation label for log-purposes
     * @param content The content instance for this countdown
     */
    ContentCountdownTimer(ContentImportManager manager, long millisInFuture, long countDownInterval, String label, ContentItem content) {
        super(millisInFuture, countDownInterval);
        this.manager = manager;
        this.label = label;
        this.content = content;
    }

    /**
     * Ticks are ignored; only the timeout at the end has an effect.
     */
    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {

        TransferLogger.debug("Countdown timer for content " + label + " has finished.");

        // When app data times out, the pending home layout is released so it does not wait for an
        // install that never finishes.
        if (this.content.getContentType() == ContentType2.APPLICATION_DATA) {
            this.manager.resumePendingHomeLayout();
        }

        // The import is cancelled through the importer of its content type, then reported as
        // failed.
        switch (this.content.getContentType()) {
            case ALARMS:
                this.manager.alarmsImporter.cancelImport();
                break;
            case CALL_LOG:
                this.manager.callLogImporter.cancelImport();
                break;
            case APPLICATION_DATA:
                this.manager.applicationImporter.cancelImport();
                break;
            default:
                this.manager.calendarImporter.cancelImport(this.content);
                break;
        }
        this.manager.notifyFailed(this.content);

        // The entry is removed after firing so a later cancelCountdown for this type finds no
        // timer.
        this.manager.countdownTimers.remove(this.content.getContentType());
    }

}
