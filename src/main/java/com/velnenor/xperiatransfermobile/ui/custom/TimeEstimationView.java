package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.util.ColoredTypefaceSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Basic class for calculate estimation of transfer.
 */
public class TimeEstimationView extends TextView implements Observer {

    /**
     * Posted to the view's own Handler so the text is changed on the thread that built the view,
     * not the one calling update().
     */
    Handler mHandler;
    Runnable updateRunnable = new TimeEstimationUpdater(this);
    long totalSize;
    long transferredBytes;
    /**
     * Volatile so that a write on one thread is seen by the thread started in startEstimation().
     */
    volatile boolean estimating;
    private boolean firstUpdate = true;
    private long startTimeMillis = 0;

    /**
     * Field initializers run after super(), so getContext() is already set here.
     */
    private Typeface mTypeface = Typeface.createFromAsset(getContext().getAssets(),
            "fonts/Roboto-Medium.ttf");

    /**
     * Creates an instance of this class. Observes ContentObservers.
     * @param context the application's context
     * @param attrs view attributes
     */
    public TimeEstimationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TransferApplication app = (TransferApplication) context.getApplicationContext();
        final ContentController contentController;

        if (app.getCommunicationManager().isSender()) {
            contentController = app.getSenderManager();
        } else {
            contentController = app.getReceiverManager();
        }
        // Created before the observer is registered, so an update that arrives straight away finds
        // a handler.
        mHandler = new Handler();
        contentController.addContentObserver(this, ContentObservers.ContentEvent.TRANSFER);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only content observables are handled, and their payload is assumed to be an ArrayList of
        // ContentItem.
        if (observable instanceof ContentObservers.ContentObservable) {
            ArrayList<ContentItem> list = (ArrayList<ContentItem>) data;
            // The total is summed and the estimation thread started only once, from the first
            // list; items added later never enter totalSize.
            if (firstUpdate) {
                sumTotalSize(list);
                startEstimation();
            }
            computeTransferredBytes(list);
            mHandler.post(updateRunnable);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.GONE) {
            estimating = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        estimating = false;
    }

    /**
     * Computes the total size for the items currently being transfered.
     * @param list The list from which to compute the total size
     */
    private void sumTotalSize(List<ContentItem> list) {
        totalSize = 0;
        for (ContentItem item : list) {
            totalSize += item.getSizeTotal();
        }
        firstUpdate = false;
    }

    private void startEstimation() {
        estimating = true;
        new Thread(new TimeEstimationPoller(this)).start();
    }

    /**
     * Computes the transfered size for the items currently being transfered.
     * @param list The list from which to compute the transfered size
     */
    private void computeTransferredBytes(List<ContentItem> list) {
        transferredBytes = 0;
        for (ContentItem item : list) {
            // Example: a 2,000,000 byte item at 25 percent adds 500,000. The compound assignment
            // narrows the double back to long, truncating each item's share.
            if (item.getProgressPercent() != 0) {
                // Widen to double to not lose too much precision
                double progress = ((double) item.getProgressPercent()) / 100.0;
                transferredBytes += item.getSizeTotal() * progress;
            }
        }
    }

    /**
     * Calculate the transfer speed
     * @param transferred transferred bytes
     * @param elapsedTime time stamp in milliseconds
     * @return estimated transfer speed
     */
    final float calculateTransferSpeed(long transferred, long elapsedTime) {
        // Zero means no start time yet; the first call records it and returns a guess from the
        // Wi-Fi link speed instead of a measured rate.
        if (startTimeMillis == 0) {
            startTimeMillis = elapsedTime;

            WifiManager wifiManager = (WifiManager) getContext()
                    .getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            int linkSpeed = wifiManager.getConnectionInfo().getLinkSpeed();
            // getLinkSpeed() returns -1 when unknown, so 16 is used instead; 16 gives 2,000,000 and
            // a link speed of 72 gives 9,000,000.
            int transferSpeed = linkSpeed == -1 ? 16 : linkSpeed;
            return transferSpeed * 125000f;
        } else {
            // Whole seconds since the start, never below 1; example: 3,000,000 bytes after 4,500
            // ms gives divisor 4 and 750,000.
            long divisor = Math.max(1, (elapsedTime - startTimeMillis) / 1000);
            // The result never drops below 50,000, even when little has been transferred yet.
            return Math.max(50 * 1000f, ((float) transferred) / divisor);
        }
    }

    /**
     * Display the estimated time left in String format
     * @param secondsToGo amount of time left
     */
    void showTimeLeft(int secondsToGo) {
        String timeString = getContext().getString(R.string.sender_receiver_transfer_time_left);
        String durationText = "";
        if (secondsToGo < 60) {
            durationText += " ";
            durationText += getContext().getString(
                    R.string.sender_receiver_transfer_time_left_less_than_minute);
        } else {
            // Seconds are dropped; example: 3,725 gives 1 hour and 2 minutes, and 3,600 shows only
            // the hour part.
            int hours = secondsToGo / 3600;
            int minutes = (secondsToGo - hours * 3600) / 60;
            // Hours above 100 clear the text instead of showing a time.
            if (hours < 0 || hours > 100) {
                setText("");
                return;
            }
            if (hours != 0) {
                durationText += " ";
                durationText += getContext().getString(
                        R.string.sender_receiver_transfer_time_left_hour, hours);
            }
            if (minutes != 0) {
                durationText += " ";
                durationText += getContext().getString(
                        R.string.sender_receiver_transfer_time_left_min, minutes);
            }
        }

        timeString += durationText;

        // The span covers the duration text including its leading space, so only that part takes
        // the medium typeface.
        int foundDuration = timeString.indexOf(durationText);
        SpannableStringBuilder spannable = new SpannableStringBuilder(timeString);

        final ColoredTypefaceSpan span = new ColoredTypefaceSpan(mTypeface);

        spannable.setSpan(span, foundDuration, durationText.length() + foundDuration,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        setText(spannable);

    }
}
