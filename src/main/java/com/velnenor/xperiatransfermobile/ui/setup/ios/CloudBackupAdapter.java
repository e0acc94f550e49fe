/*
 * Lists cloud backups, each with a radio button, and tracks one choice that enables the footer
 * button of the given ContentList. getView inflates a row or reuses one, binding its views into a
 * holder stored as the view tag. bindItem then fills the row. Incomplete backups are greyed out
 * with no button, and backups whose major OS version is on the unsupported list are disabled with
 * an explanatory text. The choice is kept as a position plus the backupId and udid pair, so
 * bindItem can restore the checked state after the list changes. A lone supported backup is
 * selected automatically.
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
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.BackupDateFormatter;

import java.util.ArrayList;

public class CloudBackupAdapter extends ArrayAdapter<SiCSCloudBackup> {

    /**
     * Scratch holder that selectPosition rebinds to whichever row was tapped, separate from the
     * per-row holders kept in view tags.
     */
    private CloudBackupHolder holder;
    /**
     * Index of the chosen backup, or -1 while nothing is chosen.
     */
    private int selectedPosition = -1;
    /**
     * backupId and udid together identify the chosen backup. bindItem checks a row only when both
     * match.
     */
    private long backupId;
    private String udid;
    private ContentList contentList;

    public CloudBackupAdapter(Context context, ContentList contentList) {
        super(context, R.layout.icloud_device_list_item, new ArrayList<>());
        this.contentList = contentList;
        // The footer action stays disabled until selectPosition picks a selectable row.
        this.contentList.setFooterButtonEnabled(false);
        holder = new CloudBackupHolder();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        CloudBackupHolder rowHolder;

        // Recycled rows already carry their holder in the tag, so the findViewById lookups run
        // only once per inflated row.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.icloud_device_list_item,
                    parent, false);
            rowHolder = new CloudBackupHolder();
            bindHolderViews(convertView, rowHolder);
            convertView.setTag(rowHolder);
        } else {
            rowHolder = (CloudBackupHolder)convertView.getTag();
        }

        bindItem(convertView, rowHolder, pos);

        return convertView;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void selectPosition(View view, int pos) {
        bindHolderViews(view, holder);

        // The radio button is hidden for incomplete and unsupported rows, so taps on those rows
        // change nothing.
        if (holder.selectButton.getVisibility() == View.VISIBLE) {
            selectedPosition = pos;
            holder.selectButton.setChecked(true);
            contentList.setFooterButtonEnabled(true);
            SiCSCloudBackup backup = getItem(pos);
            backupId = backup.backupId;
            udid = backup.udid;
            // The redraw lets bindItem uncheck the previously chosen row, whose identity no longer
            // matches backupId and udid.
            notifyDataSetChanged();
        }
    }

    protected void bindHolderViews(View convertView, CloudBackupHolder holder) {
        holder.primaryText = convertView.findViewById(R.id.primary_text);
        holder.secondaryText = convertView.findViewById(R.id.secondary_text);
        holder.unsupportedText = convertView.findViewById(R.id.ios_version_not_supported_text);
        holder.selectButton = convertView.findViewById(R.id.select_button);
        holder.deviceIcon = convertView.findViewById(R.id.device_icon);

    }

    private void bindItem(View view, CloudBackupHolder holder, int pos) {
        SiCSCloudBackup cloudBackup = getItem(pos);

        holder.primaryText.setText(getContext().getString(R.string.icloud_choose_device_item_name_text,
                cloudBackup.name, cloudBackup.device));

        // Flag bit 1 marks an incomplete backup
        boolean incompleteBackup = (cloudBackup.flags & 1L) == 1L;
        String version = getOsName(cloudBackup);

        boolean supported = !isUnsupportedVersion(version);

        if (incompleteBackup) {
            holder.selectButton.setVisibility(View.GONE);
            holder.unsupportedText.setVisibility(View.GONE);
            holder.secondaryText.setText(R.string.xt_sign_in_alert_incomplete_backup_title);
            holder.primaryText.setEnabled(false);
            holder.secondaryText.setEnabled(false);
            holder.deviceIcon.setEnabled(false);
            view.setEnabled(false);
        } else {
            // Before any selection udid is null, and equals with a null argument returns false, so
            // no row starts checked.
            if (cloudBackup.backupId == backupId && cloudBackup.udid.equals(udid)) {
                holder.selectButton.setChecked(true);
                // Setting selectedPosition here keeps it correct after the items are reloaded or
                // reordered.
                selectedPosition = pos;
            } else {
                holder.selectButton.setChecked(false);
            }

            // The Date's getTime value is scaled by 1000 before it reaches the date label helper.
            holder.secondaryText.setText(BackupDateFormatter.getBackupDateLabel(
                    getContext(), cloudBackup.date.getTime() * 1000L));

            setItemEnabled(holder, view, supported);

            // version holds only the major part from getOsName, so the message shows, for example,
            // 14 rather than 14.2.1.
            if (!supported) {
                String textStr = String.format(getContext().getResources().getString(
                        R.string.ios_version_not_supported_info), version);
                holder.unsupportedText.setText(textStr);
                holder.unsupportedText.setEnabled(false);
            }
        }

        // Device names containing iPad get the tablet icon, and all others get the phone icon.
        int deviceIconId = cloudBackup.device.contains("iPad") ? R.drawable.ic_tablet
                : R.drawable.ic_phone;
        holder.deviceIcon.setImageDrawable(getDeviceIcon(deviceIconId, incompleteBackup));

        // Auto-selects when the list holds exactly one supported backup. The selectedPosition
        // check stops the redraw from selectPosition's notifyDataSetChanged from selecting the row
        // again, because that redraw sets selectedPosition to pos.
        if (pos == 0 && getCount() == 1 && selectedPosition != pos && supported) {
            selectPosition(view, pos);
        }
    }

    /**
     * Unsupported rows hide the radio button and show the unsupported text, and supported rows do
     * the reverse.
     */
    private void setItemEnabled(CloudBackupHolder holder, View view, boolean supported) {

        holder.primaryText.setEnabled(supported);
        holder.secondaryText.setEnabled(supported);
        holder.deviceIcon.setEnabled(supported);
        holder.unsupportedText.setVisibility(supported ? View.GONE : View.VISIBLE);
        holder.selectButton.setVisibility(supported ? View.VISIBLE : View.GONE);

        view.setEnabled(supported);
    }

    /**
     * Tints the icon with a multiply filter, grey for incomplete backups and the device icon
     * colour otherwise.
     */
    private Drawable getDeviceIcon(int resId, boolean grayScale) {
        Drawable icon = getContext().getResources().getDrawable(resId);
        icon.setColorFilter(getContext().getResources().getColor(
                grayScale ? R.color.disable_grey : R.color.icloud_device_icons),
                PorterDuff.Mode.MULTIPLY);
        return icon;
    }

    /**
     * Keeps the text before the first dot as the major version. For example, "14.2.1" gives "14",
     * and "15" with no dot stays "15".
     */
    private String getOsName(SiCSCloudBackup cloudBackup) {
        String version = cloudBackup.os;
        int dotIndex = version.indexOf(".");
        dotIndex = dotIndex == -1 ? version.length() : dotIndex;
        return version.substring(0, dotIndex);
    }

    /**
     * Matches the major version string exactly against the stored list of unsupported versions.
     */
    private boolean isUnsupportedVersion(String version) {
        return AppPreferences.getIosUnsupportedIcloudVersions(getContext()).contains(version);
    }

    public class CloudBackupHolder {
        TextView primaryText;
        TextView secondaryText;
        RadioButton selectButton;
        ImageView deviceIcon;
        TextView unsupportedText;
    }
}
