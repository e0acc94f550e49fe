/*
 * Feeds the shared progress panel from TransferStatus events. onTransferEvent stores each status
 * and dispatches to content, refresh or restore updates, and the hooks read the stored status for
 * title, activity and rotating messages. Colour and byte label are fixed for every status.
 * EXTRACTION_STARTED starts the one-minute timer on its first title request, and the transfer
 * phase and final statuses stop it.
 */
package com.velnenor.xperiatransfermobile.ui.custom.progress;

import android.content.Context;
import android.util.AttributeSet;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.TransferStatus;

public class DirectContentProgressView
        extends BaseContentProgressView {
    private TransferStatus state = TransferStatus.TRANSFER_STARTED;

    public DirectContentProgressView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected int progressLabel() {
        return R.string.transfer_in_progress_screen_transferring;
    }

    @Override
    protected String statusMessage() {
        // Extraction statuses cycle through five messages and restoring through three; every other
        // status gives an empty string.
        switch (state) {
            case EXTRACTION_IN_PROGRESS:
            case EXTRACTION_STARTED:
                return extractionMessage(messageIndex % 5);
            case RESTORING_IN_PROGRESS:
                return restoreMessage(messageIndex % 3);
        }
        return "";
    }

    @Override
    protected int pickColor(boolean enabled) {
        return getResources().getColor(R.color.receiver_main_color);
    }

    @Override
    protected boolean isDownloadOrNew(ContentItem content) {
        // Counts as downloading once extraction is done or bytes are being transferred.
        return content.isExtractionDone() || state == TransferStatus.TRANSFER_IN_PROGRESS;
    }

    @Override
    protected boolean isActive() {
        return state == TransferStatus.TRANSFER_IN_PROGRESS
                || state == TransferStatus.EXTRACTION_IN_PROGRESS
                || state == TransferStatus.EXTRACTION_STARTED;
    }

    @Override
    protected String contentTitleFor(ContentItem content) {
        // Only EXTRACTION_STARTED and TRANSFER_IN_PROGRESS produce a title. Other statuses return
        // null, so the shown title stays as it was.
        switch (state) {
            case EXTRACTION_STARTED:
                if (timerStarted) {
                    break;
                }
                startTimer();
                return
                        getResources()
                                .getString(
                                        R.string
                                                .transfer_in_progress_screen_extracting_content_first_message);
            case TRANSFER_IN_PROGRESS:
                stopTimer();
                return
                        getResources()
                                .getString(
                                        R.string
                                                .transfer_in_progress_screen_uploading_content,
                                        getResources()
                                                .getString(content.getContentType().getTitleRes(true)));
            case RESTORING_IN_PROGRESS:
        }
        return null;

    }

    /**
     * Unlike setState in the cloud view, a repeated status is not skipped. The status is stored
     * first so the hooks called during dispatch see it. For the extraction statuses, payload must
     * be a ContentItem or null, or the cast throws ClassCastException.
     */
    public void onTransferEvent(final TransferStatus status, final Object payload) {
        state = status;
        switch (status) {
            case EXTRACTION_STARTED:
                onContentReady((ContentItem) payload);
                postUpdate();
                break;
            case EXTRACTION_IN_PROGRESS:
                if (payload != null) {
                    // Runs on the caller's thread with step 0, then continues into the refresh
                    // below.
                    updateContent(0, (ContentItem) payload);
                }
                // falls through
            case TRANSFER_IN_PROGRESS:
                postUpdate();
                break;
            case RESTORING_IN_PROGRESS:
                showRestoring();
                break;
            // Final statuses stop the timer, which also clears the listener when a timer exists;
            // all other statuses are ignored.
            case GOODBYE_COMPLETED:
            case CONNECTION_FAILED:
            case TRANSFER_DONE:
            case TRANSFER_FAILED:
            case TRANSFER_CANCELLED:
                stopTimer();
            default:
                // ignore;
        }
    }
}
