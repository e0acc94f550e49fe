package com.velnenor.xperiatransfermobile.communication.transfer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.velnenor.xperiatransfermobile.R;

import com.velnenor.xperiatransfermobile.communication.event.CommunicationEvent;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferError;
import com.velnenor.xperiatransfermobile.communication.transfer.TransferListener;
import com.velnenor.xperiatransfermobile.communication.wifi.SocketConnection;
import com.velnenor.xperiatransfermobile.content.ContentCategory;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ui.custom.CategoryItemView;
import com.velnenor.xperiatransfermobile.ui.receiver.ReceiverResultActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.RequestDefaultSmsAppActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.ReceiverTransferActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.ReceiverWaitingTransferActivity;
import com.velnenor.xperiatransfermobile.util.StorageUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The sender and receiver services of this app speak the token protocol to each other over TCP
 * port 52342 on this machine: the receiver is the group owner (server socket), the group owner
 * address points at loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OldPhone.WifiDirect.class)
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

    /** Starts the old phone: this app in a second JVM, the peer of this one on loopback. */
    private static Process oldPhone(String ends) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-Dxt.group_owner_address=localhost");
        command.add("-Dold.phone.ends=" + ends);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("org.junit.runner.JUnitCore");
        command.add(OldPhone.class.getName());
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("old-phone-" + ends + ".log")).start();
    }

    /** This phone, the new one: the maker's phone on Wi-Fi, paired as the receiver. */
    private static ReceiverWaitingTransferActivity pairedNewPhone() throws Exception {
        ShadowBuild.setManufacturer("Sony");
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        OldPhone.providers(ContactsContract.AUTHORITY, CalendarContract.AUTHORITY, "sms", "mms", "mms-sms");
        ReceiverWaitingTransferActivity waiting = (ReceiverWaitingTransferActivity) OldPhone.pair(false);
        long end = System.currentTimeMillis() + 120000;
        View list = waiting.findViewById(R.id.content_container);
        while (list.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(View.VISIBLE, list.getVisibility());
        return waiting;
    }

    private static void tick(Activity screen, ContentCategory category) {
        ViewGroup list = screen.findViewById(R.id.content_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.item_category_checkbox);
            if (((CategoryItemView) list.getChildAt(i)).getCategory() == category && !box.isChecked()) {
                box.performClick();
            }
        }
    }

    @Test
    public void theOldPhonesContentArrivesThroughTheScreens() throws Exception {
        Process old = oldPhone("finished");
        try {
            ReceiverWaitingTransferActivity waiting = pairedNewPhone();
            tick(waiting, ContentCategory.PERSONAL_INFORMATION);
            tick(waiting, ContentCategory.COMMUNICATION);
            tick(waiting, ContentCategory.MULTIMEDIA);
            waiting.findViewById(R.id.footer_button).performClick();
            // Messages are chosen: the user makes the app the SMS app, as the system asks.
            RequestDefaultSmsAppActivity smsApp = OldPhone.follow(waiting, RequestDefaultSmsAppActivity.class);
            smsApp.onEnableMessagingApp(null);
            ShadowActivity.IntentForResult ask = shadowOf(smsApp).getNextStartedActivityForResult();
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(smsApp.getPackageName());
            shadowOf(smsApp).receiveResult(ask.intent, Activity.RESULT_OK, null);
            ReceiverTransferActivity transfer = OldPhone.follow(smsApp, ReceiverTransferActivity.class);
            OldPhone.follow(transfer, ReceiverResultActivity.class);
            assertTrue(old.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, old.exitValue());
        } finally {
            old.destroy();
        }
        assertEquals(2, OldPhone.Tables.table(ContactsContract.RawContacts.CONTENT_URI).size());
        assertTrue(OldPhone.Tables.column(ContactsContract.Data.CONTENT_URI, "data1").containsAll(
                Arrays.asList("Anna Smith", "+4612345", "Bo Berg")));
        assertEquals(Arrays.asList("Dentist", "Choir"),
                OldPhone.Tables.column(CalendarContract.Events.CONTENT_URI, "title"));
        assertEquals(Arrays.asList("hi", "see you"), OldPhone.Tables.column(Uri.parse("content://sms"), "body"));
        // The picture is kept in the new phone's storage, under its name.
        try (Stream<Path> stored = Files.walk(StorageUtils.getPicturesDirectory().getParentFile().toPath())) {
            Path picture = stored.filter(path -> path.endsWith("IMG_0001.jpg")).findFirst().get();
            assertArrayEquals(OldPhone.PICTURE, Files.readAllBytes(picture));
        }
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
