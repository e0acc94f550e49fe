/*
 * Buffers one transfer event, tagged with a TYPE_ code, so it can be handed to listeners later;
 * each instance carries either a list of content information or a single transfer information
 * object, depending on which constructor built it.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

import com.velnenor.xperiatransfermobile.communication.transfer.TransferInformation;
import com.velnenor.xperiatransfermobile.content.ContentInformation;

import java.util.List;

/**
 * Hold data temporary until sending them to registered listener. It is possible
 * that clients are not yet added when this is composed.
 */
class TransferResult {
    /**
     * TYPE_UNDEFINED is only the field default; every constructor overwrites mResultType.
     */
    final static int TYPE_UNDEFINED = -1;
    final static int TYPE_INITIAL_TRANSFER_INFO = 1;
    final static int TYPE_INFO_TRANSFER_PROGRESS = 2;
    final static int TYPE_INFO_TRANSFER_DONE = 3;
    final static int TYPE_TRANSFER_ABORTED = 4;
    final static int TYPE_TRANSFER_STARTED = 5;
    final static int TYPE_EXTRACTION_STARTED = 6;
    final static int TYPE_EXTRACTION_PROGRESS = 7;

    int mResultType = TYPE_UNDEFINED;
    List<ContentInformation> mInfos = null;
    TransferInformation mTransferInfo = null;

    /**
     * Shortcut for the initial info list: tags it TYPE_INITIAL_TRANSFER_INFO and leaves
     * mTransferInfo null.
     */
    TransferResult(List<ContentInformation> infos) {
        this(infos, TYPE_INITIAL_TRANSFER_INFO);
    }

    TransferResult(TransferInformation transferInfo, int resultType) {
        mResultType = resultType;
        mTransferInfo = transferInfo;
    }

    TransferResult(List<ContentInformation> infos, int resultType) {
        mResultType = resultType;
        mInfos = infos;
    }
}
