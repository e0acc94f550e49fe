package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.view.View;
import android.widget.AdapterView;

/**
 * Handles click on device list items.
 */
class DeviceItemClickListener2 implements AdapterView.OnItemClickListener {

    final ICloudTrustedDeviceListActivity activity;

    /**
     * @param activity The activity the listener is attached to.
     */
    DeviceItemClickListener2(ICloudTrustedDeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View viewItem, int position, long id) {
        // Selection is delegated to the adapter, which gets the tapped row view and its position.
        // The row id is not used.
        activity.adapter.selectPosition(viewItem, position);
    }
}
