/*
 * Runs the sending side of a transfer as a bound Android service, doing its network work in
 * AsyncTask subclasses on the thread pool. A client calls greet first. It reads the receiver's
 * version, brand and free space, sends this device's identity, key and capabilities, and then
 * blocks until tryConnect has sent the content list and released the latch. startTransfer then
 * runs a session that reads the receiver's selection, checks space, asks the controller to extract
 * one item at a time and streams the files; sayGoodBye waits for the closing good-bye. Extraction
 * progress and completion arrive through onStateChanged and reach the waiting session through
 * currentContent, extractionProgress and a one-shot latch.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.velnenor.libxtadditionals.apps.ApplicationPreExtractor;
import com.velnenor.libxtadditionals.apps.PreExtractedApplicationInfo;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.event.CommunicationEvent;
import com.velnenor.xperiatransfermobile.communication.socket.Connection;
import com.velnenor.xperiatransfermobile.communication.socket.ProtocolInputStream;
import com.velnenor.xperiatransfermobile.communication.socket.ProtocolOutputStream;
import com.velnenor.xperiatransfermobile.communication.transfer.Transferable;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferError;
import com.velnenor.xperiatransfermobile.content.ContentController;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers.ContentEvent;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.ConversationStats;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.extraction.CountedFileSet;
import com.velnenor.xperiatransfermobile.content.extraction.EncryptedFile;
import com.velnenor.xperiatransfermobile.content.extraction.FileSet;
import com.velnenor.xperiatransfermobile.content.sender.SenderTransferController;
import com.velnenor.xperiatransfermobile.util.CancellableLatch;
import com.velnenor.xperiatransfermobile.util.ManifestJsonWriter;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.TransferQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends TransferService to send different content.
 */
public class SenderService extends TransferService implements ContentController.ContentRestoreListener {

    /**
     * Held by sendExtractionProgress so that progress frames from concurrent onStateChanged calls
     * are written one at a time; no other code in this class takes it.
     */
    final Object stateLock = new Object();

    /**
     * Most recently started task; each start method replaces it without cancelling the earlier
     * task, so cleanup can only flag the latest one.
     */
    BaseTransferTask currentTask;

    /**
     * Item the session is waiting to see extracted; set in extractAndSendContent before extraction
     * starts, updated in place by handleExtractionDone and read by sendExtractionProgress.
     */
    ContentItem currentContent;

    /**
     * One latch per extracted item: created by extractAndSendContent, awaited on the session
     * thread and counted down by handleExtractionDone.
     */
    private CountDownLatch extractionLatch;

    /**
     * Sender manager taken from the application in greet; code that uses it before greet has run
     * dereferences null.
     */
    private SenderTransferController transferController;

    /**
     * Created by sendHomeBundle and released by tryConnect, which counts it down after each send
     * attempt or cancels it once the attempts are used up; connect needs it to exist.
     */
    private CancellableLatch latch;

    /**
     * Set in greet and read by GreetTask when it writes the encryption key.
     */
    private AppEncryption encryption;

    private final IBinder binder = new SenderBinder();

    /**
     * Becomes true once sendContentInfo returns without throwing; greet resets it so that each new
     * handshake sends the content list again, and while it is true tryConnect does nothing.
     */
    private boolean mConnected = false;

    /**
     * Free space the receiver reported during greet; checkAvailableSpace compares the next report
     * against it and then overwrites it.
     */
    private long availableSpace;

    /**
     * Items the receiver asked for, in transfer order; rebuilt by readContentSelection and cleared
     * by cleanup.
     */
    LinkedList<ContentItem> selectedContents;

    /**
     * Candidate items that sendContentInfo sends to the receiver and that readContentSelection
     * searches to match each requested type.
     */
    ArrayList<ContentItem> contents;

    /**
     * Static, so the session version read by the latest greet stays readable through
     * getPeerVersion anywhere in the process; it is 0 when the peer sent no version message.
     */
    private static int peerVersion;

    /**
     * Selected count from the latest progress event, sent as the third int of each progress frame
     * and reset to 0 by cleanup.
     */
    private int extractionProgress = 0;

    /**
     * Registered for extraction events in sendHomeBundle and removed again in tryConnect and
     * cleanup.
     */
    private Observer contentObserver = new ContentChangeObserver(this);

    TaskPollTimer taskPollTimer;

    /**
     * Local binder: bound clients in the same process call getService to reach this instance
     * directly.
     */
    public class SenderBinder extends Binder {

        public SenderService getService() {
            return SenderService.this;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops extraction, then resets and disconnects the controller before cleanup, so no
        // extraction keeps running after the user removes the app's task.
        super.onTaskRemoved(rootIntent);
        TransferLogger.debug("SenderService ON TASK REMOVED");
        if (transferController != null) {
            transferController.cancelExtraction();
            transferController.resetState();
            transferController.disconnect();
        }
        cleanup();
    }

    /**
     * Set transfer cancelled.
     * 
     * @param cancelled The value to set.
     */
    public void setCancelled(boolean cancelled) {
        // Only true has an effect: it cancels the controller's extraction but leaves the running
        // task's cancelled flag untouched, and false does nothing.
        if (cancelled) {
            ((TransferApplication)getApplication()).getSenderManager().cancelExtraction();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder instance.
        return binder;
    }

    /**
     * Starts {@link GreetTask} after receives greet command.
     *
     * @param encryption The encryption that is used when transferring.
     */
    public void greet(AppEncryption encryption) {
        // Reset so that the content list is sent again for this handshake.
        mConnected = false;
        TransferLogger.debug("SenderService.greet, starting AsyncTask");
        transferController = ((TransferApplication)getApplication()).getSenderManager();
        // Registering before the greet task starts means state events raised during the handshake
        // already reach onStateChanged.
        transferController.addStateListener(this);
        this.encryption = encryption;
        currentTask = new GreetTask();
        // The empty ContentItem array satisfies the cast in doInBackground, and the thread pool
        // executor lets this task run alongside other AsyncTasks instead of queuing behind them.
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ContentItem[0]);
    }

    /**
     * Starts {@link SenderSession} that will start transferring data.
     */
    public void startTransfer() {
        TransferLogger.debug("SenderService.startTransfer, starting TransferFileAsyncTask");
        // Depends on a finished greet, since the session reads contents, transferController and
        // availableSpace, which the handshake fills in.
        currentTask = new SenderSession();
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ContentItem[0]);
    }

    /**
     * Starts {@link GoodByeTask} that waits for the good bye from the receiver.
     */
    public void sayGoodBye() {
        TransferLogger.debug("SenderService.sayGoodBye, starting GoodByeAsyncTask");
        // Replaces currentTask; the good-bye task makes its own connection attempt and reads a
        // single int.
        currentTask = new GoodByeTask();
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ContentItem[0]);
    }

    /**
     * Starts {@link CommunicationEventTask} to send a {@link CommunicationEvent} to the receiver.
     *
     * @param event The CommunicationEvent to send.
     */
    public void startCommunicationEvent(CommunicationEvent event) {
        TransferLogger.debug("SenderService.startCommunicationEvent, starts CommunicationEventAsyncTask");
        // The event is captured in the task, and the listener hears of it only if the send
        // succeeds.
        currentTask = new CommunicationEventTask(event);
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ContentItem[0]);
    }

    /**
     * Clean up when finished transfer. Cancels running task, removes observer and listener, starts the
     * poll timer and removes foreground status.
     */
    public void cleanup() {
        if (currentTask != null) {
            // This only sets the task's flag, which SenderSession checks between items and between
            // files; a task blocked on a socket read or a latch keeps waiting.
            currentTask.cancel();
        }
        if (transferController != null) {
            // Unhooking the observer and the listener stops later controller events from reaching
            // this service once the transfer is over.
            transferController.removeContentObserver(contentObserver, ContentEvent.EXTRACTION);
            transferController.removeStateListener(this);
        }
        if (selectedContents != null) {
            selectedContents.clear();
        }

        extractionProgress = 0;
        // A new poll timer is built and started on every cleanup call, and the field then refers
        // to the new one.
        taskPollTimer = new TaskPollTimer(this, 5000L, 500L);
        taskPollTimer.start();
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    @Override
    public void onStateChanged(TransferStatus contentState, Object contentItem) {
        TransferLogger.debug("State=" + contentState.name() + ", data!=null ? "
                + (contentItem != null));
        // Runs on whichever thread the controller reports from, not on the session thread, which
        // may be blocked on extractionLatch at that moment.
        switch (contentState) {
            case EXTRACTION_DONE:
                // A done event without an item is ignored, so it does not release the session's
                // latch.
                if (contentItem != null) {
                    handleExtractionDone((ContentItem)contentItem);
                }
                break;
            case EXTRACTION_IN_PROGRESS:
                if (contentItem != null) {
                    // Stores the item's selected count, and forwards it as a progress frame only
                    // while a session is the current task; during greet the value is kept but not
                    // sent.
                    extractionProgress = ((ContentItem)contentItem).getSelectedCount();
                    if (currentTask instanceof SenderSession) {
                        ((SenderSession)currentTask).sendExtractionProgress();
                    }
                }
                break;
            case TRANSFER_CANCELLED:
            case TRANSFER_FAILED:
            case CONNECTION_FAILED:
                // Any cancellation, failure or lost connection stops extraction on the controller.
                transferController.cancelExtraction();
                break;
            default:
                break;
        }
    }

    private void handleExtractionDone(ContentItem item) {
        // Ratio of the extracted size to the size recorded before extraction, taken before the
        // total is overwritten; for example, 40 MB extracted from a 100 MB estimate gives 0.4. The
        // cast makes this floating-point division, so a zero estimate gives Infinity or NaN
        // instead of throwing. The content senders send getScale as the ratio string.
        double scale = (double)item.getSizeTotal() / currentContent.getSizeTotal();
        // currentContent is updated in place rather than replaced, so the reference held in
        // selectedContents stays valid.
        currentContent.copyFrom(item);
        currentContent.setScale(scale);
        ((TransferApplication)getApplicationContext()).getContentStore()
                .addItem(ContentEvent.EXTRACTION, currentContent);
        // Releases the session thread waiting in extractAndSendContent; it comes last so the
        // session sees the copied data and the scale.
        extractionLatch.countDown();
    }

    /**
     * Sends the content information to the receiving device, retrying on failure.
     */
    public void connect() {
        // Allows up to five attempts.
        tryConnect(5);
    }

    /**
     * Retries by recursion: each failed attempt sleeps 200 ms and calls itself with one attempt
     * fewer. If every attempt fails, the calls with 5 down to 1 fail, the call with 0 cancels the
     * latch, and each of the five levels then counts the latch down as it returns.
     */
    private void tryConnect(int countDown) {
        if (!mConnected && countDown > 0) {
            // The observer added in sendHomeBundle is removed before each send, so later
            // extraction events do not replace the contents.
            transferController.removeContentObserver(contentObserver, ContentEvent.EXTRACTION);
            try {
                sendContentInfo(contents);
                mConnected = true;
            } catch (StackOverflowError e) {
                TransferLogger.error("Connection failed");
                e.printStackTrace();
            } catch (Exception e) {
                TransferLogger.error("Connection failed, " + (countDown - 1)
                        + " attempts left.");
                try {
                    Thread.sleep(200);
                    tryConnect(countDown - 1);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            // Runs after every attempt, whether it succeeded or failed, so the greet task waiting
            // in sendHomeBundle can continue.
            latch.countDown();
        } else if (countDown <= 0) {
            latch.cancel();
        }
    }

    private void sendContentInfo(ArrayList<ContentItem> contentItems) throws IOException,
            JSONException {
        // An empty list writes nothing, yet tryConnect still marks the connection as done.
        if (contentItems.size() == 0) {
            return;
        }
        ProtocolOutputStream dos = getWriter();
        JSONArray contentInfoJson = new JSONArray();
        JSONArray applicationInfoJson = new JSONArray();
        for(ContentItem item : contentItems) {
            TransferLogger.info("Content: " + item.toString());
            JSONObject contentInfo = new JSONObject();
            // One JSON object per item, holding its type id, compatibility flags, state, counts
            // and size; the receiver reads them by these key names.
            contentInfo.put("content", item.getContentType().getTypeId());
            contentInfo.put("is_backup_manager_compatible", item.isNotesFlag());
            contentInfo.put("content_state", item.getState());
            contentInfo.put("is_real_extraction_possible", item.isFitsSpace());
            contentInfo.put("do_transfer", item.isSelectedAndMatching());
            contentInfo.put("content_version_match", item.isMatching());

            contentInfo.put("extraction_count", item.getStats().getFileCount());
            long size = item.getStats().getTotalSize();
            // Conversations and home-screen layout add the size of their source set to the
            // extracted files, and conversations also report SMS and MMS counts from their extra
            // data.
            if (item.getContentType() == ContentType2.CONVERSATIONS) {
                contentInfo.put("sms_count",
                        ((ConversationStats)item.getExtra()).getSmsCount());
                contentInfo.put("mms_count",
                        ((ConversationStats)item.getExtra()).getMmsCount());
                size += getBackupSize(item);
            } else if (item.getContentType() == ContentType2.HOME_SCREEN_LAYOUT) {
                size += getBackupSize(item);
            }

            contentInfo.put("file_size", size);

            // For application data only the length of the app list, the sender's free space and
            // the availability of usage stats go here; the app entries themselves are sent as
            // separate messages.
            if (item.getContentType() == ContentType2.APPLICATION_DATA) {
                List<PreExtractedApplicationInfo> list =
                        ApplicationPreExtractor.getInstance().getPreExtractedApplicationInfoList();
                contentInfo.put("app_info_size", list.size());
                contentInfo.put("available_space_on_sender",
                        StorageFileUtils.getExternalFreeSpace());
                contentInfo.put("content_app_usage_stats_manager_available",
                        DeviceManager.isUsageStatsManagerAvailable());

                for (PreExtractedApplicationInfo appInfo : list) {
                    // Icons that fail the 50000 size check are replaced by a resized copy at 64
                    // before the app info is turned into JSON.
                    if (!ManifestJsonWriter.isIconWithinSize(appInfo.getAppIcon(), 50000)) {
                        appInfo.setAppIcon(
                                appInfo.getResizedAppIcon(getResources(), 64));
                    }
                    applicationInfoJson.put(ManifestJsonWriter.appInfoToJson(appInfo));
                }
            }
            contentInfoJson.put(contentInfo);
        }

        JSONObject contentJson = new JSONObject();
        contentJson.put("content_info_objects", contentInfoJson);
        // Wire order: one UTF string holding every content object, then one UTF string per app
        // whose only key is "app_info_" plus its index, such as app_info_0 and app_info_1, which
        // the receiver can count against app_info_size.
        dos.writeUTF(contentJson.toString());
        for (int i = 0; i < applicationInfoJson.length(); i++) {
            JSONObject appJson = new JSONObject();
            appJson.put("app_info_" + Integer.toString(i), applicationInfoJson.get(i));
            dos.writeUTF(appJson.toString());
        }
        dos.flush();
    }

    private long getBackupSize(ContentItem item) {
        // Size of the item's source set, or 0 when it has none.
        return item.getSourceType() != null ? item.getSourceType().getTotalSize() : 0;
    }

    protected String receiveBuildBrand(ProtocolInputStream dis)
            throws IOException {
        TransferLogger.info("Waiting to receive build brand message");
        // Reads the string message tagged MSG_BUILD_BRAND through the inherited reader.
        return readStringMessage(dis, Transferable.MSG_BUILD_BRAND);
    }

    private void startExtraction() {
        // Each call asks for a single extraction, matching the one item the session is waiting on.
        transferController.setExtractionCount(1);
    }

    public static int getPeerVersion() {
        return peerVersion;
    }

    /**
     * Base task class for async tasks.
     */
    abstract class BaseTransferTask extends TransferTask {

        /**
         * Polled by SenderSession before each item and each file; set by cancel.
         */
        protected boolean cancelled = false;

        /**
         * Records whether this task's connection succeeded; SenderSession's handleResult requires
         * it.
         */
        protected boolean connected = false;

        @Override
        protected Object doInBackground(Object[] params) {
            // Every caller passes a ContentItem array, so the cast holds; an array of another type
            // would throw ClassCastException.
            return executeTask((ContentItem[])params);
        }

        /**
         * Sets cancelled to true for the transfer.
         */
        public void cancel() {
            // Only sets the flag: nothing is interrupted, so a wait on a socket read or a latch
            // continues.
            cancelled = true;
        }

        protected abstract Boolean executeTask(ContentItem... params);

        /**
         * Connects socket to receiver.
         *
         * @return true if connect succeeded, otherwise false.
         */
        protected boolean connectToReceiver() {
            TransferLogger.debug("connectToReceiver");
            try {
                // A null connection throws NullPointerException here, which is caught like an I/O
                // failure, so the caller just sees false.
                getConnection().connect();
                return true;
            } catch (IOException e) {
                TransferLogger.error("Connect failed", e);
            } catch (NullPointerException e) {
                TransferLogger.error("Connect failed", e);
            }
            return false;
        }
    }

    private class GoodByeTask extends BaseTransferTask {

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Boolean)result);
        }

        @Override
        protected Boolean executeTask(ContentItem... item) {
            // Makes its own connection attempt, then reads exactly one int.
            if (connectToReceiver()) {
                try {
                    ProtocolInputStream dis = getReader();
                    int runMsg = dis.readInt();
                    // good bye
                    if (runMsg == Transferable.MSG_GOOD_BYE) {
                        // Only the good-bye code counts as success; any other value leads to
                        // false.
                        return true;
                    }
                } catch (IOException e) {
                    TransferLogger.error("Failed to receive GOOD_BYE. " + e.getMessage());
                    e.printStackTrace();
                }
            }
            return false;
        }

        protected void handleResult(Boolean result) {
            Connection connection = getConnection();
            // The connection is closed whether or not the good-bye arrived.
            if (connection != null) {
                connection.close();
            }

            if (result == false) {
                TransferLogger.debug("GOOD_BYE not received.");
            }

            if (transferListener != null) {
                // The listener is told the transfer finished even when no good-bye was received.
                transferListener.onTransferFinished();
            }
            super.onPostExecute(result);
        }
    }

    class SenderSession extends BaseTransferTask {

        /**
         * Drained by waitForMessage, whose take blocks until an element is put into the queue.
         */
        BlockingQueue<SessionMessage> messages = new LinkedBlockingDeque<SessionMessage>();

        final SenderService service = SenderService.this;

        /**
         * Built with the session and started only after the space check passes; a Thread can be
         * started only once, so each session instance can run only once.
         */
        private Thread messageReader = new Thread(new MessageReaderTask(this));

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Boolean)result);
        }

        @Override
        protected void onProgressUpdate(Object... items) {
            handleProgress((ProgressUpdate[])items);
        }

        @Override
        protected Boolean executeTask(ContentItem... item) {
            TransferLogger.debug("TransferFileAsyncTask doInBackground");

            connected = connectToReceiver();

            if (connected) {
                TransferLogger.info("Socket connection established");
                try {
                    TransferLogger.debug("getDataInputStream");
                    ProtocolInputStream dis = getReader();

                    // Blocks until the receiver sends its selection; a good-bye at this point
                    // follows the cancel path instead.
                    waitForTransferStart(dis);

                    // A failed space check sends the prerequisite-failed code and ends the task
                    // with false, before the reader thread starts or any extraction begins.
                    if (!checkAvailableSpace(dis)) {
                        sendPrerequisiteFailed();
                        return false;
                    }

                    TransferLogger.debug("mMessageReader.start();");
                    messageReader.start();

                    // Every selected item is extracted before any file is sent.
                    extractAndSendContent();
                    transferFiles();

                    // Success requires the next queued message to be the transfer-end code; any
                    // other type raises an IOException.
                    awaitEndMarker();
                } catch (IOException e) {
                    TransferLogger.error("Connection or transfer failed");
                    e.printStackTrace();
                    // I/O failures are reported as a lost connection and end the task with false.
                    publishConnectionInterrupted();
                    return false;
                } catch (TransferServiceException e) {
                    TransferLogger.error("Transfer cancelled");
                    e.printStackTrace();
                    // The cancel path tells the receiver before reporting the cancellation.
                    sendTransferCancelled();
                    publishCancelled();
                    return false;
                }
                return true;
            } else {
                TransferLogger.error("Could not establish socket conn, finishing transfer async task");
                publishConnectionInterrupted();
            }
            return false;
        }

        @Override
        protected void handleProgress(ProgressUpdate... items) {
            super.handleProgress(items);
            if (transferListener != null) {
                // Only the first update is read. Codes: 1 is the whole selection before files are
                // sent, 2 a single cancelled item, 3 an item whose files were sent, 5 the sorted
                // selection handed to onItemsCancelled, 6 an item whose extraction is starting; 4,
                // used for NOT_ENOUGH_SPACE, falls to default and reaches only
                // super.handleProgress.
                switch (items[0].type) {
                    case 1:
                        transferListener.onItemsReceived(items[0].items);
                        break;
                    case 2:
                        transferListener.onItemCancelled((ContentItem)items[0].content);
                        break;
                    case 3:
                        transferListener.onItemReceived((ContentItem)items[0].content);
                        break;
                    case 5:
                        TransferLogger.debug("onProgressUpdate TransferResult.TYPE_TRANSFER_STARTED");
                        transferListener.onItemsCancelled(items[0].items);
                        break;
                    case 6:
                        transferListener.onItemDone((ContentItem)items[0].content);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancellation of the AsyncTask is reported to listeners the same way as the cancel
            // path in executeTask.
            publishCancelled();
        }

        /**
         * Handle result from background operation.
         *
         * @param result true if operation succeeded, otherwise false.
         */
        protected void handleResult(Boolean result) {
            // Success needs both a connection and a true result; otherwise the listener gets
            // onItemFailed with null in place of an item.
            if (connected && result) {
                if (transferListener != null) {
                    transferListener.onTransferStarted();
                }
            } else {
                if (transferListener != null) {
                    transferListener.onItemFailed(null);
                }
            }
            super.onPostExecute(result);
        }

        private void waitForTransferStart(ProtocolInputStream dis)
                throws TransferServiceException, IOException {
            TransferLogger.debug("waitingForTransferToStart");
            boolean waitForStart = true;
            // Reads one command int per pass; codes other than start, communication event and
            // good-bye are read and ignored.
            while (waitForStart) {
                if (dis == null) {
                    // A null reader becomes an IOException, which executeTask reports as a lost
                    // connection.
                    throw new IOException("Unable to get DataInputStream");
                }
                int command = dis.readInt();
                if (command == Transferable.MSG_TRANSFER_START) {
                    waitForStart = false;
                    readContentSelection(dis);
                } else if (command == Transferable.MSG_COMMUNICATION_EVENT) {
                    handleCommunicationEvent(dis);
                } else if (command == Transferable.MSG_GOOD_BYE) {
                    throw new TransferServiceException();
                }
            }
        }

        private void handleCommunicationEvent(ProtocolInputStream dis) throws IOException {
            // Ordinals outside the enum are read and then ignored, so the stream stays aligned;
            // for example, ordinal 12 with fewer event values does nothing.
            int ordinal = dis.readInt();
            CommunicationEvent[]eventValues = CommunicationEvent.values();
            if (ordinal >= 0 && ordinal < eventValues.length) {
                CommunicationEvent event = eventValues[ordinal];
                if (event == null) {
                    throw new IOException("Received null from sender");
                }
                if (transferListener != null) {
                    transferListener.onCommunicationEvent(event);
                }
            }
        }

        private void readContentSelection(ProtocolInputStream dis) throws IOException {
            TransferLogger.debug("readSelectedContentToTransfer");
            // A fresh list for each selection, replacing whatever an earlier session left.
            selectedContents = new LinkedList<ContentItem>();
            TransferLogger.debug("receiveStartInformation");
            // Wire format: a type count, then for each type its ordinal, and for application data
            // also an app count followed by that many app index ints.
            int numberOfContentTypes = dis.readInt();
            TransferLogger.debug("   numberOfContentTypes: " + numberOfContentTypes);

            for (int i = 0; i < numberOfContentTypes; i++) {
                TransferLogger.debug("   Content i = " + i);
                ContentType2 type = readContentType(dis);
                TransferLogger.debug("      content type: " + type.name());

                ArrayList<Integer> selectedAppIndexes = new ArrayList<Integer>();
                if (type == ContentType2.APPLICATION_DATA) {
                    int appInfoListSize = dis.readInt();

                    for (int j = 0; j < appInfoListSize; j++) {
                        int appIndex = dis.readInt();
                        selectedAppIndexes.add(appIndex);
                    }
                }

                // Only the first item in contents with a matching type is enabled, set to
                // EXTRACTION_DONE and selected; a requested type with no candidate is skipped
                // without error.
                for (ContentItem item : contents) {
                    if (item.getContentType() == type) {
                        item.setEnabled(true);
                        item.setState(ContentItem.ItemState.EXTRACTION_DONE);
                        selectedContents.add(item);
                        if (item.getContentType() == ContentType2.APPLICATION_DATA) {
                            ApplicationPreExtractor appPreExtractor
                                    = ApplicationPreExtractor.getInstance();
                            // For application data the chosen indexes go to the pre-extractor,
                            // which then supplies the item's total size, and the progress total
                            // becomes the number of chosen apps.
                            appPreExtractor.setSelectedAppIndexes(selectedAppIndexes);
                            item.setSizeTotal(appPreExtractor.getSelectedAppsSize());
                            item.setProgressTotal(selectedAppIndexes.size());
                        }
                        break;
                    }
                }
            }

            // apply sorting of extractions:
            TransferQueue transferQueue = new TransferQueue(selectedContents);
            // Ordering is delegated to TransferQueue, with SETTINGS and then WIFI_NETWORKS passed
            // to moveToBack; the cast requires getItems to return a LinkedList.
            selectedContents = (LinkedList<ContentItem>) transferQueue
                    .initAll(getApplicationContext())
                    .moveToBack(ContentType2.SETTINGS)
                    .moveToBack(ContentType2.WIFI_NETWORKS)
                    .getItems();
            // Type 5 hands the sorted list to onItemsCancelled in handleProgress.
            publishProgress(new ProgressUpdate[]{new ProgressUpdate(selectedContents, 5)});

            ((TransferApplication)getApplication()).getSenderManager()
                    .setTransferCount(selectedContents.size());
            ((TransferApplication)getApplication()).getSenderManager()
                    .setExtractionCount(selectedContents.size());
        }

        private ContentType2 readContentType(ProtocolInputStream dis)
                throws IOException {
            int contentOrdinal = dis.readInt();
            ContentType2 content = null;
            ContentType2[] types = ContentType2.values();
            // An ordinal outside the enum leaves content null and throws; with ten types, for
            // example, 10 or -1 fails. Unlike handleCommunicationEvent, a bad type aborts the
            // whole selection.
            if (contentOrdinal >= 0 && contentOrdinal < types.length) {
                content = types[contentOrdinal];
            }
            if (content == null) {
                throw new IOException("Received null from sender");
            }
            TransferLogger.debug("readContent, contentOrdinal = " + contentOrdinal
                    + " --> " + content);
            return content;
        }

        private boolean checkAvailableSpace(ProtocolInputStream dis) throws IOException {
            // This second space report comes after the selection, so it reflects the receiver's
            // state when the transfer starts.
            long availableSpaceOnReceiver = receiveAvailableSpace(dis);
            TransferLogger.debug("Received available space from receiver: "
                    + availableSpaceOnReceiver);

            long requiredSpace = 0;
            // The sum is built only when the receiver now reports less space than during greet.
            // Example: 10 GB at greet and 8 GB now, with 9 GB selected, gives 9 >= 8, so the check
            // fails; with 12 GB now, requiredSpace stays 0 and the check passes unless the report
            // is 0 or negative.
            if (availableSpaceOnReceiver < availableSpace) {
                for (ContentItem item : selectedContents) {
                    if (item.getContentType() == ContentType2.APPLICATION_DATA) {
                        // Application data counts the pre-extractor's selected app size instead of
                        // file stats; other items add their extracted size plus any source set.
                        requiredSpace += ApplicationPreExtractor.getInstance()
                                .getSelectedAppsSize();
                    } else {
                        requiredSpace += item.getStats().getTotalSize();
                        if (item.getSourceType() != null) {
                            requiredSpace += item.getSourceType().getTotalSize();
                        }
                    }
                }
            }

            // Stored before the comparison, so a later check uses this report as its baseline.
            availableSpace = availableSpaceOnReceiver;

            if (requiredSpace >= availableSpaceOnReceiver) {
                TransferLogger.debug("NOT_ENOUGH_SPACE");
                // Type 4 carries a NOT_ENOUGH_SPACE error together with the reported space.
                publishProgress(new ProgressUpdate[]{new ProgressUpdate(
                        new TransferError(TransferError.TransferErrorType.NOT_ENOUGH_SPACE,
                                availableSpaceOnReceiver),
                        4)});
                return false;
            }
            return true;
        }

        private void extractAndSendContent() throws IOException {
            ProtocolOutputStream dos = getWriter();
            for (ContentItem item : selectedContents) {
                // Items already reporting that extraction is done are skipped; for the others,
                // type 6 is published first.
                if (!item.isExtractionDone()) {
                    publishProgress(new ProgressUpdate[]{new ProgressUpdate(item, 6)});

                    // request extraction of the content on the receiver
                    dos.writeInt(Transferable.MSG_EXTRACTION_START);
                    // The receiver is told, by enum ordinal, which type is about to be extracted
                    // before extraction starts here.
                    dos.writeInt(item.getContentType().ordinal());
                    dos.flush();
                    // currentContent and a fresh latch are set before startExtraction because the
                    // done event can arrive on another thread before await is reached; in the
                    // other order, handleExtractionDone could count down an old latch or update
                    // the wrong item.
                    currentContent = item;
                    extractionLatch = new CountDownLatch(1);
                    startExtraction();

                    try {
                        // Blocks the session thread, with no timeout, until handleExtractionDone
                        // runs for this item.
                        extractionLatch.await();
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, and the item is still marked done below.
                        TransferLogger
                                .error("Interrupted during waiting for extraction to be done");
                    }
                    currentContent.setState(ContentItem.ItemState.EXTRACTION_DONE);
                }
            }
        }

        /**
         * Sends the extraction progress of the current content to the receiving device.
         */
        public void sendExtractionProgress() {
            synchronized (stateLock) {

                // Progress events that arrive when no item is being extracted are dropped.
                if (currentContent == null) {
                    return;
                }
                try {
                    ProtocolOutputStream dos = getWriter();
                    // Progress frame: the progress code, the current item's type ordinal, then
                    // extractionProgress.
                    dos.writeInt(Transferable.MSG_EXTRACTION_PROGRESS);
                    dos.writeInt(currentContent.getContentType().ordinal());
                    dos.writeInt(extractionProgress);
                    dos.flush();
                } catch (IOException e) {
                    // A write failure is reported as a lost connection but is not thrown back to
                    // the caller of onStateChanged.
                    publishConnectionInterrupted();
                }
            }
        }

        private void transferFiles() throws TransferServiceException, IOException {
            TransferLogger.debug("transferFiles contents: " + selectedContents);

            // Type 1 announces the whole selection to onItemsReceived before the headers are
            // written.
            publishProgress(new ProgressUpdate[]{new ProgressUpdate(selectedContents, 1)});

            sendContentHeaders(selectedContents);

            ArrayList<String> files = new ArrayList<String>();

            for (ContentItem info : selectedContents) {
                TransferLogger.debug("ContentInformation info" + info.toString());
                // Cancellation is checked before each item; the session then takes the cancel
                // path, which tells the receiver.
                if (cancelled) {
                    TransferLogger.debug("ContentInformation info mIsCancelled");
                    throw new TransferServiceException();
                } else {
                    // Media, documents and application data return no paths; the other items
                    // return the files they sent, which are deleted once every item has gone out.
                    files.addAll(transferContent(info));
                    publishProgress(new ProgressUpdate[]{new ProgressUpdate(info, 3)});
                }
            }
            // Deletion happens before the end marker is written, so it covers every streamed file
            // even if the end handshake later fails.
            StorageFileUtils.scanAndDeleteFiles(SenderService.this, files);
            sendEndMarker(getWriter());
        }

        private void sendContentHeaders(List<ContentItem> selectedContents)
                throws IOException {
            ProtocolOutputStream dos = getWriter();
            // Header layout, read in this order by the peer: 0, the item count, then per item the
            // ordinal, the total size, the progress count, and for conversations the MMS and SMS
            // counts.
            dos.writeInt(Transferable.MSG_TRANSFER_START);
            dos.writeInt(selectedContents.size());
            for (ContentItem itemInfo : selectedContents) {
                dos.writeInt(itemInfo.getContentType().ordinal());
                dos.writeLong(itemInfo.getSizeTotal());
                dos.writeInt(itemInfo.getProgressCount());
                if (itemInfo.getContentType() == ContentType2.CONVERSATIONS) {
                    dos.writeLong(((ConversationStats)itemInfo.getExtra()).getMmsCount());
                    dos.writeLong(((ConversationStats)itemInfo.getExtra()).getSmsCount());
                }
            }
            dos.flush();
        }

        private ArrayList<String> transferContent(ContentItem contentInfo)
                throws TransferServiceException, IOException {
            TransferLogger.debug("Info: " + contentInfo);
            ArrayList<String> files = new ArrayList<String>();
            CountedFileSet stats = contentInfo.getStats();
            ContentType2 type = contentInfo.getContentType();
            // Media, documents and application data are sent file by file; every other type is
            // sent as its first file plus an optional source file.
            if (type.isMedia() || type.isDocuments() || type.isApplicationData()) {
                TransferLogger.debug("Transferring media/documents/apps...");
                transferMediaContent(contentInfo);
            } else {
                if (cancelled) {
                    throw new TransferServiceException();
                }
                // Only the first path in the item's stats is sent for these types.
                String filePath = stats.getFirstPath();
                TransferLogger.debug("FilePath: " + filePath);
                File file = StorageFileUtils.toFile(filePath);
                ProtocolOutputStream dos = getWriter();
                // Frame: content code, type ordinal, file name, length, ratio as a string, then
                // the raw bytes.
                dos.writeInt(Transferable.MSG_CONTENT_INFORMATION);

                dos.writeInt(contentInfo.getContentType().ordinal());

                dos.writeUTF(file.getName());
                dos.writeLong(file.length());
                // String.valueOf of the scale, so 0.4 is sent as "0.4".
                String ratio = String.valueOf(contentInfo.getScale());
                TransferLogger.debug("Compression ratio: " + ratio);
                dos.writeUTF(ratio);
                transferFile(file, dos, contentInfo);
                // Absolute paths are collected so that transferFiles can delete these files
                // afterwards.
                files.add(file.getAbsolutePath());

                FileSet source = contentInfo.getSourceType();
                // A source file that exists in the item and is not empty follows as length, then
                // name, then bytes, the reverse of the main file's name-then-length order;
                // otherwise a single 0 length marks that there is no attachment.
                if (source != null && source.getTotalSize() > 0) {
                    file = StorageFileUtils.toFile(source.getFirstPath());
                    TransferLogger.debug("Attachment (" + file.length() + " bytes): "
                            + file.getAbsolutePath());
                    dos.writeLong(file.length());
                    dos.writeUTF(file.getName());
                    transferFile(file, dos, contentInfo);
                    files.add(file.getAbsolutePath());
                } else {
                    TransferLogger.debug("No attachment");
                    dos.writeLong(0);
                }
                dos.flush();
            }
            return files;
        }

        private void transferMediaContent(ContentItem contentInfo)
                throws TransferServiceException, IOException {
            CountedFileSet stats = contentInfo.getStats();
            // The count written ahead of the files equals the number of paths, and the loop writes
            // one record per path unless a cancel stops it partway.
            int count = stats.getPaths().length;
            ProtocolOutputStream dos = getWriter();
            dos.writeInt(Transferable.MSG_CONTENT_INFORMATION);
            dos.writeInt(contentInfo.getContentType().ordinal());
            dos.writeInt(count);
            TransferLogger.debug("Expected file count: " + count);
            String ratio = String.valueOf(contentInfo.getScale());
            TransferLogger.debug("Compression ratio: " + ratio);
            dos.writeUTF(ratio);

            int fileCounter = 0;
            for (String path : stats.getPaths()) {
                File file = StorageFileUtils.toFile(path);
                // Checked before each file, so a cancel takes effect at the next file boundary.
                if (cancelled) {
                    throw new TransferServiceException();
                }

                // The full path is sent, not just the file name.
                dos.writeUTF(path);
                TransferLogger.debug("File path: " + path);
                fileCounter++;

                // File.length returns 0 for a missing file, so such a record carries no body.
                dos.writeLong(file.length());
                TransferLogger.debug("File size: " + file.length());
                // The CRC is computed by reading the file before its bytes are streamed.
                long fileCrc = StorageFileUtils.getFileCrc(file);
                dos.writeLong(fileCrc);
                TransferLogger.debug("File CRC: " + fileCrc);

                // Zero-length files send only their header fields.
                if (file.length() > 0) {
                    transferFile(file, dos, contentInfo);
                }
                // Documents append the modification time after the bytes, so the receiver reads
                // that extra long only for this type.
                if (contentInfo.getContentType() == ContentType2.DOCUMENTS) {
                    dos.writeLong(file.lastModified());
                }
                dos.flush();
            }
            dos.flush();
            TransferLogger.debug("All files transferred");
            TransferLogger.debug("Transferred number of files: " + fileCounter);
        }

        private void transferFile(File inputFile, ProtocolOutputStream dos,
                ContentItem contentInfo) throws IOException {
            FileInputStream fis = null;
            try {
                // The stream is closed in finally even when copying fails.
                fis = new FileInputStream(inputFile);
                copyStream(fis, dos, contentInfo);
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        }

        class SessionMessage {

            /**
             * Compared against the expected code in waitForMessage.
             */
            public int type;
        }

        private void awaitEndMarker() throws IOException {
            waitForMessage(Transferable.MSG_TRANSFER_END);
        }

        private SessionMessage waitForMessage(int expectedType) throws IOException {
            try {
                // Takes exactly one message, and whatever arrives first must be of the expected
                // type.
                SessionMessage message = messages.take();
                if (message.type != expectedType) {
                    throw new IOException("waitForMessage: Unexpected message " + message.type
                            + ", expected: " + expectedType);
                }
                return message;
            } catch (InterruptedException e) {
                // An interrupt while waiting becomes an IOException, so it follows the
                // lost-connection path.
                throw new IOException("waitForTransferEnd interrupted", e);
            }
        }

        private void copyStream(InputStream in, OutputStream out, ContentItem contentInfo)
                throws IOException {
            // Uses a 128 KiB buffer; bytes are copied unchanged and the output is flushed at the
            // end.
            byte[] buffer = new byte[131072];
            int bytesRead;

            // read returns -1 only at the end of the stream; any other count is written exactly as
            // read.
            while ((bytesRead =
                    in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            out.flush();
        }

        private void sendPrerequisiteFailed() throws IOException {
            TransferLogger.debug("sendPrerequisiteFailed");
            ProtocolOutputStream dos = getWriter();
            // Sends only the failure code; the reason is published locally as a type 4 update.
            dos.writeInt(Transferable.MSG_TRANSFER_PREREQUISITE_FAILED);
            dos.flush();
        }
    }

    private class GreetTask extends BaseTransferTask {

        @Override
        protected void onProgressUpdate(Object... items) {
            handleProgress((ProgressUpdate[])items);
        }

        @Override
        protected Boolean executeTask(ContentItem... item) {
            TransferLogger.debug("XTMWifi", "Transfer async task doInBackground");

            connected = connectToReceiver();

            if (connected) {
                TransferLogger.info("Socket connection established");
                try {
                    ProtocolInputStream dis = getReader();
                    if (dis == null) {
                        throw new IOException("Unable to get DataInputStream");
                    }

                    Bundle bundle = new Bundle();
                    // The read order is fixed: protocol version, build brand, available space,
                    // then session version.
                    String receivedProtocolVersion = receiveProtocolVersion(dis);
                    TransferLogger.debug("Received protocol version from receiver: "
                            + receivedProtocolVersion);

                    String buildBrand = receiveBuildBrand(dis);
                    TransferLogger.debug("Received build brand from receiver: " + buildBrand);

                    availableSpace = receiveAvailableSpace(dis);
                    TransferLogger.debug("Received available space from receiver: "
                            + availableSpace);

                    // Stored in the static field behind getPeerVersion.
                    peerVersion = receiveSessionVersion(dis);

                    ProtocolOutputStream dos = getWriter();

                    // This device's version, model and id are written before the comparison, so
                    // the peer receives them even when the sender then closes both streams.
                    sendProtocolVersion(dos);
                    sendModel(dos);
                    sendDeviceId(dos);

                    if (!compareProtocolVersion(receivedProtocolVersion)) {
                        TransferLogger.debug("Peer protocol not supported.");
                        publishInvalidProtocolVersion();
                        dis.close();
                        dos.close();
                        return false;
                    }

                    // After the version check, the order is: key, SDK level, content availability
                    // in both directions, SD card state, then device info.
                    sendEncryptionKey(dos, encryption);
                    sendStringMessage(dos, Transferable.MSG_SDK_VERSION,
                            String.valueOf(Build.VERSION.SDK_INT));
                    sendContentAvailability(dos);
                    receiveContentAvailability(dis);
                    sendSdCardInfo(dos);
                    sendDeviceInfo(dos);

                    // The receiver's home grid data is put into a bundle under "home_data" for
                    // prepareHomeTransfer.
                    String homeData = readStringMessage(dis, Transferable.MSG_HOME_GRID_SIZE);
                    bundle.putString("home_data", homeData);
                    // Blocks until tryConnect releases the latch.
                    sendHomeBundle(dos, bundle);

                    // The handshake result reaches listeners as a DEVICE_INFORMATION item whose
                    // payload holds the peer's protocol version, its reported space, the
                    // encryption and the peer version, labelled with the brand.
                    ContentItem contentItem = new ContentItem(ContentType2.DEVICE_INFORMATION);
                    EncryptedFile sourcePath = new EncryptedFile(
                            receivedProtocolVersion,
                            availableSpace,
                            encryption,
                            peerVersion);
                    sourcePath.setLabel(buildBrand);
                    contentItem.setPayload(sourcePath);
                    // Type 3 reaches onItemSent through handleProgress.
                    publishProgress(new ProgressUpdate[]{new ProgressUpdate(contentItem, 3)});
                } catch (IOException e) {
                    TransferLogger.error("Connection or transfer failed");
                    e.printStackTrace();
                    publishConnectionInterrupted();
                    return false;
                }
                return true;
            } else {
                publishConnectionInterrupted();
            }
            return false;
        }

        @Override
        protected void handleProgress(ProgressUpdate... items) {
            super.handleProgress(items);
            // Only type 3 updates reach the listener in this task.
            if (items[0].type != 3) {
                return;
            }
            if (transferListener != null) {
                transferListener.onItemSent((ContentItem)items[0].content);
            }
        }

        private void sendHomeBundle(ProtocolOutputStream dos, Bundle itemData)
                throws IOException {
            dos.writeInt(Transferable.MSG_TRANSFER_CONTENT_INFO_START);
            // Writes the content-info start code and a code saying UTF strings follow;
            // sendContentInfo writes those strings later, from tryConnect.
            dos.writeInt(Transferable.MSG_EXPECTING_UTF);
            // The latch is created before the observer is added and the home transfer is prepared,
            // so tryConnect finds it when connect runs.
            latch = new CancellableLatch(1);
            transferController.addContentObserver(contentObserver, ContentEvent.EXTRACTION);
            transferController.prepareHomeTransfer(itemData);

            try {
                // Any exception from await is wrapped as an IOException, which ends greet as a
                // lost connection.
                latch.await();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        private void sendModel(ProtocolOutputStream dos) throws IOException {
            sendStringMessage(dos, Transferable.MSG_BUILD_MODEL, Build.MODEL);
        }

        private void sendDeviceId(ProtocolOutputStream dos) throws IOException {
            sendStringMessage(dos, Transferable.MSG_BUILD_ID, Build.ID);
        }

        private void sendSdCardInfo(ProtocolOutputStream dos) throws IOException {
            Boolean sdCardPresent = StorageUtils.isExternalStorageUsable(SenderService.this
                    .getApplicationContext());
            TransferLogger.debug("sendSdCardInfo: is SDCard present: " + sdCardPresent);

            sendBooleanMessage(dos, Transferable.MSG_SDCARD_AVAILABLE, sdCardPresent);
        }

        protected int receiveSessionVersion(ProtocolInputStream dis) throws IOException {
            int msg = dis.readInt();
            final int protocolVersion;
            // When the next int is 8, the int after it is the version; for any other value the
            // result is 0, and that int has still been consumed. Example: 8 then 3 gives 3.
            if (msg == 8) {
                protocolVersion = dis.readInt();
            } else {
                protocolVersion = 0;
            }
            return protocolVersion;
        }

        private boolean sendEncryptionKey(ProtocolOutputStream dos,
                AppEncryption encryption) throws IOException {
            TransferLogger.debug("sendEncryptionKey");
            dos.writeInt(Transferable.MSG_ENCRYPTION_KEY);
            byte[] key = encryption.getEncryptionKey();

            // A boolean says whether a key follows, and the key bytes are then written raw with no
            // length prefix; the method returns true in every case.
            if (key == null) {
                TransferLogger.debug("   encryptionKey = null");
                dos.writeBoolean(false);
            } else {
                TransferLogger.debug("   encryptionKey != null");
                dos.writeBoolean(true);
                dos.write(encryption.getEncryptionKey());
            }
            dos.flush();
            return true;
        }

        protected void sendContentAvailability(ProtocolOutputStream dos) throws IOException {
            JSONArray jsonContent = ManifestJsonWriter.getAvailableContentJson(getApplicationContext());
            sendStringMessage(dos, Transferable.MSG_AVAILABLE_CONTENT, jsonContent.toString());
        }

        public void sendDeviceInfo(ProtocolOutputStream dos) throws IOException {
            // Five strings in a fixed order: device, manufacturer, model, product and release.
            sendStringMessage(dos, Transferable.IDD_DEVICE, Build.DEVICE);
            sendStringMessage(dos, Transferable.IDD_MANUFACTURER, Build.MANUFACTURER);
            sendStringMessage(dos, Transferable.IDD_MODEL, Build.MODEL);
            sendStringMessage(dos, Transferable.IDD_PRODUCT, Build.PRODUCT);
            sendStringMessage(dos, Transferable.IDD_RELEASE, Build.VERSION.RELEASE);
        }

        private void receiveContentAvailability(ProtocolInputStream dis) throws IOException {
            try {
                String jsonContent = readStringMessage(dis, Transferable.MSG_AVAILABLE_CONTENT);
                if (jsonContent == null) {
                    throw new IOException("receiveAvailableContentTypes available content is null");
                }
                JSONObject json = new JSONObject(jsonContent);
                // getJSONArray in org.json throws JSONException for a missing key, and the catch
                // only logs it, so a missing unavailableContent also skips the compatibility and
                // version lists.
                JSONArray unavailableJsonContent = json.getJSONArray("unavailableContent");
                if (unavailableJsonContent != null && unavailableJsonContent.length() != 0) {
                    TransferLogger.debug("Following content is unavailable for transfer: "
                            + unavailableJsonContent.toString());
                    transferController.parseUnavailableContent(unavailableJsonContent);
                }

                JSONArray mismatchedContents = json.getJSONArray("backupManagerNotCompatible");
                transferController.setCompatibleContents(mismatchedContents);

                mismatchedContents = json.getJSONArray("versionNotMatchContent");
                transferController.setMismatchedContents(mismatchedContents);
            } catch (JSONException e) {
                TransferLogger.error("Error parsing received available content types", e);
            }
        }
    }

    private class CommunicationEventTask extends BaseTransferTask {

        /**
         * Set to NONE when sending fails; the listener hears of the event only on success.
         */
        private CommunicationEvent event;

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Boolean)result);
        }

        CommunicationEventTask(CommunicationEvent event) {
            this.event = event;
        }

        @Override
        protected Boolean executeTask(ContentItem... item) {
            // Connects, then sends the event code followed by the event's ordinal.
            if (connectToReceiver()) {
                try {
                    ProtocolOutputStream dos = getWriter();
                    dos.writeInt(Transferable.MSG_COMMUNICATION_EVENT);
                    dos.writeInt(event.ordinal());
                    dos.flush();
                    return true;
                } catch (IOException e) {
                    TransferLogger.error("Failed to say MSG_COMMUNICATION_EVENT. "
                            + e.getMessage());
                    e.printStackTrace();
                    event = CommunicationEvent.NONE;
                }
            }
            return false;
        }

        protected void handleResult(Boolean result) {
            // Nothing is reported for a failed send.
            if (result && transferListener != null) {
                transferListener.onCommunicationEvent(event);
            }
            super.onPostExecute(result);
        }
    }
}
