/*
 * Runs on its own thread, reading message type codes from the sender session's protocol reader and
 * handing the end-of-transfer signal to the session's message queue. The loop checks
 * sender.cancelled before each read, so a cancelled session stops without queueing anything. On an
 * I/O failure it still queues one final message: MSG_TRANSFER_END when every content item in
 * sender.service.contents reports its import done, otherwise -1, so whoever reads sender.messages
 * can tell a complete transfer from a broken one.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

import com.velnenor.xperiatransfermobile.communication.socket.ProtocolInputStream;
import com.velnenor.xperiatransfermobile.communication.transfer.Transferable;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.IOException;

class MessageReaderTask implements Runnable {
    private final SenderService.SenderSession sender;

    MessageReaderTask(SenderService.SenderSession sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        try {
            ProtocolInputStream reader = sender.service.getReader();
            TransferLogger.debug("mMessageReader run");

            while (!sender.cancelled) {
                SenderService.SenderSession.SessionMessage m = sender.new SessionMessage();
                m.type = reader.readInt();
                TransferLogger.debug("SenderService received msg " + m.type);
                // Only 666 is queued here and ends the task; -1 is the stream's end (as on the
                // receiver), a read failure; other codes are logged and skipped.
                if (m.type == Transferable.MSG_TRANSFER_END) {
                    sender.messages.add(m);
                    return;
                }
                if (m.type == -1) {
                    throw new IOException("End of stream");
                }
                TransferLogger.error("SenderService: unexpected message " + m.type);
            }
        } catch (IOException e) {
            TransferLogger.error("SenderService: message reader interrupted", e);

            SenderService.SenderSession.SessionMessage m = sender.new SessionMessage();
            m.type = Transferable.MSG_TRANSFER_END;

            // Starts true, so an empty contents list counts as finished and a failed read is
            // reported as a normal transfer end.
            boolean finished = true;

            for (ContentItem i : sender.service.contents) {
                if (!i.isImportDone()) {
                    finished = false;
                    break;
                }
            }

            if (!finished) {
                m.type = -1;
            }

            sender.messages.add(m);
        }
    }
}
