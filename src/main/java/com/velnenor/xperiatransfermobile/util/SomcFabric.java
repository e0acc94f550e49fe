package com.velnenor.xperiatransfermobile.util;

import io.fabric.sdk.android.Fabric;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.velnenor.gagtmhelper.GaGtmSystemSetting;

/**
 * Enables Crashlytics.
 * Crash reports are only sent to Crashlytics if analytics is allowed.
 */
public class SomcFabric {
    static volatile Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
    static volatile Thread.UncaughtExceptionHandler mCrashlyticsExceptionHandler;
    /**
     * Kept statically so the consent check can run at crash time, long after this call returns.
     */
    static Context mContext;

    /**
     * Enable Crashlytics.
     * This method enables Crashlytics by linking a new exception handler
     * to Crashlytics's exception handler so that it can
     * forward exceptions to Crashlytics if analytics is allowed.
     */
    public static void enableWrappedCrashlytics(Context context){

        // fetching all the handlers, both default and first initialized
        mContext = context;
        // Must be read before Fabric.with, which installs the Crashlytics handler as the new
        // default. The second read below captures that handler.
        mDefaultExceptionHandler=Thread.getDefaultUncaughtExceptionHandler();
        Fabric.with(context, new Crashlytics());
        mCrashlyticsExceptionHandler=Thread.getDefaultUncaughtExceptionHandler();
        TransferLog.d("mDefaultExceptionHandler = " + mDefaultExceptionHandler.toString());
        TransferLog.d("mCrashlyticsExceptionHandler = " +
                mCrashlyticsExceptionHandler.toString());

        // OverRiding the normal handler with new handler
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // passing the control to orig handler or new handler depending on consent.
                if(GaGtmSystemSetting.isSomcGaEnabled(mContext)){
                    TransferLog.d("Calling mCrashlyticsExceptionHandler");
                    mCrashlyticsExceptionHandler.uncaughtException(t, e);
                } else {
                    TransferLog.d("Calling mDefaultExceptionHandler");
                    mDefaultExceptionHandler.uncaughtException(t, e);
                }
            }
        });
    }

}
