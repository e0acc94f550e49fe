/*
 * Passes a tapped row's view and position to the device list adapter, which checks that row and
 * enables the footer button if the row is selectable.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.view.View;
import android.widget.AdapterView;

class DeviceItemClickListener implements AdapterView.OnItemClickListener {

    private final ICloudDeviceListActivity activity;

    DeviceItemClickListener(ICloudDeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        activity.deviceAdapter.selectPosition(view, pos);
    }
}
