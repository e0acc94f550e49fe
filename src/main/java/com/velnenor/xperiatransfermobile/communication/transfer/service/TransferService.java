/*
 * Base for the transfer services. It goes into the foreground with the shared notification on each
 * start command, holds the socket Connection, and offers helpers that write and read token-tagged
 * messages on that connection's streams. The nested TransferTask runs transfer work as an
 * AsyncTask that holds a partial wake lock from onPreExecute until it completes or is cancelled,
 * and it turns progress updates of type 4 into TransferListener error callbacks. setConnection
 * must be given a non-null connection before getReader or getWriter is used, because both
 * dereference it without a check.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.socket.Connection;
import com.velnenor.xperiatransfermobile.communication.socket.ProtocolInputStream;
import com.velnenor.xperiatransfermobile.communication.socket.ProtocolOutputStream;
import com.velnenor.xperiatransfermobile.communication.transfer.Transferable;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferError;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferListener;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.sdcard.TempDirCleaner;
import com.velnenor.xperiatransfermobile.util.NotificationHandler;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * Base class for the service based transfer operations
 *
 * @see SenderService
 * @see ReceiverService
 */
public abstract class TransferService extends Service {

    /**
     * Set by setConnection; stream getters and sendTransferCancelled read it, and only
     * sendTransferCancelled checks for null.
     */
    private Connection connection;

    /**
     * May stay null; handleProgress checks it before reporting errors.
     */
    protected TransferListener transferListener;

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command calls startForeground with the current notification; if
        // NotificationHandler returns none, startForeground is skipped and the service is not made
        // foreground.
        startForegroundNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // When the user removes the app's task, temporary files are cleaned up, an interruption
        // event is reported and the direct transfer notification is cancelled; this method does
        // not stop the service.
        TempDirCleaner.getInstance().cleanup(getApplicationContext());
        IddReporter.reportActivityState(IddEventKeys.IddEvent.XTM_ERROR, IddEventKeys.InterruptType.SWIPE_FROM_RECENT);
        NotificationHandler.getInstance(getApplicationContext())
                .cancelNotification(NotificationHandler.NotificationType.TYPE_DIRECT_TRANSFER);
    }

    @Override
    public void onDestroy() {
        TransferApplication.trackContext(this);
        super.onDestroy();
    }

    /**
     * Returns the {@link com.velnenor.xperiatransfermobile.communication.socket.ProtocolInputStream} for this connection
     *
     * @return The ProtocolInputStream associated with this Connection
     */
    protected ProtocolInputStream getReader() {
        return connection.getInputStream();
    }

    /**
     * Returns the {@link com.velnenor.xperiatransfermobile.communication.socket.ProtocolOutputStream} for this
     * connection
     *
     * @return The ProtocolOutputStream associated with this Connection
     */
    protected ProtocolOutputStream getWriter() {
        return connection.getOutputStream();
    }

    /**
     * Set the transfer listener associated with a service
     *
     * @param transferListener listener
     */
    public void setTransferListener(TransferListener transferListener) {
        this.transferListener = transferListener;
    }

    /**
     * Writes the token as an int, then the string, then flushes so the message is not left in the
     * buffer; readStringMessage reads the same layout.
     */
    protected void sendStringMessage(ProtocolOutputStream writer, int commandToken, String message) throws IOException {
        writer.writeInt(commandToken);
        writer.writeUTF(message);
        writer.flush();
    }

    protected void sendBooleanMessage(ProtocolOutputStream writer, int commandToken, Boolean message)
            throws IOException {
        writer.writeInt(commandToken);
        // The Boolean is unboxed here, so a null message throws NullPointerException after the
        // token has already been written.
        writer.writeBoolean(message);
        writer.flush();
    }

    protected String readStringMessage(ProtocolInputStream reader, int commandToken) throws IOException {
        String result = null;
        // The token is consumed even when it does not match; null is then returned without reading
        // the payload, which stays unread in the stream.
        if (reader.readInt() == commandToken) {
            result = reader.readUTF();
        }
        return result;
    }

    protected Boolean readBooleanMessage(ProtocolInputStream reader, int commandToken) throws IOException {
        Boolean result = null;
        // As in readStringMessage, a mismatched token returns null and leaves the boolean unread.
        if (reader.readInt() == commandToken) {
            result = reader.readBoolean();
        }
        return result;
    }

    private void startForegroundNotification() {
        NotificationHandler notificationHandler = NotificationHandler.getInstance(getApplicationContext());
        Notification notification = notificationHandler.getNotification();
        if (notification != null) {
            startForeground(notificationHandler.getNotificationId(), notification);
        }
    }

    /**
     * The base class for the transfer tasks. Holds a partial wake lock while the task runs.
     */
    protected abstract class TransferTask<T1, T2> extends AsyncTask<T1, ProgressUpdate, T2> {
        /**
         * Non-null only between acquire and release, which lets both methods ignore repeated
         * calls.
         */
        private PowerManager.WakeLock wakeLock;

        @Override
        protected void onProgressUpdate(ProgressUpdate... values) {
            // Every batch goes through handleProgress, so an override there changes what runs on
            // the UI thread for each progress update.
            handleProgress(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs before doInBackground, so the lock is held for the whole
            // background run.
            acquireWakeLock();
        }

        @Override
        protected void onPostExecute(T2 result) {
            super.onPostExecute(result);

            releaseWakeLock();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // AsyncTask calls either onPostExecute or onCancelled for a run, so the lock is
            // released once on either path.
            releaseWakeLock();
        }

        protected void handleProgress(ProgressUpdate... values) {
            super.onProgressUpdate(values);

            // type 4 carries a TransferError
            if (values[0].type == 4) {
                // Only the first update in the batch is examined; without a listener, the error is
                // dropped.
                if (transferListener != null)
                    transferListener.onTransferError((TransferError) values[0].payload);
            }
        }

        protected void sendAvailableSpace(ProtocolOutputStream writer, long availableSpace) throws IOException {
            TransferLogger.debug("sendAvailableSpace");

            // The message is the MSG_AVAILABLE_SPACE token followed by the value as a long;
            // receiveAvailableSpace reads exactly this layout.
            writer.writeInt(Transferable.MSG_AVAILABLE_SPACE);
            writer.writeLong(availableSpace);
            writer.flush();
        }

        protected long receiveAvailableSpace(ProtocolInputStream reader) throws IOException {
            TransferLogger.debug("receiveAvailableSpace");
            // Stays -1 when the peer sends any other token; that token is consumed and nothing
            // more is read.
            long availableSpace = -1;

            TransferLogger.info("Waiting to receive available space message");
            int commandToken = reader.readInt();
            if (commandToken == Transferable.MSG_AVAILABLE_SPACE) {
                TransferLogger.info("Available space received");
                availableSpace = reader.readLong();
            } else {
                TransferLogger.error("Expected available space message, got " + commandToken);
            }

            return availableSpace;
        }

        protected void sendProtocolVersion(ProtocolOutputStream writer) throws IOException {
            writer.writeInt(Transferable.MSG_PROTOCOL_VERSION);
            // compareProtocolVersion accepts such a string only if it splits into four
            // colon-separated fields.
            writer.writeUTF(DeviceManager.getTransferVersion(getApplicationContext()));
            writer.flush();
        }

        protected String receiveProtocolVersion(ProtocolInputStream reader) throws IOException {
            // Three outcomes: null when the token is not MSG_PROTOCOL_VERSION, an empty string
            // when the token matches but readUTF throws UTFDataFormatException, and otherwise the
            // version text.
            String protocolVersion = null;

            TransferLogger.info("Waiting to receive receiver protocol version message");
            int commandToken = reader.readInt();
            if (commandToken == Transferable.MSG_PROTOCOL_VERSION) {
                // Set before the read, so a malformed payload yields an empty string rather than
                // null, which compareProtocolVersion rejects by returning false instead of
                // throwing.
                protocolVersion = "";
                try {
                    protocolVersion = reader.readUTF();
                } catch (UTFDataFormatException e) {
                    // there is no protocol version to read.
                }
            }

            return protocolVersion;
        }

        protected void sendEndMarker(ProtocolOutputStream writer) throws IOException {
            writer.writeInt(Transferable.MSG_TRANSFER_END);
            writer.flush();
        }

        protected void sendTransferCancelled() {
            // A missing connection or a write failure is only printed. The caller is never told
            // the cancel message was not sent.
            try {
                Connection connection = getConnection();
                if (null != connection) {
                    ProtocolOutputStream protocolOutputStream = connection.getOutputStream();
                    protocolOutputStream.writeInt(Transferable.MSG_TRANSFER_CANCELLED);
                    protocolOutputStream.flush();
                } else {
                    throw new IOException("Data socket is null");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        protected boolean compareProtocolVersion(String protocolVersion) throws IOException {
            if (protocolVersion == null) {
                TransferLogger.error("TransferService.compareTransferVersions protocolVersion is null");
                throw new IOException("protocolVersion is null when comparing protocol versions");
            }
            // Example: "1:2:3:4" splits into four parts with platform id 1 and goes to
            // DeviceManager.versionsOkForTransfer, while "1:2" returns false; an empty string
            // splits into one part and also returns false.
            String[] versionArray = protocolVersion.split(":");
            int platformId = 0;
            try {
                // Parsed before the length check; a non-numeric first part is logged and leaves
                // platformId at 0, yet a four-part string is still passed on.
                platformId = Integer.parseInt(versionArray[0]);
            } catch (NumberFormatException e) {
                TransferLogger.error("Failed to get platform id");
            }

            if (versionArray.length != 4) {
                return false;
            }

            return DeviceManager.versionsOkForTransfer(platformId, versionArray, getApplicationContext());
        }

        protected void publishConnectionInterrupted() {
            // Error events use progress type 4, so handleProgress hands the TransferError to the
            // listener.
            publishProgress(new ProgressUpdate(new TransferError(TransferError.TransferErrorType.CONNECTION_INTERRUPTED, null),
                    4));
        }

        protected void publishInvalidProtocolVersion() {
            publishProgress(new ProgressUpdate(new TransferError(TransferError.TransferErrorType.INVALID_PROTOCOL_VERSION, null),
                    4));
        }

        protected void publishCancelled() {
            TransferLogger.debug("publishCancelled()");
            publishProgress(new ProgressUpdate(new TransferError(TransferError.TransferErrorType.TRANSFER_CANCELLED, null),
                    4));
        }

        protected void publishContentProgress(ContentItem item, long numBytes) {
            item.setTransferredBytes(numBytes);
            // Integer division truncates: 50 of 200 bytes gives 25, and 1 of 3 gives 33. A zero
            // total reports 100, which also avoids dividing by zero. The update is published as
            // type 2, which the base handleProgress does not forward to the listener.
            int progressInPercent =
                    (item.getSizeTotal() == 0) ? 100 : (int)(100 * item.getTransferredBytes() / item.getSizeTotal());
            item.setProgressPercent(progressInPercent);
            publishProgress(new ProgressUpdate(item, 2));
        }

        private void acquireWakeLock() {
            if (wakeLock == null) {
                PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running with the screen off; it is acquired
                // without a timeout, so only releaseWakeLock frees it.
                wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XTM_ANDROID");
                wakeLock.acquire();
            }
        }

        private void releaseWakeLock() {
            if (wakeLock != null) {
                wakeLock.release();
                // Cleared so a later acquire creates a fresh lock and a second release does
                // nothing.
                wakeLock = null;
            }
        }

    }
}
