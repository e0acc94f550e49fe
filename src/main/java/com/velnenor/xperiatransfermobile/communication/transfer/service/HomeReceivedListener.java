/*
 * Once the home layout arrives, stores it as a JSON string under home_data in the given extras,
 * then starts a ReceiverService InitialGreetTask with those extras on the thread pool executor and
 * marks the home data as requested.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

import android.os.AsyncTask;
import android.os.Bundle;

import com.velnenor.libxtadditionals.home.HomeLayoutListener;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import org.json.JSONObject;

class HomeReceivedListener implements HomeLayoutListener {
    final ReceiverService receiverService;

    final Bundle extras;

    HomeReceivedListener(ReceiverService receiverService, Bundle extras) {
        this.receiverService = receiverService;
        this.extras = extras;
    }

    @Override
    public void onHomeReceived(JSONObject layout) {
        String jsonStringWithEscapes;
        // A null layout is stored as an empty string, so the greet task always finds the home_data
        // key present.
        if (null != layout) {
            jsonStringWithEscapes = layout.toString();
        } else {
            jsonStringWithEscapes = "";
        }
        extras.putString("home_data", jsonStringWithEscapes);
        TransferLogger.debug("ReceiverService.prepareAndDoGreet, starting AsyncTask");
        receiverService.currentTask = receiverService.new InitialGreetTask(extras);
        // The thread pool executor lets this task run in parallel with other AsyncTasks instead of
        // queuing behind them on the serial executor.
        receiverService.currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ContentItem[0]);
        receiverService.homeDataRequested = true;
    }
}
