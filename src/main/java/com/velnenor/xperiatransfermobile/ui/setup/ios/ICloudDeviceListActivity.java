/*
 * Lists the cloud backups found after sign in and lets the user pick one to restore. The adapter
 * is made in onResume and filled from the service in onServiceConnected. onNext asks the service
 * to start the backup, and the START_BACKUP iteration then opens the transfer screen with the
 * chosen backup id.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ListView;

import com.velnenor.xperiatransfer.libsics.SiCSCloudBackup;
import com.velnenor.xperiatransfer.libsics.SiCSErrorState;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.transfer.service.CloudIteration;
import com.velnenor.xperiatransfermobile.ui.custom.ContentList;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.ICloudTransferActivity;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * Activity to select a previously backed up device to restore.
 */
public class ICloudDeviceListActivity extends ICloudBaseActivity {
    CloudBackupAdapter deviceAdapter;
    private ListView listView;
    private ContentList contentList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icloud_select_device);
        bindConnectionService(this);
        contentList = (ContentList) findViewById(R.id.device_list);
        listView = contentList.getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setHelpAnchor(this, 10);
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy, which unbinds, so the service is still reachable here.
        if (connectionService != null) {
            connectionService.reverseLastStep();
        }
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        super.onServiceConnected(componentName, iBinder);
        // Fills only when onResume has already made the adapter and it is still empty. This way a
        // later connection adds neither the backups nor the footer button a second time.
        if (deviceAdapter != null && connectionService != null
                && deviceAdapter.isEmpty()) {
            deviceAdapter.addAll(connectionService.getCloudBackups());
            contentList.addFooterButton(
                    R.string.next_button,
                    new NextClickListener(this));
        }
    }

    public void onNext() {
        // With no row selected, the footer button is disabled instead of a backup being started.
        if (deviceAdapter.getSelectedPosition() != ListView.INVALID_POSITION) {
            connectionService.startBackup();
        } else {
            contentList.setFooterButtonEnabled(false);
        }
    }

    @Override
    public void onIteration(CloudIteration iteration) {
        switch (iteration.getResult()) {
            case START_BACKUP:
                // The selection is read again when the callback arrives, so it must still be set
                // from the onNext press.
                SiCSCloudBackup cloudBackup = deviceAdapter.getItem(deviceAdapter.getSelectedPosition());
                Intent summaryIntent = new Intent(this, ICloudTransferActivity.class);
                summaryIntent.putExtra("EXTRA_DEVICE_ID", cloudBackup.backupId);

                startActivity(summaryIntent);
                break;
        }
    }

    @Override
    public void onError(SiCSErrorState error) {
        TransferLogger.debug("error = [" + error + "]");
        switch (error) {
            case IncompleteBackup:
                // IncompleteBackup bypasses the base dialog here; only the help anchor is set
                // again.
                setHelpAnchor(this, 10);
                break;
            default:
                super.onError(error);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Created once, so later resumes keep the same adapter and its selection.
        if (deviceAdapter == null) {
            deviceAdapter = new CloudBackupAdapter(this, contentList);
            listView.setAdapter(deviceAdapter);
            listView.setOnItemClickListener(
                    new DeviceItemClickListener(this));
        }
    }

    @Override
    protected int getStepNumber() {
        return 2;
    }
}
