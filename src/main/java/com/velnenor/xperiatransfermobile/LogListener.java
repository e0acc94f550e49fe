/*
 * Forwards library log output to TransferLogger: plain messages go through dispatch with their
 * level, while messages carrying a Throwable are logged as errors whatever level they were given.
 */
package com.velnenor.xperiatransfermobile;

import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

class LogListener implements LibLog.LibLoggerListener {
    LogListener(TransferApplication application) {
        this.application = application;
    }

    @Override
    public void log(int level, String tag, String msg) {
        TransferLogger.dispatch(level, tag, msg);
    }

    @Override
    public void log(int level, String tag, String msg, Throwable tr) {
        TransferLogger.error(tag, msg, tr);
    }

    final TransferApplication application;
}
