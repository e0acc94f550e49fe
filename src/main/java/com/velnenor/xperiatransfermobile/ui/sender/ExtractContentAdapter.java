/*
 * Backs the sender's content list and keeps each item's transfer selection in step with the
 * content controller. The adapter registers for CONTENT_INFO events when it is built. On each
 * event, update applies permissions to the reported list and resets the default selection of every
 * row that can be extracted. getView then draws each row: it is enabled only when content is
 * found, extractable, permitted, backup-manager compatible and version matched. A click on an
 * enabled row flips its selection, writes it back to the controller and tells the optional
 * listener. Call removeObserver to stop receiving events.
 */
package com.velnenor.xperiatransfermobile.ui.sender;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.receiver.ContentStatusChangedListener;
import com.velnenor.xperiatransfermobile.content.receiver.ReceiverController;
import com.velnenor.xperiatransfermobile.ui.adapter.ContentAdapter;
import com.velnenor.xperiatransfermobile.util.PermissionUtil;

import java.util.ArrayList;
import java.util.Observable;

public class ExtractContentAdapter extends ContentAdapter {


    /**
     * Drawable alpha runs from 0 to 255, so a disabled row's icon is drawn at 77/255, about 30%
     * opacity.
     */
    private static final int IMAGE_ALPHA_ENABLED = 255;
    private static final int IMAGE_ALPHA_DISABLED = 77;
    /**
     * Optional and may stay null; it is told about a row only after the user toggles that row.
     */
    ContentStatusChangedListener mContentStatusChangedListener;

    public ExtractContentAdapter(Context context) {
        super(context);

        // Registers this adapter for CONTENT_INFO events, which arrive in update; removeObserver
        // undoes this.
        mContentController.addContentObserver(this, ContentObservers.ContentEvent.CONTENT_INFO);
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        // Unchecked cast: the event data must be an ArrayList of ContentInformation or this throws
        // ClassCastException.
        ArrayList<ContentInformation> contentInformationList = (ArrayList<ContentInformation>) data;
        PermissionUtil.setContentPermissions(getContext(), contentInformationList);

        // Walks the adapter's own items, not the list passed in, and on every event overwrites any
        // earlier choice with the default. Types that require opt-in start unselected and all
        // others start selected.
        for (int i = 0; i < getCount(); i++) {
            ContentInformation contentInformation = getItem(i);

            if (contentInformation.contentFound() && contentInformation.isExtractionPossible()) {
                boolean selectedForTransfer = !contentInformation.getContentType()
                        .requiresOptIn();
                contentInformation.setSelectedForTransfer(selectedForTransfer);
                ((ReceiverController) mContentController).updateContentInformation(contentInformation);
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getView(parent);
        } else {
            // Helpers such as setItemEnabled read the shared mContentHolder field, so it must
            // point at this row's holder before they run.
            mContentHolder = (ContentHolder) convertView.getTag();
        }

        ContentInformation contentInformation = getItem(position);
        if (contentInformation != null) {
            setCommonContent(contentInformation);

            if (contentInformation.contentFound()) {
                setContentCountAndSize(contentInformation);
            }

            // Despite its name, this only decides visibility: the checkbox appears once
            // pre-extraction or extraction is done, while its ticked state comes from
            // isSelectedAndTransferable.
            final boolean checked = contentInformation.isExtractionDone();
            boolean isPreExtractionDone = contentInformation.isPreExtractionDone();
            final boolean showCheckBox = checked || isPreExtractionDone;
            final boolean enabled = (contentInformation.contentFound()
                    && contentInformation.isExtractionPossible()
                    && !contentInformation.isPermissionDenied()
                    && contentInformation.isBackupManagerVersionCompatible()
                    && contentInformation.isVersionMatch());

            mContentHolder.statusImage.setVisibility(View.GONE);
            setItemEnabled(enabled);

            mContentHolder.checkBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
            mContentHolder.checkBox.setChecked(contentInformation.isSelectedAndTransferable());

            final CheckBox checkBox = mContentHolder.checkBox;
            // A version mismatch notice takes precedence; the unavailable notice is shown only
            // when versions match, content is missing and the type enables that string.
            if (!contentInformation.isVersionMatch()) {
                showVersionNotMatchInfoIcon(contentInformation);
            } else if (!contentInformation.contentFound()
                    && contentInformation.getContentType().isUnavailableInfoStringEnabled()) {
                showUnavailableInfoIcon(contentInformation);
            }

            // A fresh listener is attached on each bind and captures enabled as computed at bind
            // time, so a disabled row ignores clicks.
            convertView.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   if (enabled) {
                                                       checkBox.performClick();
                                                       // The new selection is the inverse of the current
                                                       // transferable state; for example true becomes false
                                                       // and is then pushed to the controller.
                                                       contentInformation.setSelectedForTransfer(!contentInformation.isSelectedAndTransferable());
                                                       ((ReceiverController) mContentController).updateContentInformation(contentInformation);

                                                       if (mContentStatusChangedListener != null) {
                                                           mContentStatusChangedListener.contentHasChanged(contentInformation);
                                                       }
                                                   }
                                               }
                                           }
            );
        }

        return convertView;
    }

    @Override
    public int getCurrentTotalProgress() {
        // Always reports full progress, 100, for this list.
        return 100;
    }

    public void removeObserver() {
        mContentController.removeContentObserver(this, ContentObservers.ContentEvent.CONTENT_INFO);
    }

    private void setItemEnabled(boolean enabled) {
        mContentHolder.title.setEnabled(enabled);
        mContentHolder.contentItemCount.setEnabled(enabled);
        mContentHolder.contentSize.setEnabled(enabled);
        mContentHolder.countSizeDivider.setEnabled(enabled);
        mContentHolder.checkBox.setEnabled(enabled);
        // Alpha is set on the drawable itself, and the ImageView must already hold a drawable
        // here.
        mContentHolder.image.getDrawable().setAlpha(enabled ? IMAGE_ALPHA_ENABLED : IMAGE_ALPHA_DISABLED);
    }

}
