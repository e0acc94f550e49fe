/*
 * Shared base for a circular per-content progress panel. It inflates one layout and turns byte
 * counts, content items and timer ticks into label text and ring progress. Subclasses supply the
 * state-dependent parts through the abstract hooks: label resource, colour, title, whether content
 * counts as downloading, and whether updates are shown. Refreshes go through a Handler created
 * with the view, so background callers reach the views by posted runnables. Methods such as
 * setStatus and updateContent change views directly, so they must run on the thread that owns the
 * views. A one-minute Timer and the messageIndex and extractionStep counters carry state between
 * calls.
 */
package com.velnenor.xperiatransfermobile.ui.custom.progress;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.TransferProgress2;
import com.velnenor.xperiatransfermobile.util.ColoredTypefaceSpan;
import com.velnenor.xperiatransfermobile.util.TransferTimeFormatter;

import java.util.Timer;

abstract public class BaseContentProgressView
        extends RelativeLayout {
    protected TextView estimatedTimeView;
    protected TextView contentSizeView;
    protected TextView contentCountView;
    protected TextView contentTextView;
    protected ImageView contentIconView;
    protected CircleProgressBar progressBar;
    protected SpannableStringBuilder statusText;
    /**
     * Declared above handler on purpose, because field initializers run in textual order and the
     * handler at the bottom would otherwise receive null.
     */
    final private Handler.Callback callback = new MessageHandlerCallback(this);

    protected ContentItem currentContent;
    protected ContentItem pendingContent;

    /**
     * Starts as an empty object so readers such as updateEstimatedTime work before the first
     * update; updateProgressInfo ignores null, so it is never cleared that way.
     */
    protected TransferProgress2 progressInfo = new TransferProgress2();
    protected String contentTitle;

    /**
     * Bytes done at the previous update; the spinner stops once a later update exceeds it.
     */
    protected long lastBytes;
    protected boolean uploading;
    protected int extractionStep = 0;
    /**
     * Set by startTimer and not reset by stopTimer, so the subclass title hooks start the timer at
     * most once per view.
     */
    protected boolean timerStarted = false;
    /**
     * Picks the rotating message; subclasses reduce it modulo the number of messages.
     */
    protected int messageIndex = 0;

    /**
     * Once showRestoring sets this, updateContent only hides the size and icon views and returns;
     * nothing here sets it back.
     */
    private boolean restoring = false;

    private Timer timer;
    ProgressMessageListener listener;
    /**
     * The runnables are created once and reused, so removeCallbacks in onDetachedFromWindow can
     * match the same instance that was posted.
     */
    protected Runnable updateRunnable = new ProgressRefreshRunnable(this);
    protected Runnable startRunnable = new StartAnimationRunnable(this);
    protected Runnable hideRunnable = new AnimationRunnable(this);
    /**
     * Handler(Callback) binds to the Looper of the thread that constructs the view, so posted work
     * runs there.
     */
    protected final Handler handler = new Handler(callback);
    private boolean flag;
    protected final Typeface typeface;

    /**
     * Colour for the span over the bytes-done text; this class only calls it with true.
     */
    protected abstract int pickColor(boolean enabled);

    /**
     * May return null or empty, and updateContent then leaves the current title text unchanged.
     */
    protected abstract String contentTitleFor(ContentItem content);

    /**
     * True selects the percent label and shows the size view; false shows the selected-of-total
     * count.
     */
    protected abstract boolean isDownloadOrNew(ContentItem content);

    protected abstract String statusMessage();

    /**
     * When false, updateContent stops after setting the title and icon.
     */
    protected abstract boolean isActive();

    /**
     * String resource formatted with the current and total byte strings, in that order.
     */
    protected abstract int progressLabel();

    public BaseContentProgressView(Context context, AttributeSet attr) {
        super(context, attr);
        // Inflation attaches the layout to this view, and bindViews must run before progressBar is
        // used on the next lines.
        bindViews(LayoutInflater.from(context).inflate(R.layout.content_progress_view, this, true));
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        progressBar.setProgress(0);
    }

    public void setListener(final ProgressMessageListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    /**
     * A null item skips the posted content update, but the start runnable still runs, on a new
     * background thread for each call.
     */
    public void onContentReady(final ContentItem content) {
        if (content != null) {
            handler.post(new UpdateContentRunnable(this, content));
        }
        new Thread(startRunnable).start();
    }

    /**
     * Example: if the label formats to "3 MB / 10 MB", indexOf finds "3 MB" at 0 and the bold
     * coloured span covers 0 to 4.
     */
    public void updateProgressInfo(TransferProgress2 progressInfo) {
        if (progressInfo == null) {
            return;
        }
        this.progressInfo = progressInfo;

        // Any increase in bytes done switches the ring from spinning to normal progress; lastBytes
        // starts at 0, so the first positive count is enough.
        if (this.progressInfo.getBytesDone() > lastBytes) {
            progressBar.setSpinning(false);
        }
        String totalBytes = Formatter.formatFileSize(getContext(),
                this.progressInfo.getTotalBytes());
        String currentBytes = Formatter.formatFileSize(getContext(),
                this.progressInfo.getBytesDone());
        int progressRes = progressLabel();
        String text = getContext().getString(progressRes, currentBytes, totalBytes);
        int labelPos = text.indexOf(currentBytes);
        int colorId = pickColor(true);
        // When the label does not contain the current-bytes text, statusText keeps its previous
        // value.
        if (labelPos >= 0) {
            SpannableStringBuilder spannable = new SpannableStringBuilder(text);
            ColoredTypefaceSpan span;
            span = new ColoredTypefaceSpan(typeface, colorId);
            int end = labelPos + currentBytes.length();
            spannable.setSpan(span, labelPos, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            statusText = spannable;
        }
        lastBytes = this.progressInfo.getBytesDone();

        // The refresh is posted rather than run inline, so it runs on the handler's thread after
        // this call returns.
        handler.post(updateRunnable);
    }

    public void setStatus(final int visibility, final String text) {
        contentIconView.setVisibility(visibility);
        contentTextView.setText(text);
    }

    public void setUploading(final boolean uploading) {
        this.uploading = uploading;
    }

    public TransferProgress2 getProgressInfo() {
        return progressInfo;
    }

    public boolean isFlagged() {
        return flag;
    }

    /**
     * updateContent resets this to false whenever it shows the content title.
     */
    public void setFlag(final boolean flag) {
        this.flag = flag;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public CircleProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * findViewById returns null for an id missing from the layout, so every id must exist in
     * content_progress_view.
     */
    private void bindViews(View view) {
        estimatedTimeView = (TextView) view.findViewById(R.id.estimated_time);
        contentSizeView = (TextView) view.findViewById(R.id.content_size);
        contentCountView = (TextView) view.findViewById(R.id.content_count);
        contentTextView = (TextView) view.findViewById(R.id.content_text);
        contentIconView = (ImageView) view.findViewById(R.id.content_icon);
        progressBar = (CircleProgressBar) view.findViewById(R.id.content_progress_bar);
    }

    /**
     * Only stored here; CloudContentProgressView hands it to onContentReady when its state
     * changes.
     */
    public void setPendingContent(final ContentItem content) {
        this.pendingContent = content;
    }

    public void showEstimate() {
        // Visibility is set first because updateEstimatedTime writes nothing while the view is
        // hidden.
        estimatedTimeView.setVisibility(View.VISIBLE);
        updateEstimatedTime();
    }

    public void startTimer() {
        timer = new Timer();
        // The first tick comes after 60000 ms and then every 60000 ms, on the Timer's own thread
        // rather than the handler's.
        timer.schedule(new ProgressTimerTask(this), 60000L, 60000L);
        timerStarted = true;
    }

    /**
     * Cancelling stops future ticks. The listener is cleared only when a timer was created, and
     * timerStarted stays true.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            clearListener();
        }
    }

    protected void postUpdate() {
        // A new instance is posted each time, so several refreshes can queue up.
        handler.post(new ProgressRefreshRunnable(this));
    }

    protected void updateEstimatedTime() {
        if (estimatedTimeView.getVisibility() == View.VISIBLE) {
            // Formats progressInfo.getElapsed() into the estimated-time string.
            final String remainingTime =
                    TransferTimeFormatter.formatRemainingTime(getContext(),
                            progressInfo.getElapsed());
            final String estimatedTime = getContext()
                    .getString(R.string.transfer_in_progress_screen_estimated_time,
                            remainingTime);
            estimatedTimeView.setText(estimatedTime);
        }
    }

    /**
     * percentRemaining drives both the percent text and the ring, which draws 0 to 100;
     * String.format uses the default locale.
     */
    public void updateTransferProgress(final int percentRemaining,
            final long estimatedTimeRemaining) {
        final String duration = TransferTimeFormatter
                .formatRemainingTime(getContext(), estimatedTimeRemaining);
        estimatedTimeView.setText(getContext()
                .getString(R.string.transfer_in_progress_screen_estimated_time, duration));
        final String contentProgressUploading =
                getResources()
                        .getString(R.string
                                .xt_cloud_upload_in_progress_screen_uploading_content_percent,
                                String.format("%d", percentRemaining));
        contentCountView.setText(contentProgressUploading);
        progressBar.setProgress(percentRemaining);
    }

    /**
     * Steps 1 to 4 pick the later messages; 0 and any other value, including negatives or 5 and
     * above, give the first message.
     */
    protected String extractionMessage(int step) {
        switch (step) {
            case 1:
                return getResources()
                        .getString(R.string
                                .xt_cloud_upload_in_progress_screen_extracting_content_second_message);
            case 2:
                return getResources()
                        .getString(R.string
                                .xt_cloud_upload_in_progress_screen_extracting_content_third_message);
            case 3:
                return getResources()
                        .getString(R.string
                                .xt_cloud_upload_in_progress_screen_extracting_content_fourth_message);
            case 4:
                return getResources()
                        .getString(R.string
                                .xt_cloud_upload_in_progress_screen_extracting_content_fifth_message);
            case 0:
            default:
                return getResources()
                        .getString(R.string
                                .xt_cloud_upload_in_progress_screen_extracting_content_first_message);
        }
    }

    /**
     * Null is ignored. While restoring, only the size and icon are hidden. A non-empty title
     * replaces the text, and the icon changes when the item changes. Inactive states stop there;
     * otherwise the count label and ring are updated from step.
     */
    protected void updateContent(int step, final ContentItem content) {
        if (content == null) {
            return;
        }
        final boolean downloadOrNew = isDownloadOrNew(content);
        if (restoring) {
            contentSizeView.setVisibility(View.GONE);
            contentIconView.setVisibility(View.GONE);
            return;
        }
        contentTitle = contentTitleFor(content);
        if (!TextUtils.isEmpty(contentTitle)) {
            contentTextView.setText(contentTitle);
        }

        // Items are compared by reference, not equals, so a distinct but equal item still resets
        // the icon.
        if (currentContent == null || currentContent != content) {
            currentContent = content;
            contentIconView.setImageResource(
                    currentContent.getContentType().getIconRes());
        }

        if (!isActive()) {
            return;
        }

        if (downloadOrNew) {
            // Example: step 0 with 2048 bytes already done becomes 1, so the label and ring read 1
            // instead of 0 once bytes are moving.
            if (step < 1 && progressInfo != null && progressInfo.getBytesDone() > 0) {
                step = 1;
            }
            // The same step value feeds the percent label and the ring's 0 to 100 scale.
            extractionStep = step;
            contentSizeView.setVisibility(View.VISIBLE);
            contentCountView
                    .setText(getResources()
                            .getString(R.string
                                    .transfer_in_progress_screen_uploading_content_percent,
                                    step));
        } else {
            contentSizeView.setVisibility(View.GONE);
            contentCountView
                    .setText(getResources()
                            .getString(R.string.transfer_in_progress_screen_extracting,
                                    content.getSelectedCount(),
                                    content.getTotalCount()));
        }
        // The title goes into the status line only while the ring is not spinning; this also
        // clears the flag.
        if (!progressBar.isSpinning()) {
            if (contentTitle != null) {
                flag = false;
                setStatus(View.VISIBLE, contentTitle);
            }
        }
        progressBar.setProgress(step);
    }

    /**
     * Index 1 and 2 pick the later messages; 0 and anything else give the first.
     */
    protected String restoreMessage(int index) {
        switch (index) {
            case 1:
                return getResources().getString(R.string.restore_in_progress_second_message);
            case 2:
                return getResources().getString(R.string.restore_in_progress_third_message);
            case 0:
            default:
                return getResources().getString(R.string.restore_in_progress_first_message);
        }
    }

    public void showRestoring() {
        // The flag is set before the views change so that later updateContent calls keep the size
        // and icon hidden.
        restoring = true;
        setStatus(View.INVISIBLE, getResources().getString(R.string.restore_in_progress_first_message));
        contentSizeView.setVisibility(View.GONE);
        contentIconView.setVisibility(View.GONE);
    }

    /**
     * Held in listener; clearListener and stopTimer both drop it.
     */
    public interface ProgressMessageListener {
        void onMessage(String text);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a pending hide animation from running after the view leaves the window.
        handler.removeCallbacks(hideRunnable);
    }
}
