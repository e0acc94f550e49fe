/*
 * Runs once the home-transfer preparation started by the parse callback finishes, and fills the
 * download screen. It matches the built content list against the parsed files, stores the matches
 * in the content store, and shows them with size and free-space checks. If nothing matches, the
 * screen root is hidden and a no-content dialog is shown whose click goes back. It then swaps
 * connection listeners: a disconnect listener is added only if a cloud download is marked in
 * progress, and the selection-phase connection listener is removed.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import android.view.View;

import com.velnenor.libxtadditionals.LibPreparationListener;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.ui.dialog.NoContentDialog;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

import java.util.List;

class DownloadPreparationListener implements LibPreparationListener {

    final SelectDownloadParseCallback parent;

    DownloadPreparationListener(SelectDownloadParseCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onPreparationFinished() {
        TransferApplication app = (TransferApplication) parent.activity.getApplication();
        // The built list is matched against the parsed files, and only the matched list is
        // added.
        List list = parent.activity.matchContentItems(parent.activity.buildContentList(), parent.files);
        // An empty match still runs the steps below, so the store receives an empty list and the
        // screen state is still set.
        if (list.isEmpty()) {
            parent.activity.setRootVisibility(View.GONE);
            parent.activity.showDialogFragment(new NoContentDialog().configure(
                    parent.activity, new BackPressedDialogListener(this)));
        }
        app.getContentStore().addItems(ContentObservers.ContentEvent.TRANSFER, list);
        parent.activity.setStep(R.string.xt_cloud_download_screen_title);
        parent.activity.contentShown = true;
        parent.activity.showLoading();
        // The list shown is read back from the store rather than taken from the matches, so it
        // includes any TRANSFER items already there.
        parent.activity.showContentItems(app.getContentStore().getItems(ContentObservers.ContentEvent.TRANSFER));
        parent.activity.spaceAndSize.updateSizeText();
        // The warning view is only made visible here, never hidden.
        if (!parent.activity.spaceAndSize.hasEnoughSpace(parent.activity)) {
            parent.activity.notEnoughSpaceView.setVisibility(View.VISIBLE);
        }
        if (AppPreferences.isXtcloudDownloadInProgress(parent.activity.getApplicationContext())) {
            ConnectionMonitor.getInstance(parent.activity.getApplicationContext())
                .addListener(parent.activity.disconnectListener);
        }
        // The connection listener is removed whether or not the disconnect listener was added.
        ConnectionMonitor.getInstance(parent.activity).removeListeners(
                parent.activity.connectionListener);
    }

}
