package com.velnenor.xperiatransfermobile.communication.transfer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.event.CommunicationEvent;
import com.velnenor.xperiatransfermobile.communication.socket.ConnectionConfig;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferError;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferListener;
import com.velnenor.xperiatransfermobile.communication.wifi.SocketConnection;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.ConversationStats;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.extraction.CountedFileSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The sender and receiver services of this app speak the token protocol to each other over TCP
 * port 52342 on this machine: the receiver is the group owner (server socket), the group owner
 * address points at loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class SenderReceiverLoopbackTest {

    private SenderService sender;
    private ReceiverService receiver;

    /** Records what a service reports to its listener. */
    static class Recorder implements TransferListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final List<ContentItem> items = Collections.synchronizedList(new ArrayList<ContentItem>());
        volatile TransferError error;

        @Override public void onTransferError(TransferError e) { error = e; events.add("error"); }
        @Override public void onCommunicationEvent(CommunicationEvent e) { events.add("event " + e); }
        @Override public void onConnected() { events.add("connected"); }
        @Override public void onTransferStarted() { events.add("allDone"); }
        @Override public void onTransferFinished() { events.add("goodBye"); }
        @Override public void onItemSent(ContentItem i) { items.add(i); events.add("greeted"); }
        @Override public void onItemReceived(ContentItem i) { items.add(i); events.add("itemDone " + i.getBackupCache()); }
        @Override public void onItemsReceived(List<ContentItem> l) { events.add("header " + l.size()); }
        @Override public void onItemFailed(ContentItem i) { events.add("failed"); }
        @Override public void onItemsCancelled(List<ContentItem> l) { events.add("started " + l.size()); }
        @Override public void onItemCancelled(ContentItem i) { }
        @Override public void onItemSkipped(ContentItem i) { events.add("extracting " + i.getSelectedCount()); }
        @Override public void onItemDone(ContentItem i) { events.add("extractionStarted"); }
    }

    @After
    public void tearDown() {
        System.clearProperty("xt.group_owner_address");
        if (receiver != null && receiver.getConnection() != null) {
            receiver.getConnection().close();
        }
        if (sender != null && sender.getConnection() != null) {
            sender.getConnection().close();
        }
    }

    private static void waitFor(Recorder r, String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!r.events.contains(event) && r.error == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("expected " + event + " but got " + r.events + " error " + r.error,
                r.events.contains(event));
    }

    @Test
    public void greetThenTransferOfAMadeItem() throws Exception {
        TransferApplication app = (TransferApplication) RuntimeEnvironment.getApplication();
        // The setting stands in for Wi-Fi Direct's group owner address: this machine.
        ConnectionConfig.setGroupOwnerAddress(null);
        System.setProperty("xt.group_owner_address", "localhost");

        // A conversations item the sender has extracted: one file, 3 SMS and 2 MMS.
        File extracted = new File(app.getCacheDir(), "conversations.xml");
        byte[] data = "<smses><sms body=\"hi\"/></smses>".getBytes(StandardCharsets.UTF_8);
        Files.write(extracted.toPath(), data);
        ContentItem made = new ContentItem(ContentType2.CONVERSATIONS);
        ((ConversationStats) made.getExtra()).setSmsCount(3);
        ((ConversationStats) made.getExtra()).setMmsCount(2);
        made.markExtractionDone(new CountedFileSet(extracted));
        made.setEnabled(true);
        app.getContentStore().addItem(ContentObservers.ContentEvent.EXTRACTION, made);

        receiver = Robolectric.buildService(ReceiverService.class).create().get();
        sender = Robolectric.buildService(SenderService.class).create().get();
        receiver.setConnection(new SocketConnection(true));
        sender.setConnection(new SocketConnection(false));
        Recorder receiverEvents = new Recorder();
        Recorder senderEvents = new Recorder();
        receiver.setTransferListener(receiverEvents);
        sender.setTransferListener(senderEvents);

        // Greet: the receiver starts once its home layout is known, the sender with its key.
        new HomeReceivedListener(receiver, new Bundle()).onHomeReceived(null);
        sender.greet(new AppEncryption());
        waitFor(receiverEvents, "greeted");
        waitFor(senderEvents, "greeted");

        // The receiver learnt of the made item, with its counts, from the greet and asks for it.
        ContentItem offered = app.getContentStore()
                .getItems(ContentObservers.ContentEvent.CONTENT_INFO).get(0);
        assertEquals(ContentType2.CONVERSATIONS, offered.getBackupCache());
        assertEquals(3, ((ConversationStats) offered.getExtra()).getSmsCount());
        assertEquals(2, ((ConversationStats) offered.getExtra()).getMmsCount());
        ContentItem wanted = new ContentItem(ContentType2.CONVERSATIONS);
        wanted.setEnabled(true);
        sender.startTransfer();
        receiver.startTransfer(Collections.singletonList(wanted));
        waitFor(receiverEvents, "itemDone CONVERSATIONS");
        waitFor(receiverEvents, "allDone");
        waitFor(senderEvents, "allDone");

        ContentItem received = receiverEvents.items.get(receiverEvents.items.size() - 1);
        File file = new File(received.getStats().getFirstPath());
        assertTrue(file.getAbsolutePath(), file.isFile());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The transfer header carried the counts in the same order the sender wrote them.
        assertEquals(3, ((ConversationStats) received.getExtra()).getSmsCount());
        assertEquals(2, ((ConversationStats) received.getExtra()).getMmsCount());
    }

    @Test
    public void extractionMessagesReachTheExtractionCallbacks() throws Exception {
        System.setProperty("xt.group_owner_address", "localhost");
        receiver = Robolectric.buildService(ReceiverService.class).create().get();
        receiver.setConnection(new SocketConnection(true));
        Recorder receiverEvents = new Recorder();
        receiver.setTransferListener(receiverEvents);
        ContentItem apps = new ContentItem(ContentType2.APPLICATION_DATA);
        apps.setEnabled(true);
        receiver.startTransfer(Collections.singletonList(apps));

        // The peer answers the selection as a sender whose extraction is still running.
        SocketConnection peer = new SocketConnection(false);
        peer.connect();
        assertEquals(0, peer.getInputStream().readInt());
        assertEquals(1, peer.getInputStream().readInt());
        assertEquals(ContentType2.APPLICATION_DATA.ordinal(), peer.getInputStream().readInt());
        assertEquals(0, peer.getInputStream().readInt());
        assertEquals(2, peer.getInputStream().readInt());
        peer.getInputStream().readLong();
        peer.getOutputStream().writeInt(24);
        peer.getOutputStream().writeInt(ContentType2.APPLICATION_DATA.ordinal());
        peer.getOutputStream().writeInt(25);
        peer.getOutputStream().writeInt(ContentType2.APPLICATION_DATA.ordinal());
        peer.getOutputStream().writeInt(3);
        peer.getOutputStream().writeInt(666);
        peer.getOutputStream().flush();
        assertEquals(666, peer.getInputStream().readInt());
        waitFor(receiverEvents, "allDone");
        peer.close();

        assertEquals("[extractionStarted, extracting 3, allDone]",
                receiverEvents.events.toString());
    }
}
