/*
 * Shows two labels: the total size of the selected content and the free external storage, each
 * with its number styled by a span. Selection totals arrive either as Observer notifications from
 * the sender or receiver content controller, picked in the constructor by communication role, or
 * through the list-based update for iOS content. Each total change restarts countUp, which steps
 * the shown number from the old total toward the new one in about 25 steps with growing delays,
 * coloured green or red by isSpaceOk. Only the observer path tells the TransferAvailableListener
 * when that check flips.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferAvailableListener;
import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.ContentDatabase;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.IOSContentInformation;
import com.velnenor.xperiatransfermobile.util.ColoredTypefaceSpan;
import com.velnenor.xperiatransfermobile.util.StorageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The custom view showing the selected size and available space.
 */
public class SpaceAndSize extends RelativeLayout implements Observer {

    private TransferAvailableListener mTransferAvailableListener;

    private TextView mSelectedSizeView;
    private TextView mAvailableSpaceView;
    /**
     * Free external storage in bytes; zero until updateAvailableSpace runs.
     */
    private long mSpace;
    private String mAvailableSpace;
    /**
     * Target total in bytes of the current selection.
     */
    private long mFileSize = 0;
    /**
     * Number currently displayed while animating toward mFileSize.
     */
    private long mCount = 0;
    /**
     * Per-tick step; negative when the selection shrank.
     */
    private long mJump = 0;
    /**
     * Ticks since the last restart; each later tick waits three milliseconds longer.
     */
    private int mNbrOfCounts = 0;
    private boolean mIsContentSelected = false;

    /**
     * Bound to the constructing thread's looper, so countUp runs on that thread.
     */
    private Handler mHandler;

    private Typeface mTypeface;

    /**
     * {@inheritDoc}
     */
    public SpaceAndSize(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.space_size,
                this, true);

        ContentController controller;
        TransferApplication app =
                (TransferApplication) context.getApplicationContext();

        if (app.getCommunicationController().isSender()) {
            controller = app.getSenderController();
        } else {
            controller = app.getReceiverController();
        }

        mTypeface =
                Typeface.createFromAsset(getContext().getAssets(),
                "fonts/Roboto-Medium.ttf");

        mSelectedSizeView = (TextView) view.findViewById(R.id.selected_size);
        mAvailableSpaceView = (TextView) view.findViewById(R.id.available_space);
        mSpace = 0;
        mAvailableSpace = Formatter.formatFileSize(context, mSpace);

        mHandler = new Handler();
        // From here on, selection changes reach update(Observable, Object).
        controller.addContentObserver(this, ContentDatabase.ObserverType.TRANSFER);

        updateAvailableSpace();
    }

    /**
     * {@inheritDoc}<br>
     * <br>
     * This is the observer implementation used to get notifications when the selected
     * files change.
     */
    @Override
    public void update(Observable observable, Object data) {
        // Notifications from other observables are ignored.
        if (observable instanceof ContentDatabase.DataContent) {
            // Captured before the totals change so a flip of the space check can be detected
            // below.
            boolean lastSpaceOk = isSpaceOk();
            List<ContentInformation> items = (ArrayList<ContentInformation>) data;

            // Cancels any pending tick so two animation chains never step mCount at once.
            mHandler.removeCallbacks(countUp);
            // Animation restarts from the previous target, not from a mid-animation value.
            mCount = mFileSize;
            mNbrOfCounts = 0;
            mFileSize = 0;
            // Stays false for an empty list, which makes isSpaceOk false too.
            mIsContentSelected = false;

            for (ContentInformation information : items) {
                mFileSize += information.getExtractionInfo().getFileSize();
                mIsContentSelected = true;
            }

            // Integer division: going from 0 to 10,000,000 bytes steps by 400,000 over 25 ticks; a
            // change under 25 bytes gives 0 and countUp snaps to the target.
            mJump = (mFileSize - mCount) / 25;
            mHandler.post(countUp);

            if (lastSpaceOk != isSpaceOk() && mTransferAvailableListener != null) {
                mTransferAvailableListener.transferAvailabilityChanged();
            }
        }
    }

    /**
     * Sets listener to receive callback when the alignment
     * of space and file size changes.
     */
    public void addTransferAvailableListener(TransferAvailableListener transferAvailableListener) {
        // Holds one listener; a second call replaces the first.
        mTransferAvailableListener = transferAvailableListener;
    }

    /**
     * Updates the file size when transferring from iOS.
     * 
     * @param contentInfos The selected files.
     */
    public void update(List<IOSContentInformation> contentInfos) {
        // Same reset and restart as the observer path, but no availability callback is made here.
        mHandler.removeCallbacks(countUp);
        mCount = mFileSize;
        mNbrOfCounts = 0;
        mFileSize = 0;
        mIsContentSelected = false;

        for (IOSContentInformation information : contentInfos) {
            mFileSize += information.getSize();
            mIsContentSelected = true;
        }

        mJump = (mFileSize - mCount) / 25;
        mHandler.post(countUp);
    }

    /**
     * Checks if the available space is large enough to transfer the selected files.
     * 
     * @return True if there is enough space for selected files, false if not.
     */
    public boolean isSpaceOk() {
        // An empty selection never counts as fitting, even with free space.
        return mIsContentSelected && mFileSize <= mSpace;
    }

    /**
     * Checks if a file has been selected to be transferred.
     * 
     * @return True if a file has been selected for transfer, false if not.
     */
    public boolean isContentSelected() {
        return mIsContentSelected;
    }

    /**
     * Updates the available space and displays it on screen.
     */
    public void updateAvailableSpace() {
        // Reads storage again on every call, so calling this refreshes the figure.
        mSpace = StorageUtils.getExternalFreeSpace();

        mAvailableSpace = Formatter.formatFileSize(getContext(), mSpace);
        String completeString = getContext().getString(R.string.available_space,
                mAvailableSpace);
        // Finds the formatted size inside the localized sentence so only that part gets the
        // typeface span.
        int sizeStartIndex = completeString.indexOf(mAvailableSpace);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(completeString);
        spannableStringBuilder.setSpan(new ColoredTypefaceSpan(mTypeface),
                sizeStartIndex,
                sizeStartIndex + mAvailableSpace.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        mAvailableSpaceView.setText(spannableStringBuilder);
        // Runs countUp again so the selected-size colour is rechecked against the new space.
        mHandler.post(countUp);
    }

    private Runnable countUp = new Runnable() {

        @Override
        public void run() {
            // The clamps below stop at the target when a step overshoots it.
            mCount += mJump;

            if (mJump > 0) {
                mCount = mCount >= mFileSize ? mFileSize : mCount;
            } else if (mJump < 0) {
                mCount = mCount <= mFileSize ? mFileSize : mCount;
            } else {
                // Difference too small to animate
                mCount = mFileSize;
            }

            setSelectedSizeText();

            // Delays grow 3, 6, 9 ms and so on, so 25 steps take roughly 0.9 s; reaching the
            // target ends the chain.
            if (mCount != mFileSize) {
                mHandler.postDelayed(countUp, ++mNbrOfCounts * 3);
            }
        }

        private void setSelectedSizeText() {
            // Colour is recomputed on every tick from the current space check.
            int colorRes = isSpaceOk() ? R.color.green : R.color.red;
            int color = getContext().getResources().getColor(colorRes);
            String selectedSize = Formatter.formatFileSize(getContext(), mCount);
            String completeString = getContext().getString(R.string.selected_size, selectedSize);
            int sizeStartIndex = completeString.indexOf(selectedSize);

            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(completeString);
            spannableStringBuilder.setSpan(new ColoredTypefaceSpan(mTypeface, color),
                    sizeStartIndex,
                    sizeStartIndex + selectedSize.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            mSelectedSizeView.setText(spannableStringBuilder);
        }
    };
}
