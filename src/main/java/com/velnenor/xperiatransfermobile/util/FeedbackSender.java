package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class FeedbackSender {
    private final Context mContext;
    private final Intent mFeedbackIntent;
    private final boolean mIsFeedbackActivityAvailable;

    private static final String ACTION = "com.sonyericsson.updatecenter.action.SEND_FEEDBACK";
    private static final String PERMISSION = "com.sonyericsson.updatecenter.permission.RECEIVE_FEEDBACK";
    private static final String PACKAGE = "package:";

    /**
     * Creates a FeedbackSender class that can be used to send feedback
     * to the update center.
     * @param context The application context.
     */
    public FeedbackSender(Context context) {
        mContext = context;
        mFeedbackIntent = new Intent(ACTION);
        // The data URI names this app's package as the feedback source.
        mFeedbackIntent.setData(Uri.parse(PACKAGE + context.getPackageName()));

        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(mFeedbackIntent, 0);

        // Resolved once at construction. A receiver installed later is not seen by
        // canSendFeedback().
        mIsFeedbackActivityAvailable = !receivers.isEmpty();
    }

    /**
     * Sends the feedback broadcast to the update center application.
     */
    public void startFeedbackActivity() {
        // Only receivers holding PERMISSION get this broadcast. It is sent even when
        // canSendFeedback() is false.
        mContext.sendBroadcast(mFeedbackIntent, PERMISSION);
    }

    /**
     * Used to find out if the submit feedback function is available.
     * @return True if the {@link #startFeedbackActivity()} function
     * has a receiver for the feedback broadcast.
     */
    public boolean canSendFeedback() {
        return mIsFeedbackActivityAvailable;
    }
}
