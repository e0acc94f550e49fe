package com.velnenor.xperiatransfermobile.communication.transfer.service;

import com.velnenor.xperiatransfermobile.content.ContentObservable;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.ArrayList;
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
        // Only ContentObservable updates replace contentChanges. The unchecked cast requires arg
        // to be an ArrayList of strings.
        if (o instanceof ContentObservable)
            senderService.contentChanges = (ArrayList<String>) arg;
    }
}
