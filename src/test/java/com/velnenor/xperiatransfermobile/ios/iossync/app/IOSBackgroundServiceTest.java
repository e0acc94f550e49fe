package com.velnenor.xperiatransfermobile.ios.iossync.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.widget.TextView;

import com.velnenor.libxtadditionals.importers.CalendarImporterTest;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.extraction.BackupCache;
import com.velnenor.xperiatransfermobile.ios.playlists.Playlist;
import com.velnenor.xperiatransfermobile.ios.standin.StandInIPhone;
import com.velnenor.xperiatransfermobile.ui.FinishActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferCompletedActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.TransferItemRegistry;
import com.velnenor.xperiatransfermobile.ui.setup.ios.IMessageReminderActivity;
import com.velnenor.xperiatransfermobile.ui.setup.ios.IosSetupTest;
import com.velnenor.xperiatransfermobile.ui.setup.ios.PairingActivity;
import com.velnenor.xperiatransfermobile.util.PermissionUtil;
import com.velnenor.xperiatransfermobile.util.StorageUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * An iPhone transfer through the screens over USB: the pairing screen (the phone asks its user to
 * trust first), the transfer screen with the background service Android starts for it, which
 * reads the stand-in iPhone's app list, backs it up over mobilebackup2 and shares an app's
 * documents over house arrest; then the restore of its contacts, messages, calendar (to the
 * second) and call history, and its photo, song and document byte for byte, and the screens after
 * it to the finish screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {StandInIPhone.ShadowMuxConnection.class, StandInIPhone.ShadowMuxRequest.class})
public class IOSBackgroundServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInIPhone phone;
    private ServiceController<IOSBackgroundService> transfer;

    @After
    public void tearDown() throws Exception {
        System.clearProperty(StandInIPhone.PORT_SETTING);
        if (transfer != null) {
            transfer.destroy();
        }
        if (IOSCommandCenterServiceTest.commandCenter != null) {
            IOSCommandCenterServiceTest.commandCenter.destroy();
            IOSCommandCenterServiceTest.commandCenter = null;
        }
        if (phone != null) {
            phone.close();
        }
    }

    /** A SQLite database made of the statements given. */
    private byte[] database(String... statements) throws Exception {
        File file = tmp.newFile();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : statements) {
            db.execSQL(sql);
        }
        db.close();
        return Files.readAllBytes(file.toPath());
    }

    /** The iPhone's music library, its tables holding the rows given. */
    private void musicLibrary(String... rows) throws Exception {
        File itunes = new File(phone.getBackupDir(), "Media/iTunes_Control/iTunes");
        itunes.mkdirs();
        Files.write(new File(itunes, "MediaLibrary.sqlitedb").toPath(), database(Stream.concat(Stream.of(
                "create table item (item_pid integer, album_pid integer, base_location_id integer, item_artist_pid integer)",
                "create table item_extra (item_pid integer, title text, location text, file_size integer, media_kind integer)",
                "create table base_location (base_location_id integer, path text)",
                "create table item_artist (item_artist_pid integer, item_artist text)"), Stream.of(rows))
                .toArray(String[]::new)));
    }

    /** Plugs the phone in, pairs, and returns the transfer screen once the phone's content is read. */
    private TransferActivity transferOverUsb() throws Exception {
        TransferActivity screen = openTransferScreen();
        IOSCommandCenterServiceTest.await(120, () -> screen.getString(R.string.transfer_title_ready_for)
                .equals(((TextView) screen.findViewById(R.id.transition_title)).getText().toString()));
        return screen;
    }

    /** Plugs the phone in, pairs, and opens the transfer screen with its background service bound. */
    private TransferActivity openTransferScreen() throws Exception {
        // Plugged in by cable, where the app takes music and documents too.
        System.setProperty(StandInIPhone.PORT_SETTING, "0");
        phone.start();
        phone.plugIn(RuntimeEnvironment.getApplication());
        PairingActivity pairing = IOSCommandCenterServiceTest.pairOverUsb(phone);
        pairing.findViewById(R.id.next_button).performClick();
        Intent transferIntent = IosSetupTest.started(pairing, TransferActivity.class);

        // Android starts and binds the background service the transfer screen asks for.
        Application app = RuntimeEnvironment.getApplication();
        transfer = Robolectric.buildService(IOSBackgroundService.class, new Intent()).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, IOSBackgroundService.class), transfer.get().onBind(new Intent()));
        return Robolectric.buildActivity(TransferActivity.class, transferIntent).setup().get();
    }

    /** Starts the restore of the selected content, the user allowing what it needs. */
    private Intent restore(TransferActivity screen) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil
                .getRequiredPermissionForContentList(TransferItemRegistry.getInstance().getSelectedItems()));
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.content_list_footer_button).performClick();
        return IosSetupTest.awaitStarted(screen, TransferCompletedActivity.class);
    }

    @Test
    public void usbTransferBringsThePhonesContentAcrossToTheFinishScreen() throws Exception {
        phone = new StandInIPhone(tmp.newFolder());
        // The iPhone's music library: one song.
        musicLibrary("insert into base_location values (1, 'iTunes_Control/Music/F01')",
                "insert into item_artist values (10, 'Artist A')",
                "insert into item values (100, 5, 1, 10)",
                "insert into item_extra values (100, 'Song', 'ABCD.mp3', 5, 1)");
        byte[] song = {'I', 'D', '3', 4, 0};
        File songFile = new File(phone.getBackupDir(), "Media/iTunes_Control/Music/F01/ABCD.mp3");
        songFile.getParentFile().mkdirs();
        Files.write(songFile.toPath(), song);
        // A document of one of its apps, shared over house arrest.
        byte[] document = "%PDF-1.4 notes".getBytes(StandardCharsets.US_ASCII);
        File documentFile = new File(phone.getBackupDir(), "Apps/com.example.notes/Documents/notes.pdf");
        documentFile.getParentFile().mkdirs();
        Files.write(documentFile.toPath(), document);
        // Its calendar: one event, its times as the calendar database keeps them (REAL seconds
        // since 2001).
        phone.putBackupFile("HomeDomain-Library/Calendar/Calendar.sqlitedb", database(
                "create table CalendarItem (summary text, start_date real, end_date real, all_day integer, description text)",
                "insert into CalendarItem values ('Review', 720100000.0, 720103600.0, 0, '')"));
        // Its address book: one person with a mobile number.
        phone.putBackupFile("HomeDomain-Library/AddressBook/AddressBook.sqlitedb", database(
                "create table ABPerson (First text, Last text, Middle text, Prefix text, Suffix text, Organization text)",
                "create table ABMultiValue (record_id integer, property integer, label integer, value text)",
                "create table ABMultiValueLabel (value text)",
                "insert into ABPerson values ('Anna', 'Berg', null, null, null, 'Acme')",
                "insert into ABMultiValueLabel values ('_$!<Mobile>!$_')",
                "insert into ABMultiValue values (1, 3, 1, '+4670555')"));
        // Its messages: one received text.
        phone.putBackupFile("HomeDomain-Library/SMS/sms.db", database(
                "create table handle (id text)",
                "create table message (handle_id integer, text text, date integer, is_from_me integer, is_read integer)",
                "create table message_attachment_join (message_id integer)",
                "insert into handle values ('+4670444')",
                "insert into message values (1, 'See you at eight', 720100000, 0, 1)"));
        // Its call history: one outgoing call of 75 s.
        phone.putBackupFile("WirelessDomain-Library/CallHistory/call_history.db", database(
                "create table call (address text, date integer, duration integer, flags integer)",
                "insert into call values ('+4670666', 1700000000, 75, 1)"));
        CalendarImporterTest.CalendarProvider calendars = Robolectric.setupContentProvider(
                CalendarImporterTest.CalendarProvider.class, CalendarContract.AUTHORITY);
        // The phone here has room for the music.
        ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                1 << 20, 1 << 20, 1 << 20);
        TransferActivity screen = transferOverUsb();
        Application app = RuntimeEnvironment.getApplication();
        IOSBackgroundService service = ((IOSBackgroundService.LocalBinder) transfer.get()
                .onBind(new Intent())).getService();

        // Backup, media scan and the music library read from the backup ended well.
        assertEquals(TransferState.STATE_READY_TO_RESTORE, service.getState());
        // The app list came from springboardservices, folders flattened.
        List<String> apps = new ArrayList<>();
        for (Playlist playlist : IosSyncManager.getInstance().getAppList()) {
            apps.add(playlist.getId());
        }
        assertEquals("[com.apple.mobilesafari, com.example.notes]", apps.toString());
        // The backup was asked of the device and its files arrived.
        assertTrue(phone.seen.contains("mobilebackup2 DLMessageProcessMessage Backup"));
        assertTrue(phone.seen.contains("mobilebackup2 DLMessageStatusResponse 0"));
        File received = new File(BackupCache.getInstance().getPrimaryPath(), StandInIPhone.UDID);
        assertTrue(new File(received, "Status.plist").isFile());
        assertTrue(new File(received, "Manifest.mbdb").isFile());

        // The restore of all the content, then the screens after it to the finish screen. The user
        // allows what the chosen content needs; the app is the default messaging app.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        Activity completed = Robolectric.buildActivity(TransferCompletedActivity.class, restore(screen)).setup().get();
        assertEquals(TransferState.STATE_FINISHED, service.getState());
        completed.findViewById(R.id.content_list_footer_button).performClick();
        IMessageReminderActivity reminder = Robolectric.buildActivity(IMessageReminderActivity.class,
                IosSetupTest.started(completed, IMessageReminderActivity.class)).setup().get();
        reminder.onNextClicked(null);
        assertNotNull(IosSetupTest.next(reminder, FinishActivity.class));
        // The event kept its times to the second.
        assertEquals(Long.valueOf(1698407200000L), calendars.rows.get(1).getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(Long.valueOf(1698410800000L), calendars.rows.get(1).getAsLong(CalendarContract.Events.DTEND));
        // The person as the phone's address book held them.
        String person = shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY)
                .toString();
        assertTrue(person, person.contains("data1=Anna Berg, data2=Anna, data3=Berg"));
        assertTrue(person, person.contains("data1=+4670555"));
        // The message and the call as the phone held them.
        ContentValues sms = null;
        ContentValues call = null;
        for (ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements()) {
            if (insert.getUri().getAuthority().equals("sms")) {
                sms = insert.getContentValues();
            } else if (insert.getUri().getAuthority().equals(CallLog.AUTHORITY)) {
                call = insert.getContentValues();
            }
        }
        assertEquals("+4670444", sms.getAsString(Telephony.Sms.ADDRESS));
        assertEquals("See you at eight", sms.getAsString(Telephony.Sms.BODY));
        assertEquals(Long.valueOf(1698407200000L), sms.getAsLong(Telephony.Sms.DATE));
        assertEquals(Integer.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX), sms.getAsInteger(Telephony.Sms.TYPE));
        assertArrayEquals(Files.readAllBytes(new File(new File(phone.getBackupDir(), "Media"), StandInIPhone.PHOTO_PATH).toPath()),
                Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        "iPhone/IMG_0001.JPG").toPath()));
        assertEquals("+4670666", call.getAsString(CallLog.Calls.NUMBER));
        assertEquals(Long.valueOf(75), call.getAsLong(CallLog.Calls.DURATION));
        assertEquals(Long.valueOf(1700000000000L), call.getAsLong(CallLog.Calls.DATE));
        assertEquals(Integer.valueOf(CallLog.Calls.OUTGOING_TYPE), call.getAsInteger(CallLog.Calls.TYPE));
        // The song and the document arrived as the phone held them.
        assertTrue(phone.seen.contains("house_arrest VendDocuments com.example.notes"));
        assertArrayEquals(document, Files.readAllBytes(new File(StorageUtils.getDocumentsDirectory(), "notes.pdf").toPath()));
        assertArrayEquals(song, Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC), "Artist A/Song.mp3").toPath()));
    }

    @Test
    public void documentsOfAFolderWhoseListingIsOver64KiBArrive() throws Exception {
        phone = new StandInIPhone(tmp.newFolder());
        musicLibrary();
        // The app's Documents folder lists 300 names of 240 characters, over 64 KiB, and a document.
        File documents = new File(phone.getBackupDir(), "Apps/com.example.notes/Documents");
        documents.mkdirs();
        for (int i = 0; i < 300; i++) {
            new File(documents, String.format("%0240d", i)).createNewFile();
        }
        byte[] document = "%PDF-1.4 notes".getBytes(StandardCharsets.US_ASCII);
        Files.write(new File(documents, "notes.pdf").toPath(), document);
        restore(transferOverUsb());
        assertArrayEquals(document, Files.readAllBytes(new File(StorageUtils.getDocumentsDirectory(), "notes.pdf").toPath()));
    }

    @Test
    public void usbTransferWhoseBackupThePhoneEndsWithAnErrorShowsTheFailureInsteadOfTheRestore() throws Exception {
        phone = new StandInIPhone(tmp.newFolder());
        // The phone uploads its backup, then reports that the backup failed.
        phone.setBackupErrorCode(1);
        TransferActivity screen = openTransferScreen();
        IOSBackgroundService service = ((IOSBackgroundService.LocalBinder) transfer.get()
                .onBind(new Intent())).getService();
        IOSCommandCenterServiceTest.await(120, () -> phone.seen.contains("mobilebackup2 DLMessageStatusResponse 0")
                && service.getState() != TransferState.STATE_PREPARING_TRANSFER);

        // The failed backup is not offered for the restore; the screen tells the user it failed.
        assertEquals(TransferState.STATE_SPAWNED, service.getState());
        IOSCommandCenterServiceTest.await(10, () -> screen.getString(R.string.receiver_transfer_failed).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sony_dialog_title)).getText().toString()));
    }
}
