/*
 * Lists trusted devices as radio rows, showing each name in bidi-safe form with an SMS or
 * push-notification description. Selection is kept as a list position, and choosing a row enables
 * the footer button of the ContentList. Each holder this adapter creates is kept with the last
 * position it was bound to. This lets setSelectedItem find and check the row for a given device
 * among the views created so far.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velnenor.xperiatransfer.libsics.SiCSTrustedDevice;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.custom.ContentList;
import com.velnenor.xperiatransfermobile.util.BiDiUtil;

import java.util.ArrayList;

public class TrustedDevicesAdapter extends ArrayAdapter<SiCSTrustedDevice> {

    /**
     * -1 means no selection; getSelectedDeviceName must only be called after a row is chosen,
     * since getItem(-1) throws.
     */
    private int mSelectedPosition = -1;
    private ContentHolder mSelectedContentHolder;
    /**
     * Only grows: holds every holder created in getView, each recording the position it was last
     * bound to.
     */
    private ArrayList<ContentHolder> mContentHolders = new ArrayList<>();
    private ContentList mContentList;

    public TrustedDevicesAdapter(Context context, ContentList contentList) {
        super(context, R.layout.icloud_trusted_device_list_item, new ArrayList<SiCSTrustedDevice>());
        mContentList = contentList;
        mSelectedContentHolder = new ContentHolder();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContentHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.icloud_trusted_device_list_item,
                    parent, false);
            holder = new ContentHolder();
            getContent(convertView, holder);
            convertView.setTag(holder);
            // Recycled views reuse their holder, so each holder is added just once.
            mContentHolders.add(holder);
        } else {
            holder = (ContentHolder) convertView.getTag();
        }

        setContent(holder, position);
        return convertView;
    }

    public static class ContentHolder {
        int position;
        TextView trustedDevice;
        TextView trustedDeviceDescription;
        RadioButton selectButton;
    }

    public int getSelectedPosition(){
        return mSelectedPosition;
    }

    public String getSelectedDeviceName(){
        return getItem(mSelectedPosition).name;
    }

    /**
     * Matches by deviceId using == over the holders only, so a device whose row was never bound is
     * not found. Matched rows are checked but other rows are not unchecked.
     */
    public void setSelectedItem(SiCSTrustedDevice trustedDevice) {
        for (ContentHolder holder : mContentHolders) {
            SiCSTrustedDevice selectedItem = getItem(holder.position);
            if (trustedDevice.deviceId == selectedItem.deviceId) {
                holder.selectButton.setChecked(true);
                mSelectedPosition = holder.position;
                mContentList.setFooterButtonEnabled(true);
            }
        }
    }

    /**
     * Unchecks the previously chosen row, rebinds the scratch holder to the clicked view, then
     * checks it. If the clicked radio is hidden, the footer is disabled and mSelectedPosition
     * keeps its old value.
     */
    public void selectTrustedDevice(View v, int position) {
        // On the first call the scratch holder has no views yet, so the null test skips the
        // uncheck.
        if (mSelectedContentHolder.selectButton != null &&
                mSelectedContentHolder.selectButton.getVisibility() == View.VISIBLE) {
            mSelectedContentHolder.selectButton.setChecked(false);
        }
        getContent(v, mSelectedContentHolder);

        if (mSelectedContentHolder.selectButton.getVisibility() == View.VISIBLE) {
            mSelectedPosition = position;
            mSelectedContentHolder.selectButton.setChecked(true);
            mContentList.setFooterButtonEnabled(true);
        } else {
            mContentList.setFooterButtonEnabled(false);
        }
    }

    private void setContent(ContentHolder holder, int position) {
        SiCSTrustedDevice trustedDevice = getItem(position);
        holder.trustedDevice.setText(BiDiUtil.getFormattedNumber(trustedDevice.name));

        // Any type containing "SMS" gets the SMS text and every other type gets the
        // push-notification text.
        String deviceDescription = trustedDevice.type.contains("SMS") ? getContext().getString(R.string.send_sms) : getContext().getString(R.string.send_push_notification);
        holder.trustedDeviceDescription.setText(deviceDescription);
        // Recomputed on every bind so a recycled view does not keep another row's check.
        holder.selectButton.setChecked(position == mSelectedPosition);
        // Recorded so setSelectedItem can map this holder back to its item.
        holder.position = position;
    }

    private void getContent(View convertView, ContentHolder holder){
        holder.trustedDevice = (TextView) convertView.findViewById(R.id.device_name);
        holder.trustedDeviceDescription = (TextView) convertView.findViewById(R.id.device_description);
        holder.selectButton = (RadioButton) convertView.findViewById(R.id.select_button);
    }
}
