package com.velnenor.xperiatransfermobile.communication.transfer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velnenor.xperiatransfermobile.communication.event.CommunicationEvent;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferError;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferListener;
import com.velnenor.xperiatransfermobile.communication.wifi.SocketConnection;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
        @Override public void onItemReceived(ContentItem i) { items.add(i); events.add("itemDone " + i.getContentType()); }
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

    /** Starts one phone: this app in a JVM of its own, the two meeting on loopback. */
    private static Process phone(String which, String ends) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-Xmx2g");
        command.add("-Dxt.group_owner_address=localhost");
        command.add("-Dphone=" + which);
        command.add("-Dphone.ends=" + ends);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("org.junit.runner.JUnitCore");
        command.add(Phone.class.getName());
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(which + "-phone-" + ends + ".log")).start();
    }

    /** Both phones run their part through the screens; each checks its own end (see its log). */
    private static void bothPhones(String ends) throws Exception {
        Process old = phone("old", ends);
        Process young = phone("new", ends);
        try {
            assertTrue(young.waitFor(300, TimeUnit.SECONDS));
            assertTrue(old.waitFor(60, TimeUnit.SECONDS));
            assertEquals("new phone, see new-phone-" + ends + ".log", 0, young.exitValue());
            assertEquals("old phone, see old-phone-" + ends + ".log", 0, old.exitValue());
        } finally {
            young.destroy();
            old.destroy();
        }
    }

    /** The old phone's contacts, calendar, messages and picture arrive on the new one. */
    @Test
    public void theOldPhonesContentArrivesThroughTheScreens() throws Exception {
        bothPhones("finished");
    }

    /** The new phone's user cancels while content is on its way: the old phone is told. */
    @Test
    public void aCancelOnTheNewPhoneReachesTheOldOne() throws Exception {
        bothPhones("cancelled");
    }

    /** The old phone's user cancels while content is on its way: the new phone tells its user. */
    @Test
    public void aCancelOnTheOldPhoneReachesTheNewOne() throws Exception {
        bothPhones("cancelledOnOld");
    }

    /** The old phone's launcher's layout of two items arrives in the new phone's launcher. */
    @Test
    public void theHomeLayoutArrives() throws Exception {
        bothPhones("home");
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
