/*
 * Passes the holder's content item to its callback on the thread of the handler it is posted to.
 */
package com.velnenor.xperiatransfermobile.util;

class RefreshRunnable implements Runnable {
    final CryptoFileTask mHolder;

    RefreshRunnable(CryptoFileTask holder) {
        mHolder = holder;
    }

    @Override
    public void run() {
        mHolder.callback.onItemProcessed(mHolder.content);
    }
}
