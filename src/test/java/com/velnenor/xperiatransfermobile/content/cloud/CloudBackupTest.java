/*
 * Runs cloud backups through the real screens: transfer method, instruction, sign-in and device
 * mode, then selection, progress and result. A LocalCloud rule holds whatever the upload stores.
 * Each test starts from phoneWithPicturesAndAVideo, which fills the contacts and media providers
 * and writes the media files. next moves from one screen to the screen it starts, and service
 * prepares a service so a screen's bind reaches it. upload chains these into a full backup; the
 * tests then check the stored files, chunking, pause and resume, replacing an earlier backup, and
 * a late token failure.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.transfer.service.Phone;
import com.velnenor.xperiatransfermobile.content.sender.SenderExtractionTest;
import com.velnenor.xperiatransfermobile.content.sender.cloud.UploadService;
import com.velnenor.xperiatransfermobile.content.sender.extraction.cloud.CloudExtractionService;
import com.velnenor.xperiatransfermobile.ui.dialog.DismissableDialog;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog2;
import com.velnenor.xperiatransfermobile.ui.receiver.CloudTransferInProgressActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.cloud.CloudTransferResultActivity;
import com.velnenor.xperiatransfermobile.ui.sender.cloud.CloudUploadCompleteActivity;
import com.velnenor.xperiatransfermobile.ui.sender.cloud.SelectUploadActivity;
import com.velnenor.xperiatransfermobile.ui.setup.CloudDeviceModeActivity;
import com.velnenor.xperiatransfermobile.ui.setup.CloudInstructionActivity;
import com.velnenor.xperiatransfermobile.ui.setup.GoogleSignInActivity;
import com.velnenor.xperiatransfermobile.ui.setup.TransferMethodActivity;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IOSCommandCenterServiceTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;


/** A cloud backup from the transfer method screen: sign-in, device mode, selection, upload, result. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CloudBackupTest {

    /**
     * Read when the test instance is built, so each test gets the application Robolectric set up
     * for it.
     */
    private final TransferApplication app = (TransferApplication) RuntimeEnvironment.getApplication();
    @Rule
    public final LocalCloud cloud = new LocalCloud();

    /** The media store: the sender test's pictures and the videos in {@link #videos}. */
    public static class Media extends SenderExtractionTest.MediaProvider {
        /**
         * Paths of the video files, in provider order; static, so phoneWithPicturesAndAVideo
         * clears it before filling it.
         */
        static final List<String> videos = new ArrayList<String>();

        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // Only the video table is answered here; every other URI goes to the picture provider.
            if (!uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                return super.query(uri, projection, s, a, o);
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < videos.size(); i++) {
                // Each row carries two values, an id counting from 1 and the file path, so the
                // projection asked for must name exactly two columns or MatrixCursor throws.
                cursor.addRow(new Object[] {i + 1, videos.get(i)});
            }
            return cursor;
        }
    }

    static final String[] CONTACTS = {"Anna Smith", "Bo Berg"};

    @Before
    public void phone() throws Exception {
        phoneWithPicturesAndAVideo();
    }

    /**
     * Static so the restore tests can set up the same phone; the tables and lists are cleared
     * first, so calling it again does not double the content.
     */
    static void phoneWithPicturesAndAVideo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As on a phone, the connectivity state is there for any receiver that registers.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_CONTACTS",
                "android.permission.WRITE_CONTACTS");
        // Two contacts in the phone's address book.
        Phone.Tables.ROWS.clear();
        Robolectric.setupContentProvider(Phone.Tables.class, ContactsContract.AUTHORITY);
        for (long id = 1; id <= 2; id++) {
            // For ids 1 and 2: a raw contact marked not deleted, and a name row whose data1 is
            // taken from CONTACTS.
            Phone.Tables.add(ContactsContract.RawContacts.CONTENT_URI, "_id", id, "deleted", 0L);
            Phone.Tables.add(ContactsContract.Data.CONTENT_URI, "raw_contact_id", id, "mimetype",
                    "vnd.android.cursor.item/name", "data1", CONTACTS[(int) id - 1]);
        }
        // The phone's shared storage, whose free space the content list compares the sizes with.
        android.os.Environment.getExternalStorageDirectory().mkdirs();
        Media.photos.clear();
        Media.videos.clear();
        for (String name : new String[] {"DCIM/beach0.jpg", "DCIM/beach1.jpg", "Movies/wave.mp4"}) {
            File file = new File(app.getExternalFilesDir(null), name);
            file.getParentFile().mkdirs();
            // The size is 20000 plus the path length. Each path here has 15 characters, so every
            // file is 20015 bytes.
            byte[] bytes = new byte[20000 + name.length()];
            // Seeding with the name's hash writes the same bytes for a given file on every run.
            new java.util.Random(name.hashCode()).nextBytes(bytes);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            (name.endsWith(".mp4") ? Media.videos : Media.photos).add(file.getPath());
        }
        // Registered after the lists are filled; the video query reads the static list each time
        // it runs.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /** Idles the main looper until the activity starts the wanted screen, and builds that screen. */
    static <T extends Activity> T next(Activity from, Class<T> wanted) throws Exception {
        // Waits up to 30 s of real time.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each round takes one started activity off the queue. One that is not the wanted
            // screen is dropped, and the next is checked without sleeping.
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && wanted.getName().equals(intent.getComponent().getClassName())) {
                // Builds the wanted screen with the intent it was started with, so its extras
                // arrive as they would in the app.
                return Robolectric.buildActivity(wanted, intent).setup().get();
            }
            if (intent == null) {
                Thread.sleep(20);
            }
        }
        // Fails with both the screen it waited for and the screen it should have come from.
        throw new AssertionError("no " + wanted.getSimpleName() + " after " + from);
    }

    /** Creates a service as Android does when a screen starts and binds it; the caller starts it. */
    static <T extends Service> ServiceController<T> service(Class<T> type) {
        // Only created here; starting is left to the caller, who decides when the service begins
        // its work.
        ServiceController<T> service = Robolectric.buildService(type).create();
        // Registers the service's own binder for its component, so a bindService from any screen
        // receives it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), type), service.get().onBind(new Intent()));
        return service;
    }

    /** From the transfer method screen's cloud choice: signs in with the sign-in stand-in and picks send or receive. */
    static CloudDeviceModeActivity signInAndChoose(int option) throws Exception {
        TransferMethodActivity method = Robolectric.buildActivity(TransferMethodActivity.class).setup().get();
        // The click goes to the button layout inside the cloud row.
        method.findViewById(R.id.transfer_method_cloud).findViewById(R.id.button_layout).performClick();
        CloudInstructionActivity instruction = next(method, CloudInstructionActivity.class);
        instruction.findViewById(R.id.button_next).performClick();
        GoogleSignInActivity signIn = next(instruction, GoogleSignInActivity.class);
        signIn.findViewById(R.id.google_sign_in_button).performClick();
        // Sign-in is answered by handing the request's own intent back as data with RESULT_OK.
        ShadowActivity.IntentForResult request = shadowOf(signIn).getNextStartedActivityForResult();
        shadowOf(signIn).receiveResult(request.intent, Activity.RESULT_OK, request.intent);
        CloudDeviceModeActivity mode = next(signIn, CloudDeviceModeActivity.class);
        View button = mode.findViewById(option).findViewById(R.id.button_layout);
        // Waits until the chosen option can be clicked before clicking it.
        IOSCommandCenterServiceTest.await(30, button::isClickable);
        button.performClick();
        return mode;
    }

    /** Backs the pictures up from the instruction screen on to the upload's progress screen. */
    static CloudTransferInProgressActivity upload() throws Exception {
        CloudDeviceModeActivity mode = signInAndChoose(R.id.cloud_device_mode_send);
        // Created before the selection screen opens so its bind finds the service, but started
        // only once that screen exists.
        ServiceController<CloudExtractionService> extraction = service(CloudExtractionService.class);
        SelectUploadActivity select = next(mode, SelectUploadActivity.class);
        extraction.startCommand(0, 1);
        View upload = select.findViewById(R.id.content_list_footer_button);
        // Waits for the upload button to enable. Only then is the upload service prepared and
        // started, so the click reaches a running service.
        IOSCommandCenterServiceTest.await(30, upload::isEnabled);
        service(UploadService.class).startCommand(0, 1);
        upload.performClick();
        return next(select, CloudTransferInProgressActivity.class);
    }

    @Test
    public void theBackupRunsFromSignInToTheCompleteScreen() throws Exception {
        // onNext is called directly with a null View; 33 is the status the complete screen is
        // expected to have stored.
        CloudTransferResultActivity result = next(upload(), CloudTransferResultActivity.class);
        result.onNext(null);
        CloudUploadCompleteActivity complete = next(result, CloudUploadCompleteActivity.class);
        assertEquals(33, com.velnenor.xperiatransfermobile.util.AppPreferences.getLatestSenderTransferStatus(complete));
        List<String> stored = new ArrayList<String>();
        // Collects every file the upload left under the account folder.
        for (File f : find(new File(cloud.store, "local-auth-code"))) {
            stored.add(f.getPath());
        }
        // The information file, the photos' chunk and the manifest.
        assertTrue(stored.toString(), stored.size() >= 3);
    }

    @Test
    public void aPictureThatFillsAWholeChunkIsUploadedOnce() throws Exception {
        // 25 MiB, what one chunk holds, so the picture ends exactly where its chunk is full.
        File picture = new File(app.getExternalFilesDir(null), "DCIM/panorama.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // 50 × 524288 = 26,214,400 bytes, all zeros.
            out.write(new byte[50 * 524288]);
        }
        // Leaves this one picture as the only photo, so the PHOTOS chunks hold only it.
        Media.photos.clear();
        Media.photos.add(picture.getPath());
        next(upload(), CloudTransferResultActivity.class);
        File photos = new File(cloud.store, "local-auth-code/PHOTOS");
        assertTrue(new File(photos, "c0-PHOTOS").isFile());
        // Filling chunk 0 exactly must not start an empty chunk 1.
        assertFalse(new File(photos, "c1-PHOTOS").exists());
    }

    @Test
    public void aPausedBackupGoesOnAfterResume() throws Exception {
        CloudTransferInProgressActivity progress = upload();
        View pause = progress.findViewById(R.id.button_pause);
        // Pauses at the first progress, one main-thread task at a time.
        long end = System.currentTimeMillis() + 30000;
        // Runs one main-thread task at a time, so the pause button is caught as soon as it
        // enables. The loop sleeps only when the queue is empty, giving other threads time to post
        // more work, and gives up after 30 s.
        while (!pause.isEnabled() && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        pause.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View resume = progress.findViewById(R.id.button_resume);
        assertEquals(View.VISIBLE, resume.getVisibility());
        // Keeps the looper running for 2 s; a paused backup must not finish the progress screen in
        // that time.
        for (long until = System.currentTimeMillis() + 2000; System.currentTimeMillis() < until; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isFinishing());

        resume.performClick();
        // After resume the backup must still reach the result screen.
        next(progress, CloudTransferResultActivity.class);
    }

    @Test
    public void aSecondBackupDeletesTheEarlierOneAndOpensTheUploadList() throws Exception {
        // A first backup has to exist on the server before the second one starts.
        next(upload(), CloudTransferResultActivity.class);
        File backup = new File(cloud.store, "local-auth-code");
        assertFalse(find(backup).isEmpty());
        CloudDeviceModeActivity mode = signInAndChoose(R.id.cloud_device_mode_send);
        // Yes on "Delete uploaded content?", then OK on the "deleted" dialog.
        for (Class<?> dialog : new Class<?>[] {ProgressDialog2.class, DismissableDialog.class}) {
            // Each dialog is waited for until it has the expected class and is shown, and then its
            // positive button is pressed; the order of the two is fixed.
            IOSCommandCenterServiceTest.await(30, () -> dialog.isInstance(mode.getCurrentDialog())
                    && mode.getCurrentDialog().getDialog() != null);
            mode.getCurrentDialog().getDialog().findViewById(R.id.sony_dialog_positive_button).performClick();
        }
        // Only created, not started, so the selection screen can bind to it.
        service(CloudExtractionService.class);
        next(mode, SelectUploadActivity.class);
        // Comparing with an empty list prints any leftover paths if the assertion fails.
        assertEquals(new ArrayList<File>(), find(backup));
    }

    /** The backup is stopped while its first token request is out, and that request then fails. */
    @Test
    public void aTokenFailureAfterTheBackupStoppedIsIgnored() throws Exception {
        // Created without any screen; destroy follows restartTransfer at once.
        ServiceController<UploadService> upload = service(UploadService.class);
        upload.get().restartTransfer();
        upload.destroy();
        // No assertion: the test passes if nothing throws on the main looper during these 2 s.
        for (long until = System.currentTimeMillis() + 2000; System.currentTimeMillis() < until; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Depth-first list of every file under dir. A missing or unreadable dir, for which listFiles
     * returns null, gives an empty list.
     */
    static List<File> find(File dir) {
        List<File> found = new ArrayList<File>();
        File[] children = dir.listFiles();
        for (File child : children != null ? children : new File[0]) {
            if (child.isDirectory()) {
                found.addAll(find(child));
            } else {
                found.add(child);
            }
        }
        return found;
    }
}
