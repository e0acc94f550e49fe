/*
 * Lists iCloud backups as selectable rows and reports the user's choice through the footer button
 * of a ContentList. A row is unselectable when bit 1 of its flags is set or when its iOS major
 * version is in the unsupported list held in preferences. Selection is remembered by backupId
 * together with udid, not by position, so each rebind re-derives mSelectedPosition. selectDevice
 * stores the choice and enables the footer button. It then triggers notifyDataSetChanged so every
 * row redraws its radio state. When the list holds exactly one supported backup, binding it
 * selects it automatically.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velnenor.xperiatransfer.libsics.SiCSCloudBackup;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.custom.ContentList;
import com.velnenor.xperiatransfermobile.util.TimeIntervalUtil;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.util.ArrayList;

public class DeviceAdapter extends ArrayAdapter<SiCSCloudBackup> {

    private static final String IPAD_STRING = "iPad";
    private ContentHolder mSelectedContentHolder;
    /**
     * -1 means nothing selected yet; setContent updates it whenever it binds the selected backup.
     */
    private int mSelectedPosition = -1;
    /**
     * Together with mSelectedUdid this identifies the chosen backup; mSelectedUdid stays null
     * until a selection, so equals fails and no row matches.
     */
    private long mSelectedBackupId;
    private String mSelectedUdid;
    private ContentList mContentList;

    public DeviceAdapter(Context context, ContentList contentList) {
        super(context, R.layout.icloud_device_list_item, new ArrayList<SiCSCloudBackup>());
        mContentList = contentList;
        // The footer button stays off until selectDevice accepts a row.
        mContentList.setFooterButtonEnabled(false);
        // A scratch holder that selectDevice refills from whichever row view it is given.
        mSelectedContentHolder = new ContentHolder();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContentHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.icloud_device_list_item,
                    parent, false);
            holder = new ContentHolder();
            getContent(convertView, holder);
            convertView.setTag(holder);
        } else {
            holder = (ContentHolder) convertView.getTag();
        }

        setContent(convertView, holder, position);
        return convertView;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * The radio is visible only for complete, supported rows, so hidden-radio rows are ignored.
     * notifyDataSetChanged makes every row rebind, which unchecks rows that no longer match the
     * stored id and udid.
     */
    public void selectDevice(View v, int position) {
        getContent(v, mSelectedContentHolder);
        if (mSelectedContentHolder.selectButton.getVisibility() == View.VISIBLE) {
            mSelectedPosition = position;
            mSelectedContentHolder.selectButton.setChecked(true);
            mContentList.setFooterButtonEnabled(true);
            SiCSCloudBackup backup = getItem(position);
            mSelectedBackupId = backup.backupId;
            mSelectedUdid = backup.udid;

            notifyDataSetChanged();
        }
    }

    protected void getContent(View convertView, ContentHolder holder) {
        holder.primaryText = (TextView) convertView.findViewById(R.id.primary_text);
        holder.secondaryText = (TextView) convertView.findViewById(R.id.secondary_text);
        holder.iosVersionUnsupportedText = (TextView) convertView
                .findViewById(R.id.ios_version_not_supported_text);
        holder.selectButton = (RadioButton) convertView.findViewById(R.id.select_button);
        holder.deviceIcon = (ImageView) convertView.findViewById(R.id.device_icon);
    }

    private void setContent(View convertView, ContentHolder holder, int position) {
        SiCSCloudBackup backup = getItem(position);

        holder.primaryText.setText(getContext().getString(
                R.string.icloud_choose_device_item_name_text,
                backup.name,
                backup.device));

        // Flag bit 1 marks an incomplete backup
        boolean isIncompleteBackup = (backup.flags & 1L) == 1L;

        String deviceVersion = getIOSVersionNumber(backup);

        boolean isUnsupportedVersion = isUnsupportedIOSVersion(deviceVersion);

        if (isIncompleteBackup) {
            holder.selectButton.setVisibility(View.GONE);
            holder.iosVersionUnsupportedText.setVisibility(View.GONE);
            holder.secondaryText.setText(R.string.xt_sign_in_alert_incomplete_backup_title);
            holder.primaryText.setEnabled(false);
            holder.secondaryText.setEnabled(false);
            holder.deviceIcon.setEnabled(false);
            convertView.setEnabled(false);
        } else {
            // Both backupId and udid must match, so two backups sharing an id on different devices
            // are not confused.
            boolean isSelected = backup.backupId == mSelectedBackupId && backup.udid.equals(mSelectedUdid);
            if (isSelected) {
                holder.selectButton.setChecked(true);
                // Setting the position during binding keeps it correct if the list order changes
                // after a selection.
                mSelectedPosition = position;
            } else {
                holder.selectButton.setChecked(false);
            }
            holder.secondaryText.setText(TimeIntervalUtil.getLatestBackupString(getContext(), backup.date.getTime() * 1000L));

            // Runs on every complete row and resets visibility and enabled state that a recycled
            // incomplete row may have left behind.
            setViewEnabled(holder, convertView, isUnsupportedVersion);

            if(isUnsupportedVersion){
                // The version inserted is only the major part, for example "12" for an os string
                // of "12.4.1".
                String iosNotSupportedInfo = String.format(getContext().getResources().getString(R.string.ios_version_not_supported_info), deviceVersion);
                holder.iosVersionUnsupportedText.setText(iosNotSupportedInfo);
                holder.iosVersionUnsupportedText.setEnabled(false);
            }
        }

        // A case-sensitive substring test on the device string: any device containing "iPad" gets
        // the tablet icon.
        int deviceIconResource = backup.device.contains(IPAD_STRING) ? R.drawable.ic_tablet : R.drawable.ic_phone;
        // Only incomplete backups get the grey tint; unsupported ones keep normal colours and rely
        // on setEnabled(false).
        holder.deviceIcon.setImageDrawable(getDeviceIcon(deviceIconResource, isIncompleteBackup));

        // Auto-selects a lone supported backup. The resulting rebind finds mSelectedPosition
        // already 0, so this does not repeat. An incomplete lone backup is ignored because
        // selectDevice sees its radio hidden.
        if (position == 0 && getCount() == 1 && mSelectedPosition != position && !isUnsupportedVersion) {
            selectDevice(convertView, position);
        }
    }

    private void setViewEnabled(ContentHolder holder, View convertView, boolean isUnsupportedVersion){
        holder.primaryText.setEnabled(!isUnsupportedVersion);
        holder.secondaryText.setEnabled(!isUnsupportedVersion);
        holder.deviceIcon.setEnabled(!isUnsupportedVersion);
        holder.iosVersionUnsupportedText.setVisibility(isUnsupportedVersion ? View.VISIBLE : View.GONE);
        holder.selectButton.setVisibility(isUnsupportedVersion ? View.GONE : View.VISIBLE);
        convertView.setEnabled(!isUnsupportedVersion);
    }

    private Drawable getDeviceIcon(int drawableResource, boolean isGrayedOut) {
        Drawable drawable = getContext().getResources().getDrawable(drawableResource);
        // MULTIPLY tints the drawable's pixels by this colour.
        int color = getContext().getResources().getColor(isGrayedOut ? R.color.disable_grey : R.color.icloud_device_icons);
        drawable.setColorFilter(color,
                PorterDuff.Mode.MULTIPLY);
        return drawable;
    }

    /**
     * Keeps the text before the first dot, for example "12.4.1" becomes "12", and returns the
     * whole string when there is no dot. A null os throws NullPointerException.
     */
    private String getIOSVersionNumber(SiCSCloudBackup backup) {
        String versionString = backup.os;
        int dotIndex = versionString.indexOf(".");
        if (dotIndex == -1) {
            dotIndex = versionString.length();
        }
        return versionString.substring(0, dotIndex);
    }

    private boolean isUnsupportedIOSVersion(String version) {
        // The major version must equal an entry exactly, so "12" does not match "12.0".
        return XTPreferences.getIOSUnsupportedICloudVersions(getContext()).contains(version);
    }

        /**
         * Caches one row's views so binding avoids repeated findViewById calls.
         */
        public class ContentHolder {
            TextView primaryText;
            TextView secondaryText;
            RadioButton selectButton;
            ImageView deviceIcon;
            TextView iosVersionUnsupportedText;
        }
    }
