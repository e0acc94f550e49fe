package com.velnenor.xperiatransfermobile.communication.transfer.service;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers.ContentObservable;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

class ContentChangeObserver implements Observer {
    final SenderService senderService;

    ContentChangeObserver(SenderService senderService) {
        this.senderService = senderService;
    }

    @Override
    public void update(Observable o, Object arg) {
        TransferLogger.info("IN UPDATE ON OBSERVER IN mContentObserver");
        // Only ContentObservable updates replace contents; the service sends them to the receiver
        // once the extraction is done. The unchecked cast requires arg to be a list of content
        // items.
        if (o instanceof ContentObservable) {
            senderService.contents = new ArrayList<>((List<ContentItem>) arg);
        }
    }
}
