package com.velnenor.xperiatransfermobile.communication.transfer.service;

import com.velnenor.xperiatransfermobile.communication.transfer.TransferAbortedInfo;
import com.velnenor.xperiatransfermobile.content.ContentInformation;

import java.util.List;

/**
 * Callbacks over a transfer's life. Implementations must accept a null argument to
 * onTransferAborted, which by its contract means the transfer was not aborted. onTransferCompleted
 * is meant for the end of both information and file transfer, while onTransferDone covers one
 * content type merged into the database.
 */
public interface ServiceListener {

    /**
     * Called when an information transfer has ended.
     *
     * @param contentInformations
     *            list with information of transferred content
     */
    void onTransferInfoReceived(List<ContentInformation> contentInformations);

    /**
     * Called when transferring an information is in progress.
     *
     * @param contentInformation
     *            the content information
     */
    void onTransferInProgress(ContentInformation contentInformation);

    /**
     * Called when an information and file transfer has ended completely.
     */
    void onTransferCompleted();

    /**
     * Called when an information of one type has been merged into the database.
     *
     * @param contentInformation
     *            the content information object
     */
    void onTransferDone(ContentInformation contentInformation);

    /**
     * Called when an information transfer has failed.
     *
     * @param contentInformation
     *            the content information which information transfer has failed
     */
    void onTransferFailed(ContentInformation contentInformation);

    /**
     * Called when an transfer has been aborted completely.
     *
     * @param transferAbortedInfo
     *            the transfer abort info, if not null the transfer has been
     *            aborted, null otherwise
     */
    void onTransferAborted(TransferAbortedInfo transferAbortedInfo);

    /**
     * Called when the initial state after all greet operations been received.
     *
     * @param contentInformation
     *            the content information object
     */
    void onInitialGreetCompleted(ContentInformation contentInformation);
}
