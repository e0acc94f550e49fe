/*
 * Base list adapter that shows one row per content type in a transfer: its name, icon, count and
 * size, or a status line explaining why it cannot be transferred. As an observer, update replaces
 * the whole item list when the content database publishes a new list, after setting permissions on
 * the items and sorting them. Rows inflated through getView(ViewGroup) get a fresh ContentHolder,
 * stored both in the row's tag and in mContentHolder. Every set and show helper writes to
 * mContentHolder, so each acts on whichever row that field currently points to. The controller is
 * the sender or receiver manager, chosen from this device's role at construction.
 */
package com.velnenor.xperiatransfermobile.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.ContentDatabase;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.ConversationsMetaData;
import com.velnenor.xperiatransfermobile.ui.custom.ContentInfoClickListener;
import com.velnenor.xperiatransfermobile.ui.custom.ContentObserver;
import com.velnenor.xperiatransfermobile.ui.custom.FakedProgressBar;
import com.velnenor.xperiatransfermobile.util.PermissionUtil;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;

/**
 * This Adapter class displays the supported content to users.
 */
public abstract class ContentAdapter extends ArrayAdapter<ContentInformation> implements ContentObserver {

    protected TransferApplication mApp;
    protected ContentHolder mContentHolder;
    /**
     * Either info-icon listener may stay null; a click on the icon then does nothing.
     */
    protected ContentInfoClickListener mUnavailableContentInfoClickListener;
    protected ContentInfoClickListener mNotMatchVersionContentInfoClickListener;
    /**
     * Chosen once in the constructor, so a later change of the device's role does not switch it.
     */
    public ContentController mContentController;

    /**
     * Define a view holder to store content information.
     */
    public static class ContentHolder {
        public TextView title;
        public View smsMmsContainer;
        public TextView smsCount;
        public TextView mmsCount;
        public TextView contentItemCount;
        public TextView contentSize;
        public View countSizeDivider;
        public ImageView image;
        public ImageView contentInfoIcon;
        public CheckBox checkBox;
        public ImageView statusImage;
        public ProgressBar progressBar;
        public FakedProgressBar fakedProgressBar;
        public TextView newItems;
        public TextView merged;
        public TextView duplicates;
    }

    public ContentAdapter(Context context) {
        // The adapter starts with an empty backing list; rows appear only after update delivers
        // content.
        super(context, R.layout.list_item, new ArrayList<ContentInformation>());
        mApp =
                (TransferApplication) context.getApplicationContext();
        if (mApp.getCommunicationManager().isSender()) {
            mContentController = mApp.getSenderManager();
        } else {
            mContentController = mApp.getReceiverManager();
        }
    }

    @Override
    public void update(Observable observable, Object data) {

        TransferLog.d("ContentAdapter update ");

        // Update when data content changed
        if (observable instanceof ContentDatabase.DataContent) {
            TransferLog.d("ContentAdapter update DataContent");
            // Clearing before addAll replaces the list rather than appending to it. The cast
            // assumes a DataContent notification always carries an ArrayList of
            // ContentInformation.
            clear();
            ArrayList<ContentInformation> contentInformations = (ArrayList<ContentInformation>) data;

            // Set user permissions
            PermissionUtil.setContentPermissions(getContext(), contentInformations);

            // Uses ContentInformation's natural ordering and reorders the caller's list in place.
            Collections.sort(contentInformations);
            addAll(contentInformations);
            TransferLog.d("ContentAdapter after addAll count: " + getCount());
        }
    }

    /**
     * Inflates a new row on every call and replaces mContentHolder, so later setter calls target
     * this new row.
     */
    protected View getView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View result = inflater.inflate(R.layout.list_item, parent, false);

        mContentHolder = new ContentHolder();
        getCommonContent(result);
        result.setTag(mContentHolder);

        return result;
    }

    protected void getCommonContent(View result) {
        mContentHolder.title = (TextView) result.findViewById(R.id.content_name);
        mContentHolder.smsMmsContainer = result.findViewById(R.id.sms_mms_container);
        mContentHolder.smsCount = (TextView) result.findViewById(R.id.sms_count);
        mContentHolder.mmsCount = (TextView) result.findViewById(R.id.mms_count);
        mContentHolder.contentItemCount = (TextView) result.findViewById(R.id.item_count);
        mContentHolder.contentSize = (TextView) result.findViewById(R.id.content_size);
        mContentHolder.countSizeDivider = result.findViewById(R.id.count_size_divider);
        mContentHolder.image = (ImageView) result.findViewById(R.id.content_image);
        mContentHolder.checkBox = (CheckBox) result.findViewById(R.id.content_checkbox);
        mContentHolder.statusImage = (ImageView) result.findViewById(R.id.content_status_image);
        mContentHolder.contentInfoIcon = (ImageView) result.findViewById(R.id.content_info_icon);
        mContentHolder.progressBar = (ProgressBar) result.findViewById(R.id.content_progressbar);
        mContentHolder.fakedProgressBar = (FakedProgressBar) result.findViewById(R.id.content_faked_progressbar);
        mContentHolder.newItems = (TextView) result.findViewById(R.id.content_new);
        mContentHolder.merged = (TextView) result.findViewById(R.id.content_merged);
        mContentHolder.duplicates = (TextView) result.findViewById(R.id.content_duplicates);
    }

    /**
     * Status checks run in priority order and the first failing one wins. For example, an item
     * that is unsupported and also has permission denied shows only the not-supported text. On any
     * early return only the title, icon and status text are set. An item passing every check keeps
     * its count and size fields untouched for the caller to fill.
     */
    protected void setCommonContent(ContentInformation item) {
        mContentHolder.title.setText(item.getContentType().getString(true));
        mContentHolder.image.setImageResource(item.getContentType().getDrawable());

        // Reset on every bind, because a reused row may have shown the icon for another item.
        mContentHolder.contentInfoIcon.setVisibility(View.GONE);

        if (!item.isSupported()) {
            setContentString(R.string.content_subtitle_not_supported_by_device);
            return;
        }

        if (item.isPermissionDenied()) {
            setContentString(R.string.permission_denied_by_user);
            return;
        }

        if (!item.isBackupManagerVersionCompatible()) {
            setContentString(R.string.content_subtitle_backup_manager_not_compatible);
            return;
        }

        if (!item.isVersionMatch()) {
            setContentString(R.string.content_subtitle_app_version_not_match);
            return;
        }

        if (!item.contentFound() || !item.isExtractionPossible()) {
            setContentString(R.string.receiver_transfer_no_items);
        }
    }

    /**
     * For conversations the metadata must be a ConversationsMetaData, or the cast throws. Other
     * types show the file count instead.
     */
    protected void setContentCountAndSize(ContentInformation contentInformation) {
        mContentHolder.contentSize.setText(getContentSizeString(contentInformation));
        
        if (contentInformation.getContentType() == Content.CONVERSATIONS) {
            // For conversations, show SMS and MMS count
            mContentHolder.smsCount
            .setText(getContext().getString(R.string.receiver_transfer_nbr_of_sms,
                    ((ConversationsMetaData) contentInformation.getMetaData()).getSmsCount()));
            mContentHolder.mmsCount
            .setText(getContext().getString(R.string.receiver_transfer_nbr_of_mms,
                    ((ConversationsMetaData) contentInformation.getMetaData()).getMmsCount()));
        } else {
            mContentHolder.contentItemCount.setText(getContentItemCountString(contentInformation));
        }
        // Visibility is decided from the title text, so the title must already be set, as
        // setCommonContent does.
        setItemCountVisibility(mContentHolder);
    }

    protected void showUnavailableInfoIcon(final ContentInformation item) {
        showContentInfoIcon(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mUnavailableContentInfoClickListener != null) {
                    mUnavailableContentInfoClickListener.onContentInfoClicked(item.getContentType());
                }
            }
        });
    }

    protected void showVersionNotMatchInfoIcon(final ContentInformation item) {
        showContentInfoIcon(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mNotMatchVersionContentInfoClickListener != null) {
                    mNotMatchVersionContentInfoClickListener.onContentInfoClicked(item.getContentType());
                }
            }
        });
    }

    protected void setItemCountVisibility(ContentHolder contentHolder) {

        // Show SMS and MMS count for Conversation
        String conversation = getContext().getString(Content.CONVERSATIONS.getString(true));
        // A row counts as conversations only when its displayed title equals the localized
        // conversations label.
        if (mContentHolder.title.getText().equals(conversation)) {
            mContentHolder.contentItemCount.setVisibility(View.GONE);
            mContentHolder.countSizeDivider.setVisibility(View.GONE);
            mContentHolder.smsMmsContainer.setVisibility(View.VISIBLE);
        } else {
            mContentHolder.contentItemCount.setVisibility(View.VISIBLE);
            mContentHolder.countSizeDivider.setVisibility(View.VISIBLE);
            mContentHolder.smsMmsContainer.setVisibility(View.GONE);
        }

        mContentHolder.contentSize.setVisibility(View.VISIBLE);
    }

    /**
     * Turns the row into a single status line. The item-count view carries the message, while
     * size, divider and SMS/MMS views are hidden.
     */
    protected void setContentString(int stringId) {
        mContentHolder.contentItemCount.setText(stringId);
        mContentHolder.contentItemCount.setVisibility(View.VISIBLE);
        mContentHolder.contentSize.setVisibility(View.GONE);
        mContentHolder.countSizeDivider.setVisibility(View.GONE);
        mContentHolder.smsMmsContainer.setVisibility(View.GONE);
    }

    /**
     * The info icon takes the checkbox's place, so a row showing it cannot be selected.
     */
    private void showContentInfoIcon(View.OnClickListener clickListener) {
        mContentHolder.checkBox.setVisibility(View.GONE);
        mContentHolder.contentInfoIcon.setVisibility(View.VISIBLE);
        mContentHolder.contentInfoIcon.setOnClickListener(clickListener);
    }

    private String getContentItemCountString(ContentInformation item) {
        return getContext().getString(R.string.receiver_transfer_nbr_of_items, item.getFileCount());
    }

    private String getContentSizeString(ContentInformation item) {
        String fileSizeString = Formatter.formatFileSize(getContext(), item.getTotalFileSize());
        String result = "";
        // When the formatter returns empty text, the size text is empty rather than a template
        // with a blank value.
        if (!TextUtils.isEmpty(fileSizeString)) {
            result = getContext().getString(R.string.receiver_transfer_size, fileSizeString);
        }
        return result;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
