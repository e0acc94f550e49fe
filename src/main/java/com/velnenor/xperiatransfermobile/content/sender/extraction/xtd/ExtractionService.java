/*
 * Runs an Extractor on a background AsyncTask and reports its progress and outcome to one
 * ExtractionCallback. A start command builds the extractor settings, posts a ProgressPoster on the
 * main looper that polls reportProgress every 50 ms, and launches the task. When the task ends or
 * is cancelled, the poster is removed and the callback gets success or failure. Clients bind
 * through ExtractionBinder to set the callback and cloud session. These may arrive after
 * extraction has begun, because both are read only at the moment they are used.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.xtd;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.velnenor.xperiatransfer.libxt.v2.Extractor;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.cloud.CloudStatusListener;
import com.velnenor.xperiatransfermobile.content.sender.extraction.extractors.calendar.CalendarAccounts;
import com.velnenor.xperiatransfermobile.content.sender.extraction.extractors.contacts.ContactsAccounts;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

public class ExtractionService extends Service {

    /**
     * Returned from every onBind, so all clients share this one service instance.
     */
    private final IBinder binder = new ExtractionBinder(this);
    private Extractor extractor;
    private ExtractionCallback callback;
    private ExtractionTask extractionTask;
    /**
     * Package-private so ProgressPoster can re-post itself on it; created on the main looper in
     * startExtraction and null before that.
     */
    Handler handler;
    private Runnable progressRunnable;
    private CloudStatusListener cloudSession;

    public ExtractionService() {
    }

    public void setCallback(ExtractionCallback callback) {
        this.callback = callback;
    }

    public void setCloudSession(CloudStatusListener cloudStatus) {
        this.cloudSession = cloudStatus;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        cloudSession.onFinished();
    }

    @Override
    public IBinder onBind(Intent intent) {
        TransferLogger.info("Binding to ExtractionService");
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TransferLogger.info();
        // Each start command builds a fresh extractor, poster and task, replacing the references
        // to earlier ones.
        startExtraction();
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the 50 ms progress polling, which would otherwise keep re-posting itself after the
        // service is gone.
        removeProgressUpdates();
        TransferApplication.trackContext(this);
    }

    public void cancelExtraction() {
        if (extractionTask != null) {
            // cancel(true) interrupts the worker thread and routes the task to onCancelled instead
            // of onPostExecute; the extractor is told to stop as well.
            extractionTask.cancel(true);
        }
        if (extractor != null) {
            extractor.cancel();
        }
    }

    private void removeProgressUpdates() {
        if (handler != null) {
            handler.removeCallbacks(progressRunnable);
        }
    }

    private void startExtraction() {
        TransferLogger.debug();
        Extractor.Settings settings = new Extractor.Settings(StorageFileUtils.getTempDirectory().getPath());
        settings.appName = getString(R.string.app_name);
        settings.appVersion = DeviceManager.getAPKVersion(getApplicationContext());
        settings.rawContactsSelection = ContactsAccounts.getAccountSelection();
        settings.rawContactsSelectionArgs = ContactsAccounts.getAccountNames();
        settings.calendarSelection = CalendarAccounts.getAccountSelection();
        settings.calendarSelectionArgs = CalendarAccounts.getAccountNames();

        extractor = new Extractor(settings);
        // Progress is polled on the main looper, so reportProgress and the callback's
        // onProgressUpdate run on the main thread.
        handler = new Handler(Looper.getMainLooper());
        progressRunnable = new ProgressPoster(this);
        handler.post(progressRunnable);

        extractionTask = new ExtractionTask();
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        extractionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    final void reportProgress() {
        if (extractor != null && callback != null) {
            ContentType2 contentType = null;
            // Converts the extractor's fraction to a whole percent by truncating: 0.457 becomes
            // 45.
            int progress = (int) (extractor.getProgress() * 100.0);
            // Maps the extractor's content-type label to a ContentType2; any other label leaves
            // contentType null, and an empty title is reported.
            switch (extractor.getProgressContentType()) {
                case "images":
                    contentType = ContentType2.PHOTOS;
                    break;
                case "contacts":
                    contentType = ContentType2.CONTACTS;
                    break;
                case "messages":
                    contentType = ContentType2.CONVERSATIONS;
                    break;
                case "call_log":
                    contentType = ContentType2.CALL_LOG;
                    break;
                case "calendar":
                    contentType = ContentType2.CALENDAR;
                    break;
                case "videos":
                    contentType = ContentType2.VIDEO;
                    break;
                case "music":
                    contentType = ContentType2.MUSIC;
                    break;
                default:
            }
            if (contentType != null) {
                callback.onProgressUpdate(getString(contentType.getTitleRes(true)), progress);
            } else {
                callback.onProgressUpdate("", progress);
            }
        }
    }

    private void finishExtraction(int result) {
        removeProgressUpdates();
        // Only a result code of 5 counts as success; any other code, including the 4 passed on
        // cancellation, reports failure.
        boolean succeeded = (result == 5);
        if (callback != null) {
            if (succeeded) {
                callback.onExtractionSuccess();
            } else {
                callback.onExtractionFailure();
            }
        }
    }

    private class ExtractionTask extends AsyncTask<Void, Void, Extractor.Result> {

        protected Extractor.Result runExtraction(Void ... nothing) {
            return (extractor != null) ? extractor.extractContent(getApplicationContext()) : null;
        }

        protected void onExtractionFinished(Extractor.Result result) {
            super.onPostExecute(result);
            finishExtraction(result.result);
        }

        /**
         * Called on the main thread after cancel(true); it reports failure with code 4 and then
         * clears the external temp directory.
         */
        protected void onExtractionCancelled(Extractor.Result result) {
            super.onCancelled(result);
            removeProgressUpdates();
            extractor.cancel();
            finishExtraction(4);
            StorageFileUtils.clearExternalTemp();
        }

        @Override
        protected final Extractor.Result doInBackground(Void... nothing) {
            return runExtraction(nothing);
        }

        @Override
        protected final void onCancelled(Extractor.Result result) {
            onExtractionCancelled(result);
        }

        @Override
        protected final void onPostExecute(Extractor.Result result) {
            onExtractionFinished(result);
        }
    }
}
