/*
 * Reacts to any broadcast it receives by starting OnTaskRemovedService; the intent's action and
 * extras are ignored.
 */
package com.velnenor.xperiatransfermobile.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnTaskRemovedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startServiceIntent = new Intent(context, OnTaskRemovedService.class);
        context.startService(startServiceIntent);
    }
}
