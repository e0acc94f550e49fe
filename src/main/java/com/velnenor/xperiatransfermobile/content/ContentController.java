/*
 * Bridges a WifiCommunicator to the app's listeners by registering itself as the communicator's
 * CommunicationListener. Each connection and transfer callback maps to a TransferStatus, and
 * received items are published to ContentObservers under GREET or TRANSFER. State changes go
 * through updateState, which stores the status with an optional error object and tells every
 * ContentRestoreListener; a listener added later is told the current state at once. Communication
 * events pass unchanged to TransferEventListeners, progress goes out through notifyProgress, and
 * completion compares items received against the count given to setTransferCount.
 */
package com.velnenor.xperiatransfermobile.content;

import android.content.Context;

import com.velnenor.xperiatransfermobile.communication.CommunicationListener;
import com.velnenor.xperiatransfermobile.communication.WifiCommunicator;
import com.velnenor.xperiatransfermobile.communication.event.CommunicationEvent;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferError;
import com.velnenor.xperiatransfermobile.content.ContentObservers.ContentEvent;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class ContentController implements CommunicationListener {

    protected final WifiCommunicator communicationManager;
    protected List<ContentType2> compatibleContents;
    protected final ContentObservers contentObservers;
    protected final Context context;
    /**
     * Replaced by the encryption info of the greet item in onItemSent.
     */
    protected AppEncryption contentInfo; /* Received */
    protected List<ContentType2> mismatchedContents;
    /**
     * Extra object sent with the current state: the TransferError for error states, otherwise
     * null.
     */
    protected Object stateData = null;
    protected TransferStatus state = TransferStatus.NONE;
    /**
     * Copy-on-write sets let a listener add or remove listeners from inside a callback without
     * breaking the loop that is notifying it.
     */
    private final Set<TransferEventListener> communicationListeners;
    /**
     * Counted up in onItemReceived and compared with transferCount; resetState does not touch it.
     */
    private int completedCount = 0;
    private final Set<ProgressListener> progressListeners;
    protected final Set<ContentRestoreListener> stateListeners;
    private int transferCount;

    public ContentController(Context context, ContentObservers observables,
            WifiCommunicator wifiTransferManager) {
        this.context = context;
        this.communicationManager = wifiTransferManager;
        contentInfo = new AppEncryption();
        contentObservers = observables;
        stateListeners = new CopyOnWriteArraySet<>();
        progressListeners = new CopyOnWriteArraySet<>();
        communicationListeners = new CopyOnWriteArraySet<>();
        // Registers inside the constructor, so callbacks may arrive as soon as the communicator
        // holds this listener; disconnect undoes it.
        communicationManager.addListener(this);
    }

    public synchronized void addCommunicationListener(TransferEventListener listener) {
        if (listener != null) {
            communicationListeners.add(listener);
        }
    }

    public void addContentObserver(Observer o, ContentEvent event) {
        contentObservers.addObserver(o, event);
    }

    public synchronized void addProgressListener(ProgressListener listener) {
        if (listener != null) {
            progressListeners.add(listener);
        }
    }

    public synchronized void addStateListener(ContentRestoreListener listener) {
        if (listener != null) {
            // Only a newly added listener gets the replay of the current state and stateData;
            // adding the same listener again does nothing. Because this method and updateState are
            // both synchronized, the replay cannot interleave with a state change.
            if (stateListeners.add(listener)) {
                listener.onStateChanged(state, stateData);
            }
        }
    }

    public void disconnect() {
        if (communicationManager != null) {
            communicationManager.removeListener(this);
        }
    }

    @Override
    public void onCommunicationEvent(final CommunicationEvent event) {
        TransferLogger.debug("ContentController.onCommunicationEventHappened " + event
                + ", mCommunicationEventListeners.size = " + communicationListeners.size());
        for (TransferEventListener communicationEventListener : communicationListeners) {
            communicationEventListener.onCommunicationEvent(event);
        }
    }

    @Override
    public void onConnected() {
        setState(TransferStatus.TRANSFER_SERVICE_READY);
    }

    @Override
    public void onFinish() {
        setState(TransferStatus.CONNECTION_FAILED);
    }

    @Override
    public void onItemCancelled(ContentItem item) {
        contentObservers.addItem(ContentEvent.TRANSFER, item);
    }

    @Override
    public void onItemFailed(ContentItem item) {
        setState(TransferStatus.TRANSFER_FAILED);
    }

    @Override
    public void onItemReceived(ContentItem item) {
        // Publishes the item before counting, so observers already see it when TRANSFER_DONE is
        // announced. Example: after setTransferCount(3), the third call sets TRANSFER_DONE; with a
        // count of 0 the equality never holds.
        contentObservers.addItem(ContentEvent.TRANSFER, item);
        completedCount++;
        if (completedCount == transferCount) {
            setState(TransferStatus.TRANSFER_DONE);
        }
    }

    @Override
    public void onItemsCancelled(List<ContentItem> items) {
        setState(TransferStatus.TRANSFER_STARTED);
    }

    @Override
    public void onItemsReceived(List<ContentItem> items) {
    }

    @Override
    public void onItemSkipped(ContentItem item) {
    }

    @Override
    public void onItemDone(ContentItem item) {
    }

    /**
     * Called when the initial greet completes; keeps the received encryption info and publishes the item.
     */
    @Override
    public void onItemSent(ContentItem item) {
        TransferLogger.info("ContentController.onInitialGreetCompleted");
        contentInfo = item.getPayload().getEncryption();
        contentObservers.addItem(ContentEvent.GREET, item);
    }

    @Override
    public void onPause() {
        setState(TransferStatus.CONNECTION_FAILED);
    }

    @Override
    public void onReady() {
        setState(TransferStatus.CONNECTING);
    }

    @Override
    public void onResume() {

        setState(TransferStatus.CONNECTED);
    }

    @Override
    public void onTransferError(TransferError error) {
        switch (error.getErrorType()) {
            // Every error type other than TRANSFER_CANCELLED ends as TRANSFER_FAILED; the error
            // itself goes to listeners as stateData.
            default:
                updateState(TransferStatus.TRANSFER_FAILED, error);
                break;
            case TRANSFER_CANCELLED:
                updateState(TransferStatus.TRANSFER_CANCELLED, error);
                break;
        }
    }

    @Override
    public void onTransferFinished() {
        TransferLogger.debug("ContentController.onGoodByeCompleted, calling onStateChanged");
        setState(TransferStatus.GOODBYE_COMPLETED);
    }

    @Override
    public void onTransferStarted() {
        TransferLogger.debug("ContentController.onAllTransferCompleted, calling sayGoodBye");
        // Answers this callback by asking the communicator to say goodbye; onTransferFinished
        // later sets GOODBYE_COMPLETED.
        communicationManager.sayGoodBye();
    }

    public synchronized void removeCommunicationListener(TransferEventListener listener) {
        if (listener != null) {
            communicationListeners.remove(listener);
        }
    }

    public void removeContentObserver(Observer o, ContentEvent event) {
        contentObservers.removeObserver(o, event);
    }

    public synchronized void removeProgressListener(ProgressListener listener) {
        if (listener != null) {
            progressListeners.remove(listener);
        }
    }

    public synchronized void removeStateListener(ContentRestoreListener listener) {
        if (listener != null) {
            stateListeners.remove(listener);
        }
    }

    public void resetState() {
        // Changes the field only: no listener is told, and stateData keeps its last value.
        state = TransferStatus.NONE;
    }

    public void sayGoodBye() {
        TransferLogger.info("ContentController.sayGoodBye");
        communicationManager.sayGoodBye();
    }

    public void setCommunicationEnabled(boolean enabled) {
        communicationManager.startTransfer(enabled);
    }

    public void setCompatibleContents(JSONArray receivedCompatibleContents) {
        // Each call replaces the list; an entry whose getString fails is logged and skipped, so
        // the list can be shorter than the array.
        compatibleContents = new ArrayList<>();
        for (int i = 0; i < receivedCompatibleContents.length(); i++) {
            try {
                ContentType2 c = ContentType2.fromName(receivedCompatibleContents.getString(i));
                compatibleContents.add(c);
            } catch (JSONException e) {
                TransferLogger.error(
                        "Error while storing contents which BackupManager are not compatible", e);
            }
        }
    }

    public void setMismatchedContents(JSONArray receivedMismatchedContents) {
        // Same rule as setCompatibleContents: a fresh list on each call, with unreadable entries
        // logged and skipped.
        mismatchedContents = new ArrayList<>();
        for (int i = 0; i < receivedMismatchedContents.length(); i++) {
            try {
                ContentType2 c = ContentType2.fromName(receivedMismatchedContents.getString(i));
                mismatchedContents.add(c);
            } catch (JSONException e) {
                TransferLogger.error(
                        "Error while storing contents that do not match versions.", e);
            }
        }
    }

    public void setTransferCount(int transferCount) {
        this.transferCount = transferCount;
    }

    /**
     * True while onItemReceived has counted as many items as setTransferCount gave, the count at
     * which TRANSFER_DONE fired; a listener added after a later state replaced it learns it here.
     */
    public boolean isTransferDone() {
        return completedCount > 0 && completedCount == transferCount;
    }

    public void startCommunicationEvent(CommunicationEvent communicationEvent) {
        TransferLogger.info("ContentController.startCommunicationEvent");
        communicationManager.onCommunicationEvent(communicationEvent);
    }

    protected synchronized void updateState(TransferStatus status, Object errorObject) {
        // State and data are stored before notifying, so a listener that reads them during the
        // callback sees the new values.
        this.state = status;
        this.stateData = errorObject;
        TransferLogger.debug("ContentController.onStateChanged " + status + ", mStateListeners.size = "
                + stateListeners.size());
        for (ContentRestoreListener stateListener : stateListeners) {
            stateListener.onStateChanged(this.state, errorObject);
        }
    }

    /**
     * State listener of the older content generation, told of each State change.
     */
    public interface StateListener {
        void onStateChanged(State state, Object param);
    }

    /**
     * Listener type that updateState and addStateListener notify with TransferStatus values.
     */
    public interface ContentRestoreListener {
        void onStateChanged(TransferStatus content, Object error);
    }

    public interface ProgressListener {
        void onProgress(TransferProgress2 progress);
    }

    protected void setState(TransferStatus status) {
        // Shorthand for a state change with no extra data, so stateData becomes null.
        updateState(status, null);
    }

    protected void notifyProgress(TransferProgress2 progress) {
        // Not synchronized; the copy-on-write set gives each call a stable snapshot of the
        // listeners.
        for (ProgressListener observer : progressListeners) {
            observer.onProgress(progress);
        }
    }

    public interface TransferEventListener {
        public void onCommunicationEvent(CommunicationEvent event);
    }

}
