/*
 * Lets the user pick one of the iCloud account's trusted devices and hands that choice to the
 * connection service. onCreate builds the single-choice list and binds the service. onResume
 * creates the adapter once and reselects any device the service already holds, and
 * onServiceConnected fills the adapter from the service. Next goes through onNext, which either
 * defers until the service connects (via pendingNext) or submits the selected item. The service
 * answers through onIteration, and an AUTHENTICATION_REQUIRED result opens the verification-code
 * screen.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ListView;

import com.velnenor.xperiatransfer.libsics.SiCSErrorState;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.transfer.service.CloudIteration;
import com.velnenor.xperiatransfermobile.ui.custom.ContentList;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Trusted device selection step of the iCloud transfer.
 */
public class ICloudTrustedDeviceListActivity extends ICloudBaseActivity {

    private ContentList deviceList;

    private ListView listView;

    /**
     * Created lazily in onResume and then kept, so pause and resume cycles reuse the same adapter
     * and its rows.
     */
    TrustedDeviceAdapter adapter;

    /**
     * Contains the value of if the user clicked next before the service was connected.
     */
    private boolean pendingNext = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icloud_select_trusted_device);
        bindConnectionService(this);
        refreshActionBar();
        setHelpAnchor(this, 10);
        deviceList = (ContentList) findViewById(R.id.device_list);
        listView = deviceList.getListView();
        // Only one trusted device can be checked at a time.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        deviceList.addFooterButton(R.string.next_button, new NextClickListener2(this));
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        super.onServiceConnected(componentName, service);
        if(connectionService != null && connectionService.getTrustedDevices() != null) {
            // Filling only an empty adapter avoids duplicate rows when the service connects again,
            // as it does after the rebind in onNext.
            if(adapter.isEmpty()) {
                adapter.addAll(connectionService.getTrustedDevices());
            }
            // A Next click that arrived while unbound is replayed once here, now that the service
            // exists.
            if(pendingNext) {
                pendingNext = false;
                onNext();
            }
        } else {
            // A missing service or a null device list is reported as an unknown error rather than
            // showing an empty list.
            onError(SiCSErrorState.UnknownError);
        }
    }

    @Override
    public void onIteration(CloudIteration iteration) {
        TransferLogger.debug("iteration = [" + iteration + "]");
        switch (iteration.getResult()) {
            case AUTHENTICATION_REQUIRED:
                // The selected device's name travels under the "device_name" extra to the
                // verification-code screen.
                Intent nextActivity = new Intent(ICloudTrustedDeviceListActivity.this, ICloudEnterVerificationCodeActivity.class);
                nextActivity.putExtra("device_name", adapter.getSelectedName());
                startActivity(nextActivity);
            default:
                break;
        }
    }

    @Override
    public void onError(SiCSErrorState errorCode) {
        TransferLogger.error("errorCode = [" + errorCode + "]");
        super.onError(errorCode);
    }

    @Override
    protected int getStepNumber() {
        return 2;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(adapter == null) {
            adapter = new TrustedDeviceAdapter(this, deviceList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new DeviceItemClickListener2(this));
        }

        // Restores the highlight for a device the service's iteration state already records as
        // chosen.
        if(connectionService != null && connectionService.getIterationState().getTrustedDevice() != null) {
            adapter.selectDevice(connectionService.getIterationState().getTrustedDevice());
        }
    }

    /**
     * Three outcomes: with no service it sets pendingNext and rebinds, so onServiceConnected
     * finishes the click; with a valid selection (position above -1 and a non-null item) it sends
     * that device to the service, whose answer arrives in onIteration; in any other case it
     * reports an unknown error.
     */
    final void onNext() {
        if(connectionService == null) {
            pendingNext = true;
            bindConnectionService(ICloudTrustedDeviceListActivity.this);
        } else if(adapter != null && adapter.getSelectedPosition() > -1
                && adapter.getItem(adapter.getSelectedPosition()) != null) {
            connectionService.selectTrustedDevice(adapter.getItem(adapter.getSelectedPosition()));
        } else {
            onError(SiCSErrorState.UnknownError);
        }
    }
}
