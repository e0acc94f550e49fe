/*
 * Adapts the base progress view to SD card transfers by keeping one TransferStatus that every
 * override consults. updateStatus stores the new status first and then triggers a refresh, the
 * restore display or a timer stop, so later calls to statusMessage, pickColor, contentTitleFor,
 * isActive and isDownloadOrNew all see that status. contentTitleFor starts the message timer when
 * extraction begins. The timer stops on an upload title or on TRANSFER_DONE.
 */
package com.velnenor.xperiatransfermobile.ui.custom.progress;

import android.content.Context;
import android.util.AttributeSet;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.TransferStatus;

/**
 * Progress view for an SD card transfer. The current TransferStatus drives the status text,
 * colours, titles and the message timer.
 */
public class SdCardContentProgressView extends BaseContentProgressView {

    /**
     * Starts as TRANSFER_STARTED. isActive treats that status as inactive, and statusMessage
     * returns an empty string for it.
     */
    private TransferStatus status = TransferStatus.TRANSFER_STARTED;

    public SdCardContentProgressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateStatus(final TransferStatus newStatus, final Object data) {
        // The status is assigned before the switch, so the calls below already see it.
        status = newStatus;
        switch (newStatus) {
            case TRANSFER_IN_PROGRESS:
                postUpdate();
                break;
            case EXTRACTION_IN_PROGRESS:
                // Entering extraction passes the pending content to onContentReady before an
                // update is posted.
                onContentReady(pendingContent);
                postUpdate();
                break;
            case RESTORING_IN_PROGRESS:
                showRestoring();
                break;
            case TRANSFER_DONE:
                stopTimer();
                break;
            // Other statuses, such as EXTRACTION_STARTED, only record the new status.
            default:
                break;
        }
    }

    @Override
    protected String statusMessage() {
        String message = "";
        switch (this.status) {
            case EXTRACTION_STARTED:
            case EXTRACTION_IN_PROGRESS:
                message = extractionMessage(messageIndex % 5);
                break;
            case RESTORING_IN_PROGRESS:
                message = restoreMessage(messageIndex % 3);
                break;
            default:
                break;
        }
        return message;
    }

    @Override
    protected int pickColor(final boolean border) {
        // Only TRANSFER_IN_PROGRESS depends on uploading. Extraction always uses the sender
        // colour. Every other status uses dark grey for borders and the title colour otherwise.
        final int color;
        switch (status) {
            case TRANSFER_IN_PROGRESS:
                if (uploading) {
                    color = getResources().getColor(R.color.sender_main_color);
                } else {
                    color = getResources().getColor(R.color.receiver_main_color);
                }
                break;
            case EXTRACTION_IN_PROGRESS:
                color = getResources().getColor(R.color.sender_main_color);
                break;
            default:
                if (border) {
                    color = getResources().getColor(R.color.dark_grey);
                } else {
                    color = getResources().getColor(R.color.title_text_color);
                }
                break;
        }
        return color;
    }

    @Override
    protected boolean isDownloadOrNew(final ContentItem content) {
        // Content counts as downloaded or new once its extraction is done, and any content counts
        // while the transfer itself is in progress.
        return content.isExtractionDone() || status == TransferStatus.TRANSFER_IN_PROGRESS;
    }

    @Override
    protected boolean isActive() {
        // Covers the transfer and both extraction states. TRANSFER_STARTED, restoring and done all
        // count as inactive.
        return status == TransferStatus.TRANSFER_IN_PROGRESS
                || status == TransferStatus.EXTRACTION_IN_PROGRESS
                || status == TransferStatus.EXTRACTION_STARTED;
    }

    @Override
    protected String contentTitleFor(final ContentItem content) {
        // Returns null for statuses without a title, and during extraction once the timer is
        // already running.
        String title = null;
        switch (status) {
            case TRANSFER_IN_PROGRESS:
                title = getResources().getString(
                        R.string.transfer_in_progress_screen_uploading_content,
                        getResources().getString(content.getContentType().getTitleRes(true)));
                // Reaching the upload phase stops the rotating message timer.
                stopTimer();
                break;
            case EXTRACTION_IN_PROGRESS:
                // timerStarted makes the first-message title appear once, at the moment the timer
                // starts; later extraction calls return null.
                if (!timerStarted) {
                    title = getResources().getString(R.string.transfer_in_progress_screen_extracting_content_first_message);
                    startTimer();
                }
            default:
                break;
        }

        return title;
    }

    @Override
    protected int progressLabel() {
        return R.string.transfer_in_progress_screen_transferring;
    }
}
