/*
 * Runs the receiving side of a device-to-device transfer as a bound Android service, and does its
 * work in AsyncTask subclasses on the shared thread pool. InitialGreetTask exchanges versions,
 * brand, free space, the encryption key, content manifests, previous-device details and the home
 * grid size, then publishes the sender's content list. TransferFileTask sends the user's selection
 * and reads sender messages until an end marker, writing received files to storage and publishing
 * progress. CommunicationEventTask and GoodByeTask each send one message. The tasks share the
 * connection, currentTask, the analytics timer fields and contentIndexByType, and stop() cancels
 * the current task and closes the connection.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Pair;

import com.velnenor.libxtadditionals.apps.ApplicationPreExtractor;
import com.velnenor.libxtadditionals.apps.PreExtractedApplicationInfo;
import com.velnenor.libxtadditionals.home.HomeTransferManager;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.event.CommunicationEvent;
import com.velnenor.xperiatransfermobile.communication.socket.Connection;
import com.velnenor.xperiatransfermobile.communication.socket.ProtocolInputStream;
import com.velnenor.xperiatransfermobile.communication.socket.ProtocolOutputStream;
import com.velnenor.xperiatransfermobile.communication.transfer.Transferable;
import com.velnenor.xperiatransfermobile.content.ContentCache;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.ConversationStats;
import com.velnenor.xperiatransfermobile.content.JsonPayload;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.extraction.CountedFileSet;
import com.velnenor.xperiatransfermobile.content.extraction.EncryptedFile;
import com.velnenor.xperiatransfermobile.content.extraction.FileSet;
import com.velnenor.xperiatransfermobile.content.receiver.ContentReceiverController;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.apps.ApplicationSource;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;
import com.velnenor.xperiatransfermobile.util.ManifestJsonWriter;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service for the transfer used by receiver device (the new device).
 */
public class ReceiverService extends TransferService {

    /**
     * Parsed from the sender's SDK-version message during the greet and handed to
     * ManifestJsonWriter when the reply manifest is built, so it must be read before
     * sendAvailableContent runs; the greet order guarantees that.
     */
    private int senderSdkLevel;

    /**
     * Set to true only by CommunicationEventTask once it holds an output stream. While it is true,
     * TransferFileTask and CommunicationEventTask take the existing writer from getWriter instead
     * of connecting again through acquireWakeLock. Nothing in this class sets it back to false.
     */
    private boolean dataStreamConnected;

    /**
     * Replaced during the greet by receiveEncryptionKey. After that it is a default AppEncryption,
     * not null, when the sender sends no key message or turns encryption off. It ends up inside
     * the DEVICE_INFORMATION payload published at the end of the greet.
     */
    private AppEncryption encryptionKey = null;

    /**
     * Wall-clock start of the analytics timer. It is taken in the greet only when analytics is
     * available and no timer is already running, and the reported duration is transferEndTime
     * minus this value.
     */
    private long greetStartTime = 0;

    /**
     * Stamped by releaseWakeLock when a task finishes while the timer runs. For example, a start
     * of 1000 and an end of 61000 report 60000 milliseconds.
     */
    private long transferEndTime = 0;

    /**
     * When true, requestHomeGridSize does nothing. resetGreetFlag clears it at the start of every
     * startTransfer call.
     */
    boolean homeDataRequested;

    /**
     * The most recently started task. Each start method overwrites it, and stop() cancels only the
     * task held here.
     */
    BaseReceiveTask currentTask;

    /**
     * Keeps the analytics timer to one start and one report per run: the greet starts it only when
     * it is false, and releaseWakeLock reports only when it is true. stop() clears it without
     * reporting anything.
     */
    private boolean timerRunning = false;

    /**
     * Compared against differences of System.nanoTime in writeFileData, so the unit is
     * nanoseconds.
     */
    private static long PROGRESS_INTERVAL_NANOS = 50000000; // Update progress every 50ms

    /**
     * Maps a content type id to the total used for extraction progress. receiveContentInfo fills
     * it with extraction_count for items not yet done, sendApplicationIndexes fills it with the
     * number of selected apps, receiveMessage reads it for extraction start and progress messages,
     * and stop() clears it so totals from an earlier session are not reused.
     */
    private HashMap<Integer, Integer> contentIndexByType = new HashMap<Integer, Integer>();

    /**
     * One binder instance is returned from every onBind call; clients cast it to LocalBinder to
     * reach this service.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing service instance, so a client bound in the same process can call
         * startTransfer, sayGoodBye and the other methods directly.
         */
        public ReceiverService getService() {
            return ReceiverService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same LocalBinder; the intent is not inspected.
        return binder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        TransferLogger.debug("ReceiverService ON TASK REMOVED");
        TransferProgressTracker.getInstance().clearProgressListener();
        ContentReceiverController receiverManager =
                ((TransferApplication) getApplication()).getReceiverManager();
        receiverManager.stopTransfer();
        receiverManager.disconnect();
        stop();
    }

    /**
     * Only records the pin transfer method with IddReporter; no foreground notification is posted
     * here, although stop() does call stopForeground.
     */
    public void startForegroundNotification() {
        IddReporter.setPinTransferMethod();
    }

    /*
     * Requests the home grid size unless it has already been requested.
     */
    public void requestHomeGridSize() {
        // A new Bundle is made on every call and passed with this service to HomeReceivedListener;
        // the third argument to getHomeDimensions is false and the last names the shortcut icon
        // provider.
        final Bundle extras = new Bundle();
        if (!homeDataRequested) {
            HomeTransferManager.getHomeDimensions(this, new HomeReceivedListener(this, extras),
                    false, "com.velnenor.xperiatransfermobile.ShortcutIconProvider");
        }
    }

    /**
     * Starts the receiving phase of the transfer
     *
     * @param selectedContents The contents selected for transfer
     */
    public void startTransfer(List<ContentItem> selectedContents) {
        // Marks a swipe from recents as a critical interrupt for the time the transfer runs, so
        // IddReporter can tell it apart from other interrupts.
        IddReporter.setCriticalTime(IddEventKeys.InterruptType.SWIPE_FROM_RECENT, true);
        // The list becomes an array because AsyncTask takes varargs. The cast to Object[] makes
        // the array itself the params array, and because its runtime type stays ContentItem[], the
        // cast back in doInBackground succeeds.
        ContentItem[] selected = selectedContents
                .toArray(new ContentItem[selectedContents.size()]);
        TransferLogger.debug("ReceiverService.startTransfer, starting AsyncTask");
        // Clears homeDataRequested so that a later restartInitialGreet can request the home grid
        // size again.
        resetGreetFlag();
        currentTask = new TransferFileTask();
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) selected);
    }

    /**
     * Receiver have nothing more to transfer. Say good bye to sender.
     */
    public void sayGoodBye() {
        TransferLogger.debug("ReceiverService.sayGoodBye, starting GoodByeAsyncTask");
        currentTask = new GoodByeTask();
        // An empty ContentItem array is passed rather than nothing, so the cast to ContentItem[]
        // in doInBackground still holds.
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ContentItem[0]);
    }

    /**
     * Begin send/receive of communication event info
     *
     * @param communicationEvent Communication event data to be sent
     */
    public void startCommunicationEvent(CommunicationEvent communicationEvent) {
        TransferLogger.debug("ReceiverService.startCommunicationEvent, "
                + "starts CommunicationEventAsyncTask");
        currentTask = new CommunicationEventTask(communicationEvent);
        // The event is carried in the task's field; the empty ContentItem array only satisfies the
        // parameter cast in doInBackground.
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ContentItem[0]);
    }

    /**
     * Method for restarting service to start/reset
     * initial greet again.
     */
    private void restartInitialGreet() {
        // Reached from TransferFileTask.receiveMessage when the sender reports a failed
        // prerequisite, so it runs on that task's worker thread. stop() tears the session down,
        // and then a new home grid size request is made.
        TransferLogger.debug("restartInitialGreet");
        stop();
        requestHomeGridSize();
    }

    /**
     * Stops the transfer service from working
     */
    public void stop() {
        TransferLogger.debug("stop()");
        // Cancellation and the async storage cleanup happen only if a task was ever started.
        // cancel(true) also asks for the worker thread to be interrupted.
        if (currentTask != null) {
            currentTask.cancel(true);
            StorageFileUtils.runAsyncCleanup(getApplicationContext());
        }
        timerRunning = false;

        // The connection is closed whether or not a task exists, so a later task connects again
        // through acquireWakeLock.
        Connection conn = getConnection();
        if (conn != null) {
            conn.close();
        }
        // Clearing the map means extraction progress totals must be rebuilt by the next greet or
        // selection before extraction messages arrive.
        contentIndexByType.clear();
        stopForeground(true);
    }

    public void resetGreetFlag() {
        homeDataRequested = false;
    }

    /**
     * Common base for the receive tasks. It reports the analytics timer when a task finishes and
     * opens the data connection for tasks that need a fresh one; subclasses override finishTask to
     * notify the listener before calling this version.
     */
    abstract class BaseReceiveTask extends TransferTask {

        /**
         * Filled by TransferFileTask when MSG_TRANSFER_START arrives. receiveContentInformation
         * looks up items here by type, so file stats land on the same objects that were already
         * published.
         */
        protected List<ContentItem> pendingContents = new ArrayList<>();

        @Override
        protected void onPostExecute(Object response) {
            // Every doInBackground in this file returns null, so the cast to Void never fails.
            finishTask((Void) response);
        }

        /**
         * Internal method to call after async task has finished its operations
         *
         * @param result The result from the task
         */
        protected void finishTask(Void result) {
            // Runs TransferTask's own post-execute handling first, then reports the timer.
            super.onPostExecute(result);
            releaseWakeLock();
            TransferLogger.debug("Receiver async task onPostExecute, mListener = "
                    + transferListener);
        }

        /**
         * Stops the transfer timer, if running, and reports the elapsed time.
         */
        private void releaseWakeLock() {
            // Reports only when analytics is available and the timer is running. timerRunning is
            // cleared at once, so a second task finishing does not report again.
            if (TransferAnalytics.isAvailable() && timerRunning) {
                transferEndTime = System.currentTimeMillis();
                timerRunning = false;
                TransferAnalytics
                        .getInstance()
                        .trackEvent(
                                TransferAnalytics.getInstance().getTransferTypeName(),
                                "timer",
                                "time",
                                transferEndTime
                                        - greetStartTime);
            }
        }

        /**
         * Connects the data socket and returns its output stream.
         */
        protected ProtocolOutputStream acquireWakeLock() throws IOException {
            // Connects the data connection and returns its output stream. A missing connection is
            // tracked as a developer event and turned into an IOException, which every caller
            // catches.
            Connection connection = getConnection();

            if (connection == null) {
                TransferAnalytics.getInstance().trackEvent("Dev", "exception",
                        "ReceiverService.connectClient() DataStreamSocket is null");
                throw new IOException("Data socket is null");
            }

            connection.connect();

            TransferLogger.debug("  client connected!");

            return connection.getOutputStream();
        }

    }

    /**
     * Runs the greet. The Bundle passed in must hold a "home_data" string, because
     * sendHomeGridSize sends it unchanged near the end of the greet.
     */
    class InitialGreetTask extends BaseReceiveTask {

        private Bundle homeData;

        public InitialGreetTask(Bundle possibleHomeSize) {
            homeData = possibleHomeSize;
        }

        @Override
        protected Object doInBackground(Object[] list) {
            ContentItem[] selectedTypes = (ContentItem[]) list;
            // The argument array is cast back to ContentItem[], but the greet itself never reads
            // the selected items.
            return runInitialGreet(selectedTypes);
        }

        @Override
        protected void onProgressUpdate(Object[] progressUpdate) {
            ProgressUpdate[] update = (ProgressUpdate[]) progressUpdate;
            // AsyncTask calls this on the main thread with the updates from publishProgress in
            // runInitialGreet.
            handleProgress(update);
        }

        /**
         * Exchanges device, protocol and content information with the sender.
         */
        protected Void runInitialGreet(ContentItem... selected) {
            TransferLogger.debug("InitialGreetAsyncTask.doInBackground");
            ProtocolOutputStream dataOutput = null;
            try {
                // The greet order is fixed on both sides. Writes are protocol version, brand, free
                // space and session version. Reads are version, model, build ID, key, SDK level
                // (22) and content types (21). Then the manifest is replied (21), SD card presence
                // (23) and previous-device fields are read, the home grid is sent (20), and
                // content info is read (17).
                dataOutput = acquireWakeLock();

                sendProtocolVersion(dataOutput);
                sendBrand(dataOutput);

                sendAvailableSpace(dataOutput, StorageUtils.getExternalFreeSpace());

                // The analytics timer starts only after the first three writes succeed, and only
                // if no timer is already running.
                if (!timerRunning && TransferAnalytics.isAvailable()) {
                    greetStartTime = System.currentTimeMillis();
                    timerRunning = true;
                }

                // The APK version code returned here is later stored in the device-information
                // payload.
                int protocolVersion = sendSessionVersion(dataOutput);

                ProtocolInputStream dataInput = getReader();

                String peersProtocol = receiveProtocolVersion(dataInput);
                TransferLogger.debug("Received protocol version from sender: " + peersProtocol);

                // An unsupported peer version publishes the invalid-protocol event and returns at
                // once; unlike the generic failure path, this path does not close the stream or
                // call stop().
                if (!compareProtocolVersion(peersProtocol)) {
                    TransferLogger.debug("Peer protocol not supported.");
                    publishInvalidProtocolVersion();
                    return null;
                }

                String buildModel = receiveBuildModel(dataInput);
                String buildId = receiveBuildId(dataInput);

                TransferLogger.debug("Received device model (" + buildModel + ") and ID ("
                        + buildId + ")");

                TransferAnalytics.getInstance().trackSenderInfo(
                        "gagtm-senderDeviceBuildModel", buildModel);
                TransferAnalytics.getInstance().trackSenderInfo(
                        "gagtm-senderDeviceBuildId", buildId);

                // The key is read between the build fields and the SDK level; this order has to
                // match the sender's writes.
                encryptionKey = receiveEncryptionKey(dataInput);

                // Integer.parseInt throws NumberFormatException for a null or non-numeric message.
                // That lands in the generic Exception handler, which reports an interrupted
                // connection and stops the service.
                senderSdkLevel = Integer.parseInt(readStringMessage(dataInput, Transferable.MSG_SDK_VERSION));

                // The sender's content types are read first, then the reply manifest is sent. If
                // the JSON is bad, receiveSenderContentTypes returns null, and that null is handed
                // to ManifestJsonWriter unchanged.
                sendAvailableContent(dataOutput, receiveSenderContentTypes(dataInput));

                boolean sharesSdCard = receiveSdCardPresence(dataInput);

                if (TransferAnalytics.isAvailable()) {
                    TransferAnalytics.getInstance().reportSdcardStatus(sharesSdCard);
                }

                // Previous-device details are read and stored before the two IDD events are
                // prepared and the grid size is sent.
                IddReporter.storePreviousDevice(receivePreviousDeviceInfo(dataInput));
                IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_SENDER);
                IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_PREPARE_STARTED_ON_RECEIVER);
                sendHomeGridSize(dataOutput);
                ProgressUpdate progress =
                        new ProgressUpdate(receiveContentInfo(dataInput));
                publishProgress(new ProgressUpdate[]{progress});

                ContentItem deviceInfoItem = new ContentItem(ContentType2.DEVICE_INFORMATION);
                // The device-information item carries the peer's protocol string, a zero, the
                // received key and this device's version code. It is published with update type 3,
                // which handleProgress routes to onItemSent.
                deviceInfoItem.setPayload(new EncryptedFile(peersProtocol, 0, encryptionKey,
                protocolVersion));
                publishProgress(new ProgressUpdate[]{new ProgressUpdate(deviceInfoItem, 3)});
                TransferLogger.debug("InitialGreetAsyncTask done");
            } catch (ServiceException se) {
                TransferLogger.error("Invalid protocol", se);
                publishInvalidProtocolVersion();
            } catch (Exception e) {
                TransferLogger.error("Connection or transfer failed", e);
                publishConnectionInterrupted();
                if (dataOutput != null) {
                    try {
                        dataOutput.close();
                    } catch (IOException e1) {
                        // Nothing more to do if closing fails
                    }
                }
                stop();
            }

            TransferLogger.debug("InitialGreetAsyncTask doInBackground ended.");
            return null;
        }

        /**
         * Builds the manifest from the sender's types, this device's context and the sender's SDK
         * level, then copies two arrays from it into the receiver manager. A missing key is logged
         * and only that setter is skipped. The manifest is sent in every case.
         */
        private void sendAvailableContent(ProtocolOutputStream out, JSONArray sendersContentTypes)
                throws IOException {
            JSONObject manifest = ManifestJsonWriter.buildSenderSupportedContent(
                    sendersContentTypes,
                    getApplicationContext(), senderSdkLevel);

            try {
                JSONArray jsonArray = manifest
                        .getJSONArray("versionNotMatchContent");
                ((TransferApplication) getApplication()).getReceiverManager()
                        .setMismatchedContents(jsonArray);
            } catch (JSONException e) {
                TransferLogger.error("Exception caught when parsing version not match content.", e);
            }
            try {
                JSONArray array = manifest
                        .getJSONArray("backupManagerNotCompatible");
                ((TransferApplication) getApplication()).getReceiverManager().
                        setCompatibleContents(array);
            } catch (JSONException e) {
                TransferLogger.error(
                        "Exception caught when parsing BackupManager not compatible content.", e);
            }
            sendStringMessage(out, Transferable.MSG_AVAILABLE_CONTENT, manifest.toString());
        }

        /**
         * A null message is turned into an IOException. Unparseable JSON is only logged, and the
         * method then returns null.
         */
        private JSONArray receiveSenderContentTypes(ProtocolInputStream inputStream)
                throws IOException {
            TransferLogger.info("Waiting to receive available content types message");
            JSONArray sendersContentTypes = null;
            try {
                String receivedSendersContentTypes = readStringMessage(inputStream, Transferable.MSG_AVAILABLE_CONTENT);
                if (receivedSendersContentTypes == null) {
                    throw new IOException("receiveSenderSupportedContent sender content is null");
                }
                sendersContentTypes = new JSONArray(receivedSendersContentTypes);
            } catch (JSONException e) {
                TransferLogger.error("Failed to parse received available sender content data.", e);
            }
            return sendersContentTypes;
        }

        @Override
        protected void handleProgress(ProgressUpdate... update) {
            super.handleProgress(update);
            // Only update types 1 and 3 are handled here: 1 passes the item list to the receiver
            // manager, and 3 reports a single item to the listener. Other types are ignored.
            switch (update[0].type) {
                case 1:
                    ((TransferApplication) getApplication()).getReceiverManager()
                            .onContentInfoReceived(update[0].items);
                    break;
                case 3:
                    if (transferListener != null) {
                        transferListener.onItemSent((ContentItem) update[0].item);
                    }
                    break;
                default:
            }
        }

        /**
         * Reads the content-info block. If the first int is not MSG_TRANSFER_CONTENT_INFO_START,
         * an empty list comes back and nothing else is read. Otherwise a JSON object follows, with
         * one entry per content type in "content_info_objects", and then, if APPLICATION_DATA is
         * present, one UTF message per app.
         */
        private ArrayList<ContentItem> receiveContentInfo(ProtocolInputStream stream)
                throws ServiceException, IOException, JSONException {
            TransferLogger.debug("receiveContentInfo");

            ArrayList<ContentItem> contentInfos = new ArrayList<ContentItem>();
            int msgType = stream.readInt();
            if (msgType == Transferable.MSG_TRANSFER_CONTENT_INFO_START) {
                int subMessageType = stream.readInt();
                // The JSON must be announced by MSG_EXPECTING_UTF; any other sub-message ends the
                // greet through the ServiceException handler.
                if (subMessageType != Transferable.MSG_EXPECTING_UTF) {
                    throw new ServiceException();
                }

                JSONObject contentObj = new JSONObject(stream.readUTF());
                JSONArray contentArray = contentObj
                        .getJSONArray("content_info_objects");
                int numberOfApps = -1;
                for (int i = 0; i < contentArray.length(); i++) {
                    JSONObject jsonObject = contentArray.getJSONObject(i);
                    int contentOrdinal = jsonObject.getInt("content");

                    TransferLogger.debug("ReceivedContentMessage contentType: "
                            + contentOrdinal);

                    // Ids that ContentType2.fromId cannot map are skipped entirely and leave no
                    // entry in contentIndexByType.
                    ContentType2 contentType = ContentType2.fromId(contentOrdinal);

                    if (contentType == null) {
                        continue;
                    }

                    boolean isBackupManagerCompatible = jsonObject
                            .getBoolean("is_backup_manager_compatible");

                    TransferLogger.debug("ReceivedContentMessage isBackupManagerCompatible: "
                            + isBackupManagerCompatible);

                    boolean isRealExtractionPossible = jsonObject
                            .getBoolean("is_real_extraction_possible");

                    TransferLogger.debug("ReceivedContentMessage isRealExtractionPossible: "
                            + isRealExtractionPossible);

                    boolean doTransfer = jsonObject
                            .getBoolean("do_transfer");

                    TransferLogger.debug("ReceivedContentMessage isSelectedAndTransferable: "
                            + doTransfer);
                    boolean isVersionMatched = jsonObject
                            .getBoolean("content_version_match");

                    TransferLogger.debug("ReceivedContentMessage versionMatch: "
                            + isVersionMatched);

                    // The item's stats hold only a file count and total size from the sender; no
                    // files exist yet on this side.
                    CountedFileSet fileSet = new CountedFileSet();
                    int extractions = jsonObject
                            .getInt("extraction_count");
                    fileSet.setFileCount(extractions);

                  long fileSize = jsonObject.getLong("file_size");
                  fileSet.setTotalSize(fileSize);
                  ContentItem contentItem = new ContentItem(contentType);

                  // For conversations, the item's extra is expected to be a ConversationStats, and
                  // the SMS and MMS counts from the JSON are copied into it.
                  if (contentType == ContentType2.CONVERSATIONS) {
                      ConversationStats extra = (ConversationStats) contentItem
                              .getExtra();
                      int smsCount = jsonObject.getInt("sms_count");
                      int mmsCount = jsonObject.getInt("mms_count");

                      extra.setSmsCount(smsCount);
                      extra.setMmsCount(mmsCount);
                  }

                  // Application data is disabled when DeviceManager.isTargetSdkOrHigher(O_MR1)
                  // returns false; the item is still added to the list.
                  if (!DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O_MR1)
                          && contentItem.getContentType() == ContentType2.APPLICATION_DATA) {
                      contentItem.setEnabledState(false);
                  }

                  // Each APPLICATION_DATA entry resets the ApplicationSource singleton and records
                  // app_info_size, which decides how many app messages are read after the loop. A
                  // missing usage-stats key means apps are not selected by default.
                  if (contentType == ContentType2.APPLICATION_DATA) {
                      numberOfApps = jsonObject.getInt("app_info_size");
                      ApplicationSource applicationSource =
                              ApplicationSource.resetInstance(getBaseContext());
                      applicationSource.setDataSize(
                              jsonObject.getLong("available_space_on_sender"));
                      applicationSource.setDefaultSelected(jsonObject.has(
                              "content_app_usage_stats_manager_available")
                              ? jsonObject.getBoolean(
                              "content_app_usage_stats_manager_available") :
                              false);
                  }

                  // ItemState.valueOf throws IllegalArgumentException for an unknown state name.
                  // That ends the greet through the generic Exception handler.
                  ContentItem.ItemState state =
                          ContentItem.ItemState.valueOf(jsonObject.getString(
                          "content_state"));
                  contentItem.setState(state);
                  contentItem.setNotesFlag(isBackupManagerCompatible);
                  contentItem.setStats(fileSet);
                  contentItem.setProgressTotal(extractions);
                  contentItem.setFitsSpace(isRealExtractionPossible);
                  contentItem.setEnabled(doTransfer);
                  contentItem.setMatching(isVersionMatched);
                  contentInfos.add(contentItem);
              // Only items whose state is not EXTRACTION_DONE get a progress total. The key is the
              // raw "content" id and the value is extraction_count; for example, a content id of 4
              // with 12 extractions stores 4 mapped to 12.
              if (contentItem.getState() != ContentItem.ItemState.EXTRACTION_DONE) {
                contentIndexByType.put(contentOrdinal, extractions);
              }
          }

          // numberOfApps stays -1 when no APPLICATION_DATA entry came, so no app messages are
          // read. Otherwise app i arrives as its own UTF message wrapping its object under
          // "app_info_" plus i; for example, the third app is read under "app_info_2".
          if (numberOfApps > 0) {
            ArrayList<PreExtractedApplicationInfo> appInfoList =
                new ArrayList<PreExtractedApplicationInfo>();
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < numberOfApps; ++i) {
              JSONObject appObject =
                  new JSONObject(stream.readUTF()).getJSONObject(
                      "app_info_" + Integer.toString(i));
              appInfoList
                  .add(ManifestJsonWriter.createAppInfo(getBaseContext(), getResources(), appObject));
              jsonArray.put(appObject);
            }

            ApplicationSource applicationSource =
                ApplicationSource.getInstance(getBaseContext());
            // The parsed app list goes to the pre-extractor, so its selected indexes can later be
            // sent by sendApplicationIndexes.
            applicationSource.getPreExtractor().setAppInfoList(appInfoList);

            // Only the first application-data item gets the raw app JSON. Its offset is the item's
            // size total plus the data size selected in ApplicationSource.
            for (ContentItem item : contentInfos) {
              if (item.getContentType().isApplicationData()) {
                JsonPayload jsonPayload = (JsonPayload) item.getExtra();
                jsonPayload.setJson(jsonArray);
                jsonPayload.setOffset(item.getSizeTotal() + applicationSource.getSelectedDataSize());
                break;
              }
            }
          }
      }
            return contentInfos;
        }

        /**
         * Blocks until the sender's build model string message arrives; it must come right after
         * the protocol version.
         */
        protected String receiveBuildModel(ProtocolInputStream inputStream) throws IOException {
            TransferLogger.info("Waiting to receive build model message");
            return readStringMessage(inputStream, Transferable.MSG_BUILD_MODEL);
        }

        protected String receiveBuildId(ProtocolInputStream inputStream) throws IOException {
            TransferLogger.info("Waiting to receive build ID message");
            return readStringMessage(inputStream, Transferable.MSG_BUILD_ID);
        }

        /**
         * Reads one boolean message; the greet passes the result to analytics as the SD card
         * status.
         */
        protected boolean receiveSdCardPresence(ProtocolInputStream inputStream) throws IOException {
            TransferLogger.info("Waiting to receive SD Card presence from sender");
            return readBooleanMessage(inputStream, Transferable.MSG_SDCARD_AVAILABLE);
        }

        private void sendBrand(ProtocolOutputStream dataOutput) throws IOException {
            // Build.BRAND is sent as the second greet write, right after the protocol version.
            sendStringMessage(dataOutput, Transferable.MSG_BUILD_BRAND, Build.BRAND);
        }

        private void sendHomeGridSize(ProtocolOutputStream dataOutput) throws IOException {
            TransferLogger.info("sendHomeGridSize");
            // A missing Bundle or key fails here and ends the greet through the generic Exception
            // handler.
            sendStringMessage(dataOutput, Transferable.MSG_HOME_GRID_SIZE,
                homeData.getString("home_data"));
        }

        /**
         * Writes a fixed leading int and then the APK version code, and flushes at once so the
         * sender can read both before this side blocks on its reads.
         */
        private int sendSessionVersion(ProtocolOutputStream out) throws IOException {
            int version = DeviceManager.getAPKVersionCode(getApplicationContext());
            out.writeInt(8);
            out.writeInt(version);
            out.flush();
            return version;
        }

        /**
         * Get the encryption key from the sender
         *
         * @param dataInput Stream to receive from
         * @throws IOException
         */
        private AppEncryption receiveEncryptionKey(ProtocolInputStream dataInput)
                throws IOException {
            TransferLogger.debug("receiveEncryptionKey");

            AppEncryption key = new AppEncryption();
            int messageType = dataInput.readInt();
            if (messageType == Transferable.MSG_ENCRYPTION_KEY) {
                // receive encryption status
                boolean useEncryption = dataInput.readBoolean();
                TransferLogger.debug("   useEncryption: " + useEncryption);
                if (useEncryption) {
                    //receive key as byte-array
                    byte[] encryptionKeyBytes = new byte[16];
                    int keyOffset = 0;
                    // read may return fewer bytes than asked for, so the loop continues from
                    // keyOffset until all 16 are filled. For example, reads of 10 and then 6 bytes
                    // finish the key, while end of stream before that throws.
                    while (keyOffset < encryptionKeyBytes.length) {
                        int keyRead = dataInput.read(encryptionKeyBytes, keyOffset,
                                encryptionKeyBytes.length - keyOffset);
                        if (keyRead == -1) {
                            throw new IOException("Encryption key not completely received");
                        }
                        keyOffset += keyRead;
                    }
                    key = new AppEncryption(encryptionKeyBytes);
                } else {
                    TransferLogger.debug("   encryption = null");
                }
            } else {
                TransferLogger.warn("Encryption key not received from sender.");
            }
            TransferLogger.debug("   done");
            return key;
        }

        /**
         * Reads five string messages in a fixed order (device, manufacturer, model, product,
         * release) and stores them under "previous_" keys for IddReporter.
         */
        private JSONObject receivePreviousDeviceInfo(ProtocolInputStream inputStream)
                throws IOException, JSONException {
            JSONObject deviceInfo = new JSONObject();
            String previousDevice = readStringMessage(inputStream, Transferable.IDD_DEVICE);
            String previousDeviceManufacturer = readStringMessage(inputStream, Transferable.IDD_MANUFACTURER);
            String previousDeviceModel = readStringMessage(inputStream, Transferable.IDD_MODEL);
            String previousDeviceProduct = readStringMessage(inputStream, Transferable.IDD_PRODUCT);
            String previousDeviceRelease = readStringMessage(inputStream, Transferable.IDD_RELEASE);
            deviceInfo.put("previous_device", previousDevice);
            deviceInfo.put("previous_manufacturer", previousDeviceManufacturer);
            deviceInfo.put("previous_model", previousDeviceModel);
            deviceInfo.put("previous_product", previousDeviceProduct);
            deviceInfo.put("previous_release", previousDeviceRelease);
            return deviceInfo;
        }

    }

    /**
     * Sends the selection and then runs the receive loop, writing incoming files and publishing
     * per-item progress until the sender ends the transfer.
     */
    private class TransferFileTask extends BaseReceiveTask {

        /**
         * Set once per run, either the existing writer or a freshly connected stream; every write
         * in this task goes through it.
         */
        private ProtocolOutputStream dataOutput;

        /**
         * Set by receiveFile after each write, so receiveFileList can apply a document's modified
         * time to the file that was just written.
         */
        private File lastReceivedFile;

        @Override
        protected Object doInBackground(Object[] list) {
            ContentItem[] selectedTypes = (ContentItem[]) list;
            return runTransfer(selectedTypes);
        }

        @Override
        protected void onPostExecute(Object response) {
            finishTask((Void) response);
        }

        @Override
        protected void onProgressUpdate(Object[] progressUpdate) {
            ProgressUpdate[] update = (ProgressUpdate[]) progressUpdate;
            handleProgress(update);
        }

        /**
         * Run the transfer of all selected content items.
         */
        protected Void runTransfer(ContentItem... selected) {
            TransferLogger.debug("TransferFileAsyncTask.doInBackground");
            try {

                // A stream opened by an earlier communication event is reused instead of
                // connecting again.
                if (dataStreamConnected) {
                    dataOutput = getWriter();
                } else {
                    dataOutput = acquireWakeLock();
                }

                // The selection goes first, then the current free space, and only then does the
                // task start reading sender messages.
                sendSelectedContent(selected, dataOutput);
                sendAvailableSpace(dataOutput, StorageUtils.getExternalFreeSpace());

                int messageType = -1;
                ProtocolInputStream dataInput = getReader();
                // Message type 666 ends the receive loop
                while (messageType != Transferable.MSG_TRANSFER_END) {
                    // receiveMessage also returns MSG_TRANSFER_END after a failed prerequisite or
                    // a cancellation, so both of those end the loop as well.
                    messageType = receiveMessage(dataInput);

                    TransferLogger.debug("TransferFileAsyncTask read message type: "
                            + messageType);
                }

                TransferLogger.debug("TransferFileAsyncTask send transfer-end message");
                sendEndMarker(dataOutput);

                TransferLogger.debug("TransferFileAsyncTask done");

            } catch (IOException e) {
                TransferLogger.error("Connection or transfer failed", e);
                publishConnectionInterrupted();
            }
            TransferLogger.debug("TransferFileAsyncTask doInBackground ended.");
            return null;
        }

        @Override
        protected void handleProgress(ProgressUpdate... progressUpdate) {
            super.handleProgress(progressUpdate);
            // Maps update types to listener calls: 1 is items received, 2 is cancelled, 3 is item
            // received, 6 is item done and 7 is item skipped. receiveMessage publishes types 3, 6
            // and 7.
            switch (progressUpdate[0].type) {
                case 1:
                    if (transferListener != null) {
                        transferListener.onItemsReceived(progressUpdate[0].items);
                    }
                    break;
                case 2:
                    if (transferListener != null) {
                        transferListener.onItemCancelled((ContentItem) progressUpdate[0].item);
                    }
                    break;
                case 3:
                    if (transferListener != null) {
                        transferListener.onItemReceived((ContentItem) progressUpdate[0].item);
                    }
                    break;
                case 6:
                    if (transferListener != null) {
                        transferListener.onItemDone((ContentItem) progressUpdate[0].item);
                    }
                    break;
                case 7:
                    if (transferListener != null) {
                        transferListener.onItemSkipped((ContentItem) progressUpdate[0].item);
                    }
                    break;
                default:
            }
        }

        @Override
        protected void finishTask(Void result) {
            // onTransferStarted fires when this task finishes, before the base class reports the
            // timer.
            if (transferListener != null) {
                transferListener.onTransferStarted();
            }
            super.finishTask(result);
        }

        /**
         * For each content type, say which one we want to transfer.
         * The ordinal values of the content types will be sent for this.
         */
        private void sendSelectedContent(ContentItem[] contentItems, ProtocolOutputStream dataOutput)
                throws IOException {
            // Only items marked for transfer are counted and sent. For example, five items with
            // three selected write MSG_TRANSFER_START, then 3, then three ordinals.
            List<ContentItem> selectedContents = new ArrayList<ContentItem>();

            for (ContentItem item : contentItems) {
                if (item.isSelectedForTransfer()) {
                    selectedContents.add(item);
                }
            }

            int numberOfSelectedTypes = selectedContents.size();
            TransferLogger.debug("sendSelectedContent");
            dataOutput.writeInt(Transferable.MSG_TRANSFER_START);
            dataOutput.writeInt(numberOfSelectedTypes);

            for (ContentItem item : selectedContents) {
                dataOutput.writeInt(item.getContentType().ordinal());
                // The app index list follows the APPLICATION_DATA ordinal directly; this also
                // records the app count as the extraction total for that type.
                if (item.getContentType() == ContentType2.APPLICATION_DATA) {
                    sendApplicationIndexes(dataOutput);
                }
            }
            dataOutput.flush();
            ((TransferApplication) getApplication()).getReceiverManager().
                    setTransferCount(numberOfSelectedTypes);

        }

        private int receiveMessage(ProtocolInputStream dataInput) throws IOException {
            TransferLogger.debug("receiveMessage");
            ProgressUpdate progress = null;

            // Each loop pass reads one message type, consumes that message's body, and publishes
            // at most one progress update.
            int messageType = dataInput.readInt();
            switch (messageType) {
                case Transferable.MSG_TRANSFER_START:
                    receiveStartInformation(dataInput);

                    progress = new ProgressUpdate(pendingContents);

                    break;
                case Transferable.MSG_CONTENT_INFORMATION:
                    ContentItem content = receiveContentInformation(dataInput);
                    progress = new ProgressUpdate(content, 3);
                    break;
                case Transferable.MSG_TRANSFER_PREREQUISITE_FAILED:
                    // Called on this worker thread. It stops the service and asks for the home
                    // grid size again, then returns the end type so the loop exits.
                    restartInitialGreet();
                    return Transferable.MSG_TRANSFER_END;
                case Transferable.MSG_TRANSFER_CANCELLED:
                    publishCancelled();
                    return Transferable.MSG_TRANSFER_END;
                case Transferable.MSG_EXTRACTION_START: {
                    ContentType2 type = readContentType(dataInput);
                    ContentItem item = new ContentItem(type);
                    // Needs an entry for the type id in contentIndexByType, put there by
                    // receiveContentInfo or sendApplicationIndexes; the unboxing of a missing
                    // entry would throw. The start message reports a count of 1 against that
                    // total.
                    int index = contentIndexByType.get(type.getTypeId());
                    item.setCounts(1, index);
                    progress = new ProgressUpdate(item, 6);
                    break;
                }
                case Transferable.MSG_EXTRACTION_PROGRESS: {
                    ContentType2 type = readContentType(dataInput);
                    ContentItem item = new ContentItem(type);
                    // The sender's progress value becomes the current count against the stored
                    // total; for example, 5 with a total of 12 reads as 5 of 12.
                    int progressValue = dataInput.readInt();
                    int index = contentIndexByType.get(type.getTypeId());
                    item.setCounts(progressValue, index);
                    progress = new ProgressUpdate(item, 7);
                    break;
                }
                default:
                    // A type of -1 is treated as a broken stream. Any other unknown type is
                    // ignored and the loop keeps reading.
                    if (messageType == -1) {
                        throw new IOException("Receive Service received undefined message");
                    }
                    break;
            }
            if (progress != null) {
                publishProgress(new ProgressUpdate[]{progress});
            }
            return messageType;
        }

        /**
         * For each content type it reads the ordinal, a long size and an int count. Conversations
         * add two longs, MMS count first and then SMS count. The list is rebuilt from scratch, so
         * items from an earlier start message are dropped.
         */
        private void receiveStartInformation(ProtocolInputStream dataInput) throws IOException {
            TransferLogger.debug("receiveStartInformation");
            int totalNewContent = dataInput.readInt();
            TransferLogger.debug("   numberOfContentTypes: " + totalNewContent);

            pendingContents = new ArrayList<ContentItem>();
            for (int i = 0; i < totalNewContent; i++) {
                TransferLogger.debug("   Content i = " + i);
                ContentType2 contentType = readContentType(dataInput);
                TransferLogger.debug("      content type: " + contentType.name());

                long contentSize = dataInput.readLong();
                TransferLogger.debug("      file size: " + contentSize);

                int totalCount = dataInput.readInt();
                TransferLogger.debug("      count: " + totalCount);

                ContentItem listItem = new ContentItem(contentType);

                if (contentType == ContentType2.CONVERSATIONS) {
                    ConversationStats extras = ((ConversationStats) listItem.getExtra());

                    long mmsCount = dataInput.readLong();
                    long smsCount = dataInput.readLong();
                    extras.setMmsCount(mmsCount);
                    extras.setSmsCount(smsCount);
                }

                // Items from the sender are always enabled and treated as version-matching; their
                // totals come straight from the message.
                listItem.setEnabled(true);
                listItem.setProgressTotal(totalCount);
                listItem.setMatching(true);
                listItem.setSizeTotal(contentSize);
                pendingContents.add(listItem);
            }

            if (TransferAnalytics.isAvailable()) {
                TransferAnalytics.getInstance().trackContentItems(pendingContents);
            }

            TransferLogger.debug("   done");
        }

        /**
         * The int is an index into ContentType2.values(), not a type id. An index outside the
         * array throws IOException; for example, with ten types, index 10 fails.
         */
        private ContentType2 readContentType(ProtocolInputStream input) throws IOException {
            int contentOrdinal = input.readInt();
            ContentType2[] contentValues = ContentType2.values();
            ContentType2 type = null;
            if (contentOrdinal >= 0 && contentOrdinal < contentValues.length) {
                type = contentValues[contentOrdinal];
            }
            if (type == null) {
                throw new IOException("Received null from sender");
            }
            TransferLogger.debug("readContent, contentOrdinal = " + contentOrdinal
                    + " --> " + type);
            return type;
        }

        /**
         * Writes the count of selected app indexes and then each index, and stores the count as
         * the extraction total for APPLICATION_DATA.
         */
        private void sendApplicationIndexes(ProtocolOutputStream out) throws IOException {
            ArrayList<Integer> appIndexes = ApplicationPreExtractor.
                    getInstance().getSelectedAppIndexes();
            int hm = appIndexes.size();
            out.writeInt(hm);
            for (Integer i : appIndexes) {
                out.writeInt(i.intValue());
            }
            contentIndexByType.put(ContentType2.APPLICATION_DATA.getTypeId(), hm);
        }

        private ContentItem receiveContentInformation(ProtocolInputStream dataInput)
                throws IOException {
            // readContentType throws rather than return null, so the null branch below is not
            // reached with the current reader.
            ContentType2 type = readContentType(dataInput);
            ContentItem content = null;

            if (type == null) {
                TransferLogger.error("unhandled content type received");
                return content;
            }

            // Find the type in the pending contents
            for (ContentItem item : pendingContents) {
                if (item.getContentType() == type) {
                    content = item;
                    break;
                }
            }
            // If content is not found, create a new one
            if (content == null) {
                content = new ContentItem(type);
            }

            // Every received item is marked enabled and not fitting space before its files are
            // read.
            content.setEnabled(true);
            content.setFitsSpace(false);
            // Media, documents and application data arrive as a file list into their category
            // directory. Every other type arrives as one file, with an optional attachment, in the
            // temp directory.
            if (type.isMedia() || type.isDocuments() || type.isApplicationData()) {
                receiveFileList(dataInput, content, StorageFileUtils.getCategoryDirectory(type));
            } else {
                TransferLogger.error("content type is other: " + type);
                String fileName = dataInput.readUTF();
                TransferLogger.debug("receiveContentInformation, fileName = " + fileName);
                long fileSize = dataInput.readLong();
                TransferLogger.debug("receiveContentInformation, fileLength = " + fileSize);

                String compressionString = dataInput.readUTF();
                // The compression ratio arrives as a UTF string and is parsed with
                // Double.parseDouble; a non-numeric string throws NumberFormatException here.
                Double compression = Double.parseDouble(compressionString);
                content.setScale(compression);
                TransferLogger.debug("receiveContentInformation, compressionRatio: "
                        + compression);

                // This relative path is both the cache key and the base that
                // resolveRestoreDirectory uses to place the file.
                String path = "XperiaTransferTemp"
                        + File.separator + fileName;

                receiveFile(dataInput, path, fileName, fileSize, -1, content,
                        StorageFileUtils.getTempDirectory(), false);

                // Receiving attachment
                long attachmentLength = dataInput.readLong();
                // A length of zero or less means no attachment name follows in the stream.
                if (attachmentLength > 0) {
                    String attachmentFileName = dataInput.readUTF();
                    TransferLogger.debug("attachment file name: " + attachmentFileName);
                    path = "XperiaTransferTemp"
                            + File.separator + attachmentFileName;

                    receiveFile(dataInput, path, attachmentFileName, attachmentLength, -1,
                            content, StorageFileUtils.getTempDirectory(), true);
                } else {
                    TransferLogger.debug("no attachment");
                }
            }
            return content;
        }

        private void receiveFile(ProtocolInputStream stream, String path, String fileName,
                                 long fileLength, long crc, ContentItem contentHandle,
                                 File targetPath, boolean isAttachment)
                throws IOException {
            // Rejects names that are not a single path element before any file is created; the
            // IOException ends the receive loop.
            requirePlainFileName(fileName);
            File destinationPath = StorageFileUtils.resolveRestoreDirectory(path, fileName,
                    targetPath, contentHandle.getContentType());

            TransferLogger.debug("receiveFile > destination path: " + destinationPath
                    + ", file name: " + fileName);

            // resolveUniqueFile returns the file to write and a flag. Only when the flag is false
            // is the path added to ContentCache.
            Pair<File, Boolean> alreadyExists = StorageFileUtils.resolveUniqueFile(
                    destinationPath, fileName,
                    fileLength, crc);

            if (!alreadyExists.second) {
                ContentCache.INSTANCE.insertFile(contentHandle.getContentType(), path);
            }

            // The file data is read from the stream in place, so the length must match what the
            // sender writes next.
            writeFileData(stream, alreadyExists.first, fileLength, contentHandle);
            lastReceivedFile = alreadyExists.first;
            // An attachment replaces the item's source. A main file replaces the stats but keeps
            // the earlier file count, or -1 if there were no stats.
            if (isAttachment) {
                contentHandle.setSource(new FileSet(alreadyExists.first), false);
            } else {
                CountedFileSet stats = contentHandle.getStats();
                int fileCount = (stats != null) ? stats.getFileCount() : -1;
                contentHandle
                        .setStats(new CountedFileSet(alreadyExists.first, fileCount));
            }
        }

        /**
         * Ensures that a received file name is a single path element.
         */
        private void requirePlainFileName(String fileName) throws IOException {
            // The name must equal its own last path element. For example, "a/b" fails because
            // getName gives "b", and null, empty, "." and ".." are refused outright.
            if (fileName == null || fileName.isEmpty() || ".".equals(fileName)
                    || "..".equals(fileName) || !fileName.equals(new File(fileName).getName())) {
                throw new IOException("Invalid file name received: " + fileName);
            }
        }

        private void writeFileData(ProtocolInputStream stream, File file, long fileLength,
                                   ContentItem contentHandle) throws IOException {
            // Data is copied in chunks of at most 131072 bytes, and each read is capped at the
            // bytes left so the next message is not consumed.
            byte[] buffer = new byte[131072];
            int bytesReadFromStream;

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            BufferedOutputStream fileWriter = new BufferedOutputStream(fileOutputStream);
            try {

            int remainingBytes = buffer.length;
            long totalBytes = 0;
            int progressBatch = 0;

            long lastProgressPublish = System.nanoTime();

            // A fileLength of zero skips the loop and creates an empty file.
            while (totalBytes < fileLength) {
                // For example, with a 300000-byte file the reads ask for 131072, 131072 and then
                // 37856 bytes.
                if (fileLength >= totalBytes + buffer.length) {
                    remainingBytes = buffer.length;
                } else {
                    remainingBytes = (int) (fileLength - totalBytes);
                }

                bytesReadFromStream = stream.read(buffer, 0, remainingBytes);
                // End of stream leaves the loop early; the length check below then turns the short
                // file into an IOException.
                if (bytesReadFromStream == -1) {
                    break;
                }
                fileWriter.write(buffer, 0, bytesReadFromStream);
                progressBatch += bytesReadFromStream;

                // The check runs before totalBytes grows. In the 300000-byte example, only the
                // third read sees 300000 < 262144 + 131072, so it publishes the final batch even
                // if 50 ms have not passed.
                long currentTime = System.nanoTime();
                // Publish when the interval has passed or on the last chunk
                if (currentTime > lastProgressPublish + PROGRESS_INTERVAL_NANOS
                        || fileLength < totalBytes + buffer.length) {
                    publishContentProgress(contentHandle, progressBatch);
                    progressBatch = 0;
                    lastProgressPublish = currentTime;
                }
                totalBytes += bytesReadFromStream;

            }

            TransferLogger.debug("receiveFile read a total of " + totalBytes + " bytes");

            // A short file stays on disk, but the IOException ends the whole receive loop.
            if (totalBytes != fileLength) {
                throw new IOException("receiveFile file was not completely received");
            }

            // Closing the buffered writer flushes its buffer; the finally block still closes the
            // underlying stream when an exception skips this line.
            fileWriter.close();
            } finally {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private void receiveFileList(ProtocolInputStream dataInput, ContentItem content,
                                     File targetTypePath)
                throws IOException {

            // Reads an int file count and a compression ratio, then per file its path, length and
            // CRC, the data, and for documents a trailing long modified time.
            int totalNumberOfItems = dataInput.readInt();
            TransferLogger.debug("NumberOfFiles: "
                    + totalNumberOfItems);
            String compressionString = dataInput.readUTF();
            Double compression = Double.parseDouble(compressionString);
            content.setScale(compression);
            TransferLogger.debug("receiveContentInformation, compressionRatio: "
                    + compression);

            for (int i = 0; i < totalNumberOfItems; i++) {
                TransferLogger.debug("FileCount: " + i);
                String path = dataInput.readUTF();
                TransferLogger.debug("absolutePath: " + path);
                File pathAsFile = new File(path);
                // Only the last path element is used as the file name, while the sender's full
                // path is passed as the path.
                String fileName = pathAsFile.getName();
                TransferLogger.debug("fileName: " + fileName);
                long fileLength = dataInput.readLong();
                TransferLogger.debug("fileLength: " + fileLength);
                long crc = dataInput.readLong();
                TransferLogger.debug("fileCrc: " + crc);

                receiveFile(dataInput, path, fileName, fileLength, crc, content, targetTypePath,
                            false);

                // Documents carry an extra long after each file's data, applied to the file
                // receiveFile has just written.
                if (content.getContentType() == ContentType2.DOCUMENTS) {
                    long lastModifiedDate = dataInput.readLong();
                    lastReceivedFile.setLastModified(lastModifiedDate);
                }
            }
        }
    }

    /**
     * Sends one communication event to the sender and reports the outcome to the listener when it
     * finishes.
     */
    private class CommunicationEventTask extends BaseReceiveTask {

        private CommunicationEvent communicationEvent;

        @Override
        protected Object doInBackground(Object[] list) {
            ContentItem[] selectedTypes = (ContentItem[]) list;
            return sendCommunicationEvent(selectedTypes);
        }

        @Override
        protected void onPostExecute(Object response) {
            finishTask((Void) response);
        }

        CommunicationEventTask(CommunicationEvent event) {
            this.communicationEvent = event;
        }

        protected Void sendCommunicationEvent(ContentItem... selected) {
            ProtocolOutputStream dataOutput;
            try {
                if (dataStreamConnected) {
                    dataOutput = getWriter();
                } else {
                    dataOutput = acquireWakeLock();
                }
                // The flag is set as soon as a stream is held, before the writes below, so later
                // tasks reuse this stream.
                dataStreamConnected = true;
                // The message type is followed by the event's ordinal, and both are flushed
                // together.
                dataOutput.writeInt(Transferable.MSG_COMMUNICATION_EVENT);
                dataOutput.writeInt(communicationEvent.ordinal());
                dataOutput.flush();
            } catch (IOException e) {
                TransferLogger.error("Failed to say MSG_COMMUNICATION_EVENT." + e.getMessage());
                e.printStackTrace();
                // On failure the event becomes NONE, so the listener is told that nothing was
                // sent.
                communicationEvent = CommunicationEvent.NONE;
            }
            return null;
        }

        @Override
        protected void finishTask(Void response) {
            // The listener gets the event that was sent, or NONE after a failure, before the base
            // class reports the timer.
            if (transferListener != null) {
                transferListener.onCommunicationEvent(communicationEvent);
            }
            super.finishTask(response);
        }
    }

    /**
     * Sends the good-bye message on a freshly connected stream, then closes the connection and
     * reports the transfer as finished.
     */
    private class GoodByeTask extends BaseReceiveTask {

        @Override
        protected Object doInBackground(Object[] list) {
            ContentItem[] selectedTypes = (ContentItem[]) list;
            return sendGoodBye(selectedTypes);
        }

        @Override
        protected void onPostExecute(Object response) {
            finishTask((Void) response);
        }

        protected Void sendGoodBye(ContentItem... selected) {
            try {
                // Always connects through acquireWakeLock, whatever dataStreamConnected says.
                ProtocolOutputStream dataOutput = acquireWakeLock();

                if (dataOutput == null) {
                    throw new IOException("Data output stream is null.");
                } else {
                    dataOutput.writeInt(Transferable.MSG_GOOD_BYE);
                    dataOutput.flush();
                }
            } catch (IOException e) {
                TransferLogger.error("Failed to say GOOD_BYE." + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void finishTask(Void response) {
            // The connection is closed and onTransferFinished is called even if the good-bye could
            // not be sent.
            Connection conn = getConnection();
            if (conn != null) {
                conn.close();
            }
            if (transferListener != null) {
                transferListener.onTransferFinished();
            }
            super.finishTask(response);
        }
    }
}
