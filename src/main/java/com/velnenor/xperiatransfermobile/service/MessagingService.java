/*
 * A service that does no work of its own; onBind returns null, so binding is refused.
 */
package com.velnenor.xperiatransfermobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MessagingService extends Service {

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
