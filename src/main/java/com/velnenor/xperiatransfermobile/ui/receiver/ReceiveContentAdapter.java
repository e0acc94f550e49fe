/*
 * Lists the received content during a transfer and shows each row's transfer state, adding a faked
 * merge progress bar for items that need a merge after transfer. Each adapter position owns one
 * FakedProgressEngine, created in addAll whenever the item count changes. In getView, once a merge
 * item's transfer is done, the adapter registers itself on that position's engine, starts the
 * engine and remembers the row holder. onCompleted then swaps finished rows to the tick state and
 * unregisters. getCurrentTotalProgress combines the real transfer bytes with the faked merge
 * progress into one percentage.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.ContentDatabase;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.ui.adapter.ContentAdapter;
import com.velnenor.xperiatransfermobile.ui.custom.FakedProgressEngine;
import com.velnenor.xperiatransfermobile.ui.custom.FakedProgressListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ReceiveContentAdapter extends ContentAdapter implements
        FakedProgressListener {
    /**
     * Positions whose engine currently has this adapter as listener, mapped to the row holder to
     * update when that engine completes; onCompleted removes each entry once its engine is done.
     */
    private Map<Integer, ContentHolder> mFPEListenersPositions = new HashMap<Integer, ContentHolder>();
    /**
     * Indexed by adapter position, so its length must equal getCount() before getView or
     * getCurrentTotalProgress read it.
     */
    private FakedProgressEngine[] mFakedProgressEngines;

    /**
     * Constructor creating a ReceiveContentAdapter.
     * The adapter shows the content shared during the transfer and the current progress.
     *
     * @param context The base context of the application.
     */
    public ReceiveContentAdapter(Context context) {
        super(context);
        mContentController.addContentObserver(this, ContentDatabase.ObserverType.TRANSFER);
    }

    @Override
    public void addAll(Collection<? extends ContentInformation> collection) {
        super.addAll(collection);

        // Engines are rebuilt only when the count changes, so adding a collection of the same size
        // keeps the existing engines and their progress.
        if (mFakedProgressEngines == null
                || mFakedProgressEngines.length != getCount()) {
            mFakedProgressEngines = new FakedProgressEngine[getCount()];
            for (int i = 0; i < mFakedProgressEngines.length; ++i) {
                mFakedProgressEngines[i] = new FakedProgressEngine();
                mFakedProgressEngines[i].setUpdateIterationDuration(500);
            }
        }
    }

    @Override
    public int getCurrentTotalProgress() {
        int elementCount = getCount();
        double currentBytesProcessed = 0;
        double totalBytes = 0;
        for (int i = 0; i < elementCount; ++i) {
            ContentInformation contentInformation = getItem(i);
            // Relies on addAll having sized the engine array to the current count.
            FakedProgressEngine fpe = mFakedProgressEngines[i];

            // Content that requires a merge also counts the faked merge progress
            // on top of the transfer progress.
            if (contentInformation.requiresMerge()) {
                // A merge item counts its size twice, once weighted by the faked merge fraction
                // and once by the real bytes below. Example: a plain 100-byte item with 50 bytes
                // done and a merge item of 200 bytes fully transferred with its engine at half
                // gives (50 + 100 + 200) / (100 + 200 + 200) = 70.
                currentBytesProcessed +=
                    (contentInformation.getTotalFileSize()
                     * (((double) fpe.getProgress()) / fpe.getMaxProgress()));
                totalBytes += contentInformation.getTotalFileSize();
            }

            currentBytesProcessed += contentInformation.getTotalBytesProcessed();
            totalBytes += contentInformation.getTotalFileSize();
        }

        // An empty list reports 100 rather than dividing 0 by 0.
        return (elementCount > 0 ? (int) ((currentBytesProcessed / totalBytes) * 100) : 100);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowview = convertView;
        if (null == rowview) {
            // A new row is built by the inherited overload; a recycled row brings its holder back
            // through its tag.
            rowview = getView(parent);
        } else {
            mContentHolder = (ContentHolder) rowview.getTag();
        }
        // update data
        ContentInformation content = getItem(position);
        if (null != content) {
            setCommonContent(content);
            mContentHolder.checkBox.setVisibility(View.GONE);
            if (content.isImportDone()) {
                hideCountSizeVisibility();
                // A position in the map has a running merge engine, so it animates to completion
                // and onCompleted shows the tick later; any other finished item jumps straight to
                // the tick state.
                if (mFPEListenersPositions.containsKey(position) && content.requiresMerge()) {
                    mFakedProgressEngines[position].setCompletedWithAnimation();
                } else {
                    mFakedProgressEngines[position].setCompleted();
                    setContentImportedVisibility(mContentHolder);
                }
            } else if (isTransferInterrupted && !content.isTranferDone()) {
                mContentHolder.progressBar.setVisibility(View.GONE);
                mContentHolder.fakedProgressBar.setVisibility(View.GONE);
                setItemCountVisibility(mContentHolder);
                mContentHolder.statusImage.setImageResource(R.drawable.ic_cross);
                mContentHolder.statusImage.setVisibility(View.VISIBLE);
            } else {
                hideCountSizeVisibility();
                mContentHolder.progressBar.setProgress(content.getProgress());
                mContentHolder.progressBar.setVisibility(View.VISIBLE);

                if (content.requiresMerge()) {
                    // The merge engine starts only after the transfer part is done; until then the
                    // faked bar is attached but idle.
                    if (content.isTranferDone()) {
                        mFakedProgressEngines[position].addListener(this);
                        // The holder is read from the row's tag so onCompleted can update this row
                        // without knowing its position.
                        mFPEListenersPositions.put(position, (ContentHolder) rowview.getTag());
                        mFakedProgressEngines[position].start();
                    }
                    mContentHolder.fakedProgressBar
                    .setFakedProgressEngine(mFakedProgressEngines[position]);
                    mContentHolder.fakedProgressBar.setVisibility(View.VISIBLE);
                } else {
                    mContentHolder.fakedProgressBar.setVisibility(View.GONE);
                }

                mContentHolder.statusImage.setVisibility(View.GONE);
            }
        }

        return rowview;
    }

    private void hideCountSizeVisibility() {
        mContentHolder.contentItemCount.setVisibility(View.GONE);
        mContentHolder.contentSize.setVisibility(View.GONE);
        mContentHolder.countSizeDivider.setVisibility(View.GONE);
        mContentHolder.smsMmsContainer.setVisibility(View.GONE);
    }

    private void setContentImportedVisibility(ContentHolder contentHolder) {
        contentHolder.progressBar.setVisibility(View.GONE);
        contentHolder.fakedProgressBar.setVisibility(View.GONE);
        // After the whole transfer the row shows its item count; before that it shows the success
        // text.
        if (isTransferDone()) {
            setItemCountVisibility(contentHolder);
        } else {
            setContentString(R.string.receiver_transfer_transferred_successfully);
        }
        contentHolder.statusImage.setImageResource(R.drawable.ic_tick);
        contentHolder.statusImage.setVisibility(View.VISIBLE);
        notifyDataSetChanged();
    }

    @Override
    public void onProgressUpdate(int newProgress) {
        // Only completion of the faked progress is handled.
    }

    @Override
    public void onCompleted() {
        // The completion callback carries no position, so every tracked engine is checked, and the
        // iterator's remove drops finished entries while iterating.
        Iterator<Map.Entry<Integer, ContentHolder>> iterator = mFPEListenersPositions.entrySet()
                .iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, ContentHolder> pair = (Map.Entry<Integer, ContentHolder>) iterator
                    .next();
            if (mFakedProgressEngines[pair.getKey()].isCompleted()) {
                setContentImportedVisibility(pair.getValue());
                mFakedProgressEngines[pair.getKey()].removeListener(this);
                iterator.remove();
            }
        }
    }

}
