/*
 * Shows cloud transfer progress for one content item at a time. The display has a
 * CircleProgressBar, a status line with the transferred and total size, a percent or extraction
 * count, an estimated time, and the item's icon and text. setState switches between download,
 * upload and paused colours. setCloudStatus turns a CloudTransferStatus into styled text and posts
 * a redraw. updateContent posts the given item and starts a thread that runs statusRunnable. Work
 * from other threads reaches the views through the single Handler; its runnables and its callback
 * each hold this view. updateProgress starts a one-minute Timer while an upload item is still
 * being extracted and stops it once the item is ready.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.TransferContent;
import com.velnenor.xperiatransfermobile.content.cloud.CloudTransferStatus;
import com.velnenor.xperiatransfermobile.ui.receiver.ReceiverState;
import com.velnenor.xperiatransfermobile.util.ColoredTypefaceSpan;
import com.velnenor.xperiatransfermobile.util.TimeFormatter;

import java.util.Timer;

public class ContentProgressView extends RelativeLayout {

    static final String TAG = ContentProgressView.class.getSimpleName();

    private Typeface typeface;

    /**
     * Starts as INITIAL, so the first setState call with any other value runs its switch.
     */
    private ReceiverState state = ReceiverState.INITIAL;

    CircleProgressBar progressBar;

    private TextView estimatedTimeView;

    private TextView countView;

    TextView sizeView;

    TextView textView;

    private ImageView iconView;

    /**
     * The last styled status line; it is replaced only when the transferred size is found in the
     * new text.
     */
    SpannableStringBuilder statusText;

    private TransferContent currentContent;

    private String statusMessage;

    private boolean paused;

    TransferContent pendingContent;

    CloudTransferStatus cloudStatus = new CloudTransferStatus();

    /**
     * The last percent shown for a ready item, after it has been raised to at least 1.
     */
    int lastPercent = 0;

    int pendingCount = 0;

    private long estimatedTime;

    /**
     * The transferred byte count from the previous setCloudStatus call; a larger new value
     * switches the bar to determinate.
     */
    private long lastProgress;

    private Timer timer;

    /**
     * Chooses the upload or download wording in setCloudStatus; only setState changes it.
     */
    boolean uploading;

    private Runnable updateContentRunnable = new UpdateContentRunnable(this);

    private Runnable statusRunnable = new StatusRunnable(this);

    Runnable timerRunnable = new TimerRunnable(this);

    private Handler.Callback handlerCallback = new HandlerCallback(this);

    /**
     * Uses the looper of the thread that constructs the view, so posted runnables run on that
     * thread.
     */
    Handler handler = new Handler(handlerCallback);

    public ContentProgressView(Context context, AttributeSet attr) {
        super(context, attr);

        View view = LayoutInflater.from(context).inflate(R.layout.content_progress_view, this, true);

        bindViews(view);

        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

        progressBar.setProgress(0.0f);
    }

    public void setState(ReceiverState state) {
        // A repeated state is ignored, so colours and content are refreshed only when the state
        // changes.
        if (state == this.state) {
            return;
        }

        this.state = state;

        switch (state) {
            // updateContent(null) posts nothing, but it still starts the status thread.
            case DOWNLOADING:
                uploading = false;
                updateColors();
                updateContent(null);
                break;

            // UPLOADING sets the flag and refreshes content, then shares the colour update with
            // PAUSED. PAUSED leaves uploading unchanged, so a paused transfer keeps the wording of
            // its direction.
            case UPLOADING:
                uploading = true;
                updateContent(null);
                // falls through to update the colors
            case PAUSED:
                updateColors();
                break;
            // Any other state only updates the stored value.
            default:
                break;
        }

    }

    public void updateContent(TransferContent content) {
        // A non-null item is handed to the handler's thread; a new status thread is started on
        // every call, whatever the argument.
        if (content != null) {
            handler.post(new ContentPostRunnable(this, content));
        }
        new Thread(statusRunnable).start();
    }

    public void setCloudStatus(CloudTransferStatus status) {
        cloudStatus = status;
        // A null status is stored, but nothing else happens.
        if (cloudStatus != null) {
            if (cloudStatus.getTransferredSize() > lastProgress) {
                // The first report with any bytes makes the bar determinate, since lastProgress
                // starts at 0.
                progressBar.setIndeterminate(false);
            }

            String totalSizeStr =
                    Formatter.formatFileSize(getContext(), cloudStatus.getTotalSize());
            String transferredSizeStr =
                    Formatter.formatFileSize(getContext(), cloudStatus.getTransferredSize());

            int resourceId =
                    uploading ? R.string.xt_cloud_upload_in_progress_screen_uploading
                              : R.string.xt_cloud_download_in_progress_screen_downloading;
            String fullText =
                    getContext().getString(resourceId, transferredSizeStr, totalSizeStr);

            // indexOf finds the first occurrence, so if both sizes format to the same string, the
            // one that comes first in the template is highlighted.
            int startIndex = fullText.indexOf(transferredSizeStr);
            // Uses the colour of the current state; the title text colour covers INITIAL and any
            // other state.
            int textColor =
                    state == ReceiverState.DOWNLOADING ? getResources().getColor(
                            R.color.receiver_main_color)
                            : state == ReceiverState.UPLOADING ? getResources().getColor(
                                    R.color.sender_main_color)
                                  : state == ReceiverState.PAUSED ? getResources().getColor(
                                          R.color.dark_grey)
                                    : getResources().getColor(R.color.title_text_color);

            if (startIndex >= 0) {
                SpannableStringBuilder spanString = new SpannableStringBuilder(fullText);
                // Example: with "1.2 MB" of "5.0 MB", only the "1.2 MB" part gets the bold
                // typeface and the state colour.
                spanString.setSpan(new ColoredTypefaceSpan(typeface, textColor), startIndex,
                        startIndex + (transferredSizeStr.length()),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                statusText = spanString;
            }
            lastProgress = cloudStatus.getTransferredSize();

            // The redraw is posted, so it runs on the handler's thread even when this method is
            // called from a worker thread.
            handler.post(updateContentRunnable);
        }
    }

    public void setStatusText(int visibility, String status) {
        // Changes views directly, so callers must be on the UI thread.
        iconView.setVisibility(visibility);
        textView.setText(status);
    }

    public CloudTransferStatus getCloudStatus() {
        return cloudStatus;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public CircleProgressBar getProgressBar() {
        return progressBar;
    }

    private void updateColors() {
        // Gives the ring, the count and the estimated time one colour per state; any other state
        // leaves the colours as they were.
        switch (state) {
            case DOWNLOADING:
                progressBar.setColor(getResources().getColor(R.color.receiver_main_color));
                countView.setTextColor(getResources().getColor(R.color.receiver_main_color));
                estimatedTimeView.setTextColor(getResources().getColor(R.color.receiver_main_color));
                break;
            case UPLOADING:
                progressBar.setColor(getResources().getColor(R.color.sender_main_color));
                countView.setTextColor(getResources().getColor(R.color.sender_main_color));
                estimatedTimeView.setTextColor(getResources().getColor(R.color.sender_main_color));
                break;
            case PAUSED:
                progressBar.setColor(getResources().getColor(R.color.dark_grey));
                countView.setTextColor(getResources().getColor(R.color.dark_grey));
                estimatedTimeView.setTextColor(getResources().getColor(R.color.dark_grey));
            default:
                break;
        }
    }

    private void bindViews(View v) {
        estimatedTimeView = (TextView) v.findViewById(R.id.estimated_time);
        progressBar = (CircleProgressBar) v.findViewById(R.id.content_progress_bar);
        sizeView = (TextView) v.findViewById(R.id.content_size);
        countView = (TextView) v.findViewById(R.id.content_count);
        textView = (TextView) v.findViewById(R.id.content_text);
        iconView = (ImageView) v.findViewById(R.id.content_icon);
    }

    final void updateEstimatedTime() {
        // Does nothing while the view is hidden; setEstimatedTime makes it visible before calling
        // here.
        if (estimatedTimeView.getVisibility() == View.VISIBLE) {
            Context c = getContext();
            String number =
                    TimeFormatter.formatRemainingTime(getContext(), cloudStatus.getRemainingTime(),
                            cloudStatus.getTotalSize());
            String fullText =
                    c.getString(R.string.xt_cloud_upload_in_progress_screen_estimated_time, number);
            estimatedTimeView.setText(fullText);
        }
    }

    private void updateProgress(int percent, TransferContent content) {
        // Download items always count as ready; upload items are ready only when the content says
        // so.
        boolean ready = content.isReady() || state == ReceiverState.DOWNLOADING;

        // Compares by reference, so the text and icon are rebuilt only for a different object or
        // when the text is empty.
        if (currentContent == null || currentContent != content || TextUtils.isEmpty(textView.getText())) {
            String text = null;
            currentContent = content;

            switch (state) {
                case DOWNLOADING:
                    String contentName =
                            getResources().getString(content.getCategory().getNameRes(true));
                    text =
                            getResources()
                                    .getString(
                                            R.string.xt_cloud_download_in_progress_screen_downloading_content,
                                            contentName);
                    break;
                case UPLOADING:
                    if (ready) {
                        contentName =
                                getResources().getString(content.getCategory().getNameRes(true));
                        text =
                                getResources()
                                        .getString(
                                                R.string.xt_cloud_upload_in_progress_screen_uploading_content,
                                                contentName);
                        // Extraction is over for this item, so the periodic timer is no longer
                        // needed.
                        stopTimer();
                    }
                    else {
                        text =
                                getResources()
                                        .getString(
                                                R.string.xt_cloud_upload_in_progress_screen_extracting_content_first_message);
                        // Restarts the one-minute timer while the item is still being extracted.
                        startTimer();

                    }

                    break;

                default:
                    break;
            }

            statusMessage = text;

            // Other states give null text, so the previous text and icon stay.
            if (!TextUtils.isEmpty(text)) {
                textView.setText(text);
                iconView.setImageResource(content.getCategory().getIconRes());
            }
        }

        if (state == ReceiverState.UPLOADING || state == ReceiverState.DOWNLOADING) {
            String value;

            if (ready) {

                // Shows at least 1 percent, so a ready item never appears at 0.
                if (percent < 1)
                    percent = 1;

                lastPercent = percent;

                sizeView.setVisibility(View.VISIBLE);
                value =
                        getResources()
                                .getString(
                                        R.string.xt_cloud_upload_in_progress_screen_uploading_content_percent,
                                        percent);
                countView.setText(value);
            }
            else {

                // While extracting there is no size to show, so the count shows extracted and
                // total item counts instead.
                sizeView.setVisibility(View.GONE);
                value =
                        getResources()
                                .getString(
                                        R.string.xt_cloud_upload_in_progress_screen_extracting,
                                        content.getExtractedCount(), content.getTotalCount());
                countView.setText(value);
            }
            // Shows the message only in determinate mode, and clears the paused flag when it does.
            if (!progressBar.isIndeterminate() && statusMessage != null) {
                paused = false;
                setStatusText(View.VISIBLE, statusMessage);
            }

            // An item that is still extracting passes its percent through without the minimum of
            // 1.
            progressBar.setProgress(percent);
        }
    }

    private void setEstimatedTime(long timeInMinutes) {
        estimatedTime = timeInMinutes;
        estimatedTimeView.setVisibility(View.VISIBLE);
        updateEstimatedTime();
    }

    public void setPendingContent(TransferContent content) {
        pendingContent = content;
    }

    public void startTimer() {
        // Fires first after one minute and then every minute: 1 * 60 * 1000 = 60000 ms. Each call
        // cancels any running Timer and creates a new one.
        stopTimer();
        timer = new Timer();
        timer.schedule(new ElapsedTimerTask(this), 1 * 60 * 1000, 1 * 60 * 1000);
    }

    public void stopTimer() {
        // Cancels the running Timer and clears the field.
        if (timer != null)
            timer.cancel();
        timer = null;
    }
}
