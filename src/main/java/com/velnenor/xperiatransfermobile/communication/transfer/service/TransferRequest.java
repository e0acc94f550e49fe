/*
 * Carries one request to the transfer service: either a TransferEvent target or a content list,
 * with the other left null, plus a mode that every constructor sets (1 when only a list is given).
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

import com.velnenor.xperiatransfermobile.communication.transfer.TransferEvent;
import com.velnenor.xperiatransfermobile.content.ContentItem;

import java.util.List;

class TransferRequest {
    int mode = -1;
    List<ContentItem> contents = null;
    TransferEvent target = null;

    TransferRequest(TransferEvent t, int mode) {
        this.mode = mode;
        this.target = t;
    }

    TransferRequest(List<ContentItem> contents, int mode) {
        this.mode = mode;
        this.contents = contents;
    }

    TransferRequest(List<ContentItem> contents) {
        this(contents, 1);
    }
}
