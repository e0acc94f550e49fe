/*
 * Runs the sending side of a transfer: it optionally prepares home data, then builds an
 * ExtractionController, seeds the database's EXTRACTION view from its setup, subscribes itself and
 * starts extraction. Extraction callbacks write progress into the content database and become
 * state changes through onStateChanged. startTransfer later reads the TRANSFER view and hands that
 * list to the CommunicationController. mContentId, set by startExtractionOfGivenContent, decides
 * whether one content or the full set is extracted, so it must be set before runExtraction runs.
 */
package com.velnenor.xperiatransfermobile.content.sender;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.velnenor.libxtadditionals.LibPreparationListener;
import com.velnenor.libxtadditionals.home.HomeTransferManager;
import com.velnenor.xperiatransfermobile.communication.CommunicationController;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.ContentDatabase;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.State;
import com.velnenor.xperiatransfermobile.content.sender.extraction.ExtractionController;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SenderController extends ContentController implements ExtractionController.ExtractionControllerListener {

    private ExtractionController mExtractionController;

    /**
     * -1 means no single content was chosen. Any id of 0 or more switches runExtraction to
     * single-content mode and makes onExtractionCompleted report EXTRACTION_DONE together with the
     * finished item.
     */
    private int mContentId = -1;

    /**
     * Stays null until setUnavailableContent is called, and is given to the ExtractionController
     * only in full-extraction mode.
     */
    private List<Content> mUnavailableContent;

    public SenderController(Context context, ContentDatabase contentDatabase, CommunicationController communicationController) {
        super(context, contentDatabase, communicationController);
    }

    /**
     * Prepares the home data to be transferred, if supported, and then starts the extraction.
     *
     * @param bundle containing the home data
     */
    public void prepareAndStartExtraction(Bundle bundle) {

        // Only the SONY branch reads the bundle, so a bundle holding "home_data" is needed there.
        // Every other manufacturer starts extraction straight away on the calling thread.
        switch (DeviceManager.getManufacturer()) {
            case SONY:
                HomeTransferManager.doPrepareHomeTransfer(
                        mContext,
                        bundle.getString("home_data"),
                        new LibPreparationListener() {
                            @Override
                            public void onPreparationFinished() {
                                // Once home preparation reports it is finished, extraction runs on
                                // a new thread rather than inside the preparation callback.
                                Thread th = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        runExtraction();
                                    }
                                });
                                th.start();

                            }
                        }, true,
                        "com.velnenor.xperiatransfermobile.ShortcutIconProvider",
                        false);
                break;
            default:
                runExtraction();
                break;
        }
    }

    /**
     * Used when transfer canceled to stop extraction.
     */
    public void cancelExtraction() {
        // The canceled state is reported first. If extraction never started, the controller is
        // still null and only the state change happens.
        onStateChanged(State.EXTRACTION_CANCELED);
        if (mExtractionController != null) {
            mExtractionController.cancelExtraction();
        }
    }

    /**
     * Start extraction for given content id.
     * @param id Content Id
     */
    public void startExtractionOfGivenContent(int id) {
        // The id has to be stored before runExtraction, because runExtraction reads it to choose
        // which ExtractionController constructor to use.
        mContentId = id;
        runExtraction();
    }

    /**
     * Stores preinstalled content that is not available in new device.
     * @param unavailablePreinstalledContent the JSON array containing not supported content.
     */
    public void setUnavailableContent(JSONArray unavailablePreinstalledContent) {
        // Each call replaces any earlier list with a fresh one.
        mUnavailableContent = new ArrayList<>();
        for (int i = 0; i < unavailablePreinstalledContent.length(); i++) {
            // An entry whose getString throws is logged and skipped. For example, three entries
            // with one failure give a two-item list.
            try {
                Content content = Content.getContentFromName(unavailablePreinstalledContent.getString(i));
                mUnavailableContent.add(content);
            } catch (JSONException e) {
                TransferLog.e("Error while preparing unavailable content.", e);
            }
        }
    }

    @Override
    public void destroy() {
        TransferLog.v();
        super.destroy();
        // The controller is null if extraction never ran. Otherwise this controller unsubscribes
        // so it gets no further extraction callbacks after being destroyed.
        if (mExtractionController != null) {
            mExtractionController.removeExtractionControllerListener(this);
        }
    }

    @Override
    public void prepareTransferService() {
        TransferLog.v();
        mCommunicationController.startTransferPreparations();
    }

    @Override
    public void greetOtherDevice() {
        TransferLog.v();
        mCommunicationController.greetOtherDevice(mEncryption);
    }

    @Override
    public void startTransfer() {
        // The list comes from the TRANSFER view, which onTransferStarted fills.
        // TRANSFER_IN_PROGRESS is reported only after the list has been handed over.
        List<ContentInformation> contentList = mContentDatabase.getContent(ContentDatabase.ObserverType.TRANSFER);
        mCommunicationController.startTransfer(contentList);
        onStateChanged(State.TRANSFER_IN_PROGRESS);
    }

    @Override
    public void stopTransfer() {
        mCommunicationController.stopSenderOrReceiverService();
    }

    /** Extraction Controller Listeners below **/

    @Override
    public void onAllExtractionDone() {
        onStateChanged(State.EXTRACTION_DONE);
    }

    @Override
    public void onExtractionCanceled() {
        onStateChanged(State.EXTRACTION_CANCELED);
    }

    @Override
    public void onExtractionCompleted(ContentInformation contentInformation) {
        mContentDatabase.updateContent(ContentDatabase.ObserverType.EXTRACTION, contentInformation);
        // A completed item yields EXTRACTION_DONE only in single-content mode. In full mode the
        // done state comes from onAllExtractionDone instead.
        if (mContentId > -1) {
            onStateChanged(State.EXTRACTION_DONE, contentInformation);
        }
    }

    @Override
    public void onExtractionFailed(ExtractionController.ErrorCode errorCode) {
        onStateChanged(State.EXTRACTION_FAILED);
    }

    @Override
    public void onExtractionInProgress(ContentInformation contentInformation) {
        mContentDatabase.updateContent(ContentDatabase.ObserverType.EXTRACTION, contentInformation);
        onStateChanged(State.EXTRACTION_IN_PROGRESS, contentInformation);
    }

    /**
     * Updates the database with the content being transferred.
     * @param content the content to be transferred
     */
    @Override
    public void onTransferStarted(List<ContentInformation> content) {
        super.onTransferStarted(content);
        // super runs first, then the TRANSFER view is updated with the whole list in one call.
        mContentDatabase.updateContent(ContentDatabase.ObserverType.TRANSFER, content);
    }

    @Override
    public void onExtractionStart(@NonNull ContentInformation contentInformation) {
        onStateChanged(State.EXTRACTION_STARTED);
    }

    @Override
    public void onExtractionInProgressMessageReceived(ContentInformation contentInformation) {
        // Do nothing, when this phone is the one extracting.
    }

    @Override
    public void onTransferInfoReceived(@NonNull List<ContentInformation> transferList) {
        onStateChanged(State.TRANSFER_IN_PROGRESS);
    }

    /** Extraction Controller Listeners above **/

    /**
     * Creates the ExtractionController and starts the extraction.
     */
    final void runExtraction() {
        // A non-negative id extracts just that content, checked against the installed apps.
        // Otherwise the unavailable, backup-incompatible and version-mismatch lists are passed so
        // they can be handled during a full extraction.
        if (mContentId > -1) {
            mExtractionController = new ExtractionController(mContext, mEncryption, DeviceManager.getAvailableApps(mContext), mContentId);
        } else {
            mExtractionController = new ExtractionController(mContext, mEncryption, mUnavailableContent,
                    mBackupManagerNotCompatibleContent, mVersionNotMatchContent);
        }

        // The items from setupExtraction are written to the EXTRACTION view before any progress is
        // reported. The listener is added before startExtraction so that callbacks raised once
        // extraction begins reach this controller.
        mContentDatabase.updateContent(ContentDatabase.ObserverType.EXTRACTION, mExtractionController.setupExtraction());
        onStateChanged(State.EXTRACTION_IN_PROGRESS);
        mExtractionController.addExtractionControllerListener(this);
        mExtractionController.startExtraction();
    }
}
