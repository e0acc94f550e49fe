/*
 * Lists trusted devices, each with a radio button, showing the device name and whether a code is
 * sent by SMS or push notification. getView inflates rows or reuses them, storing each new row's
 * holder both in its tag and in the holders list. bindHolder records the row's current position in
 * its holder. selectDevice uses that list to check the row whose deviceId matches, and
 * selectPosition handles taps through a separate scratch holder. Both methods set selectedPosition
 * and enable the footer button of the given ContentList.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import com.velnenor.xperiatransfermobile.util.BiDiUtil;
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

import java.util.ArrayList;

public class TrustedDeviceAdapter extends ArrayAdapter<SiCSTrustedDevice> {

    /**
     * Holds every holder created, so selectDevice can reach bound rows. Recycled rows keep their
     * holder, so the list grows only when a row is inflated.
     */
    private ArrayList<TrustedDeviceHolder> holders;
    /**
     * Rebound by selectPosition to the most recently tapped row, so the next tap can uncheck it.
     */
    private TrustedDeviceHolder selectedHolder;
    private ContentList contentList;
    /**
     * Stays -1 until a device is chosen. getSelectedName needs a real position, so it must not be
     * called before then.
     */
    private int selectedPosition = -1;

    public TrustedDeviceAdapter(Context context, ContentList contentList) {
        super(context, R.layout.icloud_trusted_device_list_item, new ArrayList<>());
        this.holders = new ArrayList<>();
        this.contentList = contentList;
        this.selectedHolder = new TrustedDeviceHolder();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TrustedDeviceHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.icloud_trusted_device_list_item,
                    parent, false);

            holder = new TrustedDeviceHolder();
            findHolderViews(convertView, holder);
            convertView.setTag(holder);
            holders.add(holder);
        } else {
            holder = (TrustedDeviceHolder)convertView.getTag();
        }

        bindHolder(holder, position);

        return convertView;
    }

    private void bindHolder(TrustedDeviceHolder holder, int pos) {
        SiCSTrustedDevice device = getItem(pos);

        holder.nameView.setText(BiDiUtil.getFormattedNumber(device.name));

        String messageText;
        // Device types containing SMS get the SMS label, and any other type gets the push
        // notification label.
        if (device.type.contains("SMS")) {
            messageText = getContext().getString(R.string.send_sms);
        } else {
            messageText = getContext().getString(R.string.send_push_notification);
        }
        holder.descriptionView.setText(messageText);

        // The checked state comes from selectedPosition, so a recycled row does not keep a check
        // from its previous item.
        holder.selectButton.setChecked(pos == selectedPosition);
        // Recorded so selectDevice can map a holder back to its item.
        holder.position = pos;
    }

    private void findHolderViews(View convertView, TrustedDeviceHolder holder) {
        holder.nameView = convertView.findViewById(R.id.device_name);
        holder.descriptionView = convertView.findViewById(R.id.device_description);
        holder.selectButton = convertView.findViewById(R.id.select_button);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public String getSelectedName() {
        return getItem(selectedPosition).name;
    }

    public void selectDevice(SiCSTrustedDevice device) {
        for (TrustedDeviceHolder holder : holders) {
            // Matching is by deviceId, and only rows that have been bound at least once are
            // searched.
            if (device.deviceId == getItem(holder.position).deviceId) {
                holder.selectButton.setChecked(true);
                selectedPosition = holder.position;
                contentList.setFooterButtonEnabled(true);
            }
        }
    }

    public void selectPosition(View view, int pos) {
        // Unchecks the previously tapped row before selectedHolder is rebound to the new one.
        if (selectedHolder.selectButton != null && selectedHolder.selectButton.getVisibility() == View.VISIBLE) {
            selectedHolder.selectButton.setChecked(false);
        }
        findHolderViews(view, selectedHolder);

        if (selectedHolder.selectButton.getVisibility() == View.VISIBLE) {
            selectedPosition = pos;
            selectedHolder.selectButton.setChecked(true);
            contentList.setFooterButtonEnabled(true);
        } else {
            // A tap on a row with a hidden radio button disables the footer button.
            contentList.setFooterButtonEnabled(false);
        }
    }

    public static class TrustedDeviceHolder {
        TextView nameView;
        TextView descriptionView;
        RadioButton selectButton;
        int position;
    }
}
