/*
 * Drives the shared progress panel from a TransferState value. setState records each new state and
 * starts content, refresh or restore updates. The overridden hooks read that state to choose the
 * title, colour and rotating message, and whether content updates are shown. The upload or
 * download byte label follows the inherited uploading flag, not the state. In EXTRACTING, the
 * first title request starts the one-minute timer, and UPLOADING stops it.
 */
package com.velnenor.xperiatransfermobile.ui.custom.progress;

import android.content.Context;
import android.util.AttributeSet;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.ui.receiver.TransferState;

public class CloudContentProgressView
        extends BaseContentProgressView {
    /**
     * In the starting INITIAL state, isActive is false and no title is produced.
     */
    private TransferState state = TransferState.INITIAL;
    /**
     * Kept separately from the base class field; the reset in updateContent writes the base field,
     * not this one.
     */
    private boolean flag;

    @Override
    protected int progressLabel() {
        // The choice depends on setUploading, not on state.
        return uploading
                ? R.string.xt_cloud_upload_in_progress_screen_uploading
                : R.string.xt_cloud_download_in_progress_screen_downloading;
    }

    @Override
    protected String statusMessage() {
        switch (state) {
            case RESTORING:
                return getContext().getString(R.string.xtm_restoring_text);
            case EXTRACTING:
                // Modulo 5 keeps the index within extractionMessage's five messages; for example,
                // 7 gives 2, the third message.
                return extractionMessage(messageIndex % 5);
            default:
                return "";
        }
    }

    @Override
    public boolean isFlagged() {
        return flag;
    }

    @Override
    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    @Override
    protected int pickColor(boolean enabled) {
        switch (state) {
            case EXTRACTING:
            case UPLOADING:
                return getResources().getColor(R.color.sender_main_color);
            case DOWNLOADING:
                return getResources().getColor(R.color.receiver_main_color);
            case PAUSED:
                return getResources().getColor(R.color.dark_grey);
            case INITIAL:
            default:
                return getResources().
                        getColor(enabled ? R.color.dark_grey : R.color.title_text_color);
        }
    }

    @Override
    protected boolean isDownloadOrNew(ContentItem content) {
        // Treated as downloading when extraction has finished or the state is DOWNLOADING.
        return content.isExtractionDone() || state == TransferState.DOWNLOADING;
    }

    @Override
    protected boolean isActive() {
        return state == TransferState.EXTRACTING
                || state == TransferState.DOWNLOADING
                || state == TransferState.UPLOADING;
    }

    @Override
    protected String contentTitleFor(ContentItem content) {
        switch (state) {
            case EXTRACTING:
                // Only the first EXTRACTING call starts the timer and returns the first extraction
                // message. Later calls break out to null, so updateContent keeps the title already
                // shown.
                if (timerStarted) {
                    break;
                }
                startTimer();
                return
                        getResources()
                                .getString(
                                        R.string
                                                .xt_cloud_upload_in_progress_screen_extracting_content_first_message);
            case UPLOADING:
                // Entering the upload phase stops the extraction timer before the per-type upload
                // title is built.
                stopTimer();
                return
                        getResources()
                                .getString(
                                        R.string
                                                .xt_cloud_upload_in_progress_screen_uploading_content,
                                        getResources()
                                                .getString(content.getContentType().getTitleRes(true)));
            case DOWNLOADING:
                return
                        getResources()
                                .getString(
                                        R.string
                                                .xt_cloud_download_in_progress_screen_downloading_content,
                                        getResources()
                                                .getString(content.getContentType().getTitleRes(true)));
            case RESTORING:
                return
                        getResources()
                                .getString(R.string.xtm_restoring_text,
                                        getResources()
                                                .getString(content.getContentType().getTitleRes(true)));
            case INITIAL:
        }
        // INITIAL, PAUSED and unlisted states have no title.
        return null;
    }

    public CloudContentProgressView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * A repeated state returns early, so it does not re-run onContentReady or start another
     * background thread. The three active states pass pendingContent, which may be null; the start
     * runnable still runs in that case.
     */
    public void setState(final TransferState state) {
        if (state == this.state) {
            return;
        }
        this.state = state;
        switch (state) {
            case EXTRACTING:
            case UPLOADING:
            case DOWNLOADING:
                onContentReady(pendingContent);
                postUpdate();
                break;
            case RESTORING:
                showRestoring();
                break;
            case PAUSED:
                postUpdate();
                break;
            case INITIAL:
            default:
                // ignore
        }
    }
}
