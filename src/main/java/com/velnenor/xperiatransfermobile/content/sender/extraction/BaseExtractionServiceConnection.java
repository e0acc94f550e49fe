package com.velnenor.xperiatransfermobile.content.sender.extraction;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.cloud.OnTaskRemovedListener;
import com.velnenor.xperiatransfermobile.util.TransferLog;

/**
 * A base service connection for starting, binding and handling the extraction service connection.
 *
 */
public class BaseExtractionServiceConnection implements ServiceConnection {
    /**
     * For an extra to be used in the intent to start the extraction service to indicate the
     * content to extract.
     */
    public static final String CONTENT_ID = "contentId";
    /**
     * Listener used to notify the caller of the state of the extraction of the content.
     * The listener is forwarded to the service when it has been connected.
     */
    private  ContentController.StateListener mStateListener;

    /**
     * The service performing the extraction.
     */
    protected BaseExtractionService mService;

    /**
     * Kept here so onServiceConnected can pass it to the service. Unlike setStateListener, setting
     * it later does not reach a service that is already connected.
     */
    private OnTaskRemovedListener mOnTaskRemovedListener;

    /**
     * Sets the state listener. Sets it to the service too if it is already connected.
     * @param stateListener
     * Listener used to notify the caller of the state of the extraction of the content.
     */
    public void setStateListener(ContentController.StateListener stateListener) {
        // Stored even while unconnected, so onServiceConnected can forward it once the binder
        // arrives.
        mStateListener = stateListener;
        if (null != mService) {
            mService.setStateListener(mStateListener);
        }
    }

    /**
     * Starts and binds the service. Used when to extract all content.
     * @param context
     * Context used to start and bind service.
     */
    public void startExtraction(Context context) {
        Intent intent = new Intent(context, BaseExtractionService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Starting as well as binding keeps the service running after this connection unbinds,
        // until stopService is called.
        context.startService(intent);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Starts and binds service. Used for more specific extraction which needs the content id.
     * @param context
     * Context used to start and bind service.
     * @param contentId
     * The content id for the content to extract.
     */
    public void startExtraction(Context context, int contentId) {
        Intent intent = new Intent(context, BaseExtractionService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(CONTENT_ID, contentId);
        context.startService(intent);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Cancels the extraction.
     * @param context
     * Context used to stop service.
     */
    public void cancelExtraction(Context context) {
        if (mService != null) {
            mService.cancel();
        }

        TransferLog.d("Cancel extraction");

        // Cancel is forwarded only when connected, but the service is unbound and stopped either
        // way.
        stopService(context);
    }

    /**
     * Unbinds and stops service when the use of it is completed.
     * @param context
     * Context used to unbind and stop service.
     */
    public void stopService(Context context) {
        try {
            // unbindService throws IllegalArgumentException when not bound. It is caught so
            // stopService still runs and repeated calls are tolerated.
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            TransferLog.d("Error unbinding extraction service, probably not bound any longer");
        }

        Intent intent = new Intent(context, BaseExtractionService.class);
        context.stopService(intent);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // With a null binder mService stays null and neither listener is forwarded.
        if (iBinder == null) {
            return;
        }

        // Assumes the service returns an ExtractionServiceBinder. Any other binder type throws
        // ClassCastException here.
        ExtractionServiceBinder binder = (ExtractionServiceBinder) iBinder;
        mService = binder.getService();
        mService.setStateListener(mStateListener);
        mService.setOnTaskRemovedListener(mOnTaskRemovedListener);
        TransferLog.i("Connected to BaseExtractionService");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        TransferLog.i("Disconnected from BaseExtractionService");
        // Cleared so that setStateListener and cancelExtraction stop calling into a service that
        // is gone.
        mService = null;
    }

    public void setOnTaskRemovedListener(OnTaskRemovedListener onTaskRemovedListener) {
        mOnTaskRemovedListener = onTaskRemovedListener;
    }
}
