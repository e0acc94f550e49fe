/*
 * Makes a backup with CloudBackupTest's helpers, then restores it through the receiver's screens
 * and checks what comes back. openDownloadList signs in as the receiver and waits for the list to
 * show the backup's content. download ticks categories, starts DownloadService and returns the
 * progress screen once its stop button shows. The tests compare restored bytes and contacts with
 * the originals and check which categories are offered. They also check that an existing picture
 * of the same name and size is not overwritten, and that a refused token opens a retry dialog or
 * closes the delete dialog.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.custom.CategoryItemView;
import com.velnenor.xperiatransfermobile.ui.dialog.NoInternetDialog;
import com.velnenor.xperiatransfermobile.ui.receiver.CloudTransferInProgressActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.cloud.CloudTransferResultActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.cloud.SelectDownloadActivity;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.transfer.service.Phone;
import com.velnenor.xperiatransfermobile.content.ContentCategory;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.TransferProgress2;
import com.velnenor.xperiatransfermobile.content.receiver.cloud.DownloadService;
import com.velnenor.xperiatransfermobile.content.sender.cloud.UploadListener;
import com.velnenor.xperiatransfermobile.ui.receiver.TransferState;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IOSCommandCenterServiceTest;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** On fresh app data a cloud backup comes back through the screens. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CloudRestoreTest {

    private final TransferApplication app = (TransferApplication) RuntimeEnvironment.getApplication();
    @Rule
    public final LocalCloud cloud = new LocalCloud();

    /** Records what a cloud service (upload or download) reports to its screen. */
    static class Screen implements UploadListener {
        /**
         * Set by onAllItemsTransferred or cancel; volatile, so a write made on one thread is seen
         * by a read on another.
         */
        volatile boolean completed;
        /**
         * Each failing callback adds a short label, with the item where the callback gets one.
         */
        final List<String> problems = new ArrayList<String>();

        @Override public void onPausedByUser() { }
        @Override public void onPaused() { problems.add("paused"); }
        @Override public void onUiStateChanged(TransferState state) { }
        @Override public void onResumedByUser() { }
        @Override public void onUploadSetupFailed() { problems.add("setup failed"); }
        @Override public void onNotEnoughSpace() { problems.add("no space"); }
        @Override public void onFinished() { }
        @Override public void onRestoreProgressChanged() { }
        @Override public void onImportDone(ContentItem item) { }
        @Override public void onImportFailed(ContentItem item) { problems.add("import failed " + item); }
        @Override public void onImportCanceled() { }
        @Override public void showProgress(TransferProgress2 t) { }
        @Override public void onAllItemsTransferred() { completed = true; }
        @Override public void onItemStarted(ContentItem type) { }
        @Override public void onItemDone(ContentItem type) { }
        @Override public void onItemFailed(ContentItem type) { problems.add("failed " + type); }
        @Override public void onServiceBound() { }
        @Override public void cancel() { completed = true; }
    }


    @Test
    public void onFreshDataTheBackupComesBackThroughTheScreens() throws Exception {
        CloudBackupTest.phoneWithPicturesAndAVideo();
        CloudBackupTest.next(CloudBackupTest.upload(), CloudTransferResultActivity.class);
        // The original bytes of the first picture, read before the file is deleted below.
        byte[] picture = Files.readAllBytes(new File(CloudBackupTest.Media.photos.get(0)).toPath());
        // Fresh app data: no settings, files or sign-in; the phone's media are gone too.
        cloud.freshApp();
        // Clears every preferences file found on disk, by name; a missing folder counts as having
        // none.
        File[] prefs = new File(app.getDataDir(), "shared_prefs").listFiles();
        for (File pref : prefs != null ? prefs : new File[0]) {
            app.getSharedPreferences(pref.getName().replace(".xml", ""), 0).edit().clear().commit();
        }
        // Deletes the media under the app's external files; each delete must succeed.
        for (File f : CloudBackupTest.find(app.getExternalFilesDir(null))) {
            assertTrue(f.delete());
        }
        // Empties the contacts table, so the names checked later can only come from the restore.
        Phone.Tables.ROWS.clear();

        // The user ticks the contacts and pictures the cloud holds.
        CloudTransferInProgressActivity progress = download(openDownloadList(),
                ContentType2.PHOTOS.getCategory(), ContentType2.CONTACTS.getCategory());
        // Both items downloaded, the screen restores; the pictures, taken from a DCIM folder, are
        // unpacked from their decrypted chunk into DCIM.
        File restored = find(StorageUtils.getDcimDirectory(), "beach0");
        assertNotNull("restored picture", restored);
        assertArrayEquals(picture, Files.readAllBytes(restored.toPath()));

        // The restore's progress climbs to 100 percent on the main thread's clock, a step at most
        // every 200 ms of real time, then the result opens.
        for (long end = System.currentTimeMillis() + 60000;
                !progress.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Each round moves the main clock on by 300 ms, more than one 200 ms step, then sleeps
            // 50 ms. It stops once the screen finishes or after 60 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        CloudTransferResultActivity result = CloudBackupTest.next(progress, CloudTransferResultActivity.class);
        assertEquals(View.VISIBLE, result.findViewById(R.id.delete_button).getVisibility());
        // The default is true, so the assertion also fails if the extra is missing.
        assertFalse(result.getIntent().getBooleanExtra("TRANSFER_WAS_CANCELLED", true));
        // The names must come back in CONTACTS order, read from the data1 column.
        assertEquals(Arrays.asList(CloudBackupTest.CONTACTS),
                Phone.Tables.column(ContactsContract.Data.CONTENT_URI, "data1"));

        // Delete from the cloud: the button, then yes on the dialog; the server's copy goes.
        File backup = new File(cloud.store, "local-auth-code");
        assertFalse(CloudBackupTest.find(backup).isEmpty());
        result.findViewById(R.id.delete_button).performClick();
        // Waits until the confirmation dialog is really shown before pressing yes.
        IOSCommandCenterServiceTest.await(30, () -> result.getCurrentDialog() != null && result.getCurrentDialog().getDialog() != null);
        result.getCurrentDialog().getDialog().findViewById(R.id.sony_dialog_positive_button).performClick();
        // Waits for the files to disappear, then checks once more so any leftover paths are
        // printed.
        IOSCommandCenterServiceTest.await(30, () -> CloudBackupTest.find(backup).isEmpty());
        assertEquals(new ArrayList<File>(), CloudBackupTest.find(backup));
    }

    @Test
    public void theDownloadListOffersOnlyWhatTheBackupHolds() throws Exception {
        CloudBackupTest.phoneWithPicturesAndAVideo();
        CloudBackupTest.next(CloudBackupTest.upload(), CloudTransferResultActivity.class);
        SelectDownloadActivity select = openDownloadList();
        // The backup holds the contacts, pictures and video: only their rows are offered.
        ViewGroup list = (ViewGroup) select.findViewById(R.id.content_list);
        List<ContentCategory> offered = new ArrayList<ContentCategory>();
        // Only visible rows count as offered.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getVisibility() == View.VISIBLE) {
                offered.add(((CategoryItemView) list.getChildAt(i)).getCategory());
            }
        }
        // Expected in the order of the rows on screen, with nothing else visible.
        assertEquals(Arrays.asList(ContentCategory.MULTIMEDIA, ContentCategory.PERSONAL_INFORMATION), offered);
    }

    /** Another picture of the same name and size already in DCIM stays; the restored one gets a new name. */
    @Test
    public void aDifferentPictureOfTheSameNameAndSizeIsKept() throws Exception {
        CloudBackupTest.phoneWithPicturesAndAVideo();
        CloudBackupTest.next(CloudBackupTest.upload(), CloudTransferResultActivity.class);
        File taken = new File(CloudBackupTest.Media.photos.get(0));
        byte[] picture = Files.readAllBytes(taken.toPath());
        // All zeros and the same length as the picture, so name and size match but content does
        // not.
        byte[] other = new byte[picture.length];
        File existing = new File(StorageUtils.getDcimDirectory(), taken.getName());
        existing.getParentFile().mkdirs();
        Files.write(existing.toPath(), other);

        // Restores only the pictures.
        download(openDownloadList(), ContentType2.PHOTOS.getCategory());
        List<File> restored = new ArrayList<File>();
        for (File f : CloudBackupTest.find(existing.getParentFile())) {
            // Every beach0 file other than the existing one is a restored copy; exactly one is
            // expected.
            if (f.getName().startsWith("beach0") && !f.equals(existing)) {
                restored.add(f);
            }
        }
        // The existing file must keep its zeros.
        assertArrayEquals(other, Files.readAllBytes(existing.toPath()));
        assertEquals(1, restored.size());
        assertArrayEquals(picture, Files.readAllBytes(restored.get(0).toPath()));
    }

    /** Nobody is signed in, so the token request fails: the download list offers a retry. */
    @Test
    public void aRefusedTokenOnTheDownloadListOffersARetry() throws Exception {
        CloudBackupTest.phoneWithPicturesAndAVideo();
        // Built directly, with no sign-in first.
        SelectDownloadActivity select = Robolectric.buildActivity(SelectDownloadActivity.class).setup().get();
        // Waits for NoInternetDialog, the retry the list is expected to offer when the token is
        // refused.
        IOSCommandCenterServiceTest.await(30, () -> select.getCurrentDialog() instanceof NoInternetDialog);
    }

    /** Nobody is signed in, so deleting the cloud copy fails: its progress dialog closes. */
    @Test
    public void aRefusedTokenEndsTheDeleteDialog() throws Exception {
        CloudBackupTest.phoneWithPicturesAndAVideo();
        CloudTransferResultActivity result = Robolectric.buildActivity(CloudTransferResultActivity.class).setup().get();
        result.findViewById(R.id.delete_button).performClick();
        IOSCommandCenterServiceTest.await(30, result::isDialogShowing);
        // Kept so the wait below follows this dialog and not one opened later.
        DialogFragment deleting = result.getCurrentDialog();
        deleting.getDialog().findViewById(R.id.sony_dialog_positive_button).performClick();
        // A connectivity check still running may open the delete dialog again; the failed one closes.
        IOSCommandCenterServiceTest.await(30, () -> !deleting.isAdded());
    }

    /** Signs in as the receiver and returns the download list once it has read the backup. */
    private static SelectDownloadActivity openDownloadList() throws Exception {
        SelectDownloadActivity select = CloudBackupTest.next(
                CloudBackupTest.signInAndChoose(R.id.cloud_device_mode_receive), SelectDownloadActivity.class);
        // contentShown is read directly; the screen is returned only once it is set.
        IOSCommandCenterServiceTest.await(30, () -> select.contentShown);
        return select;
    }

    /** Ticks the given categories, taps download and returns the progress screen once it restores. */
    private static CloudTransferInProgressActivity download(SelectDownloadActivity select,
            ContentCategory... categories) throws Exception {
        View download = select.findViewById(R.id.content_list_footer_button);
        ViewGroup list = (ViewGroup) select.findViewById(R.id.content_list);
        // Every child is cast to CategoryItemView, so the list must hold only such rows. A click
        // toggles the box, so each requested category is clicked exactly once.
        for (int i = 0; i < list.getChildCount(); i++) {
            CategoryItemView row = (CategoryItemView) list.getChildAt(i);
            if (Arrays.asList(categories).contains(row.getCategory())) {
                row.findViewById(R.id.item_category_checkbox).performClick();
            }
        }
        IOSCommandCenterServiceTest.await(30, download::isEnabled);
        // Created, bound and started before the tap, so the screen finds a running service.
        CloudBackupTest.service(DownloadService.class).startCommand(0, 1);
        download.performClick();
        CloudTransferInProgressActivity progress = CloudBackupTest.next(select, CloudTransferInProgressActivity.class);
        // The stop button becomes visible once the restore is under way.
        IOSCommandCenterServiceTest.await(30, () -> progress.findViewById(R.id.button_stop).isShown());
        return progress;
    }

    /**
     * Depth-first search for the first file whose name starts with prefix. A null dir, or one
     * listFiles cannot read, gives null.
     */
    private static File find(File dir, String prefix) {
        File[] children = dir == null ? null : dir.listFiles();
        for (File child : children != null ? children : new File[0]) {
            File found = child.isDirectory() ? find(child, prefix)
                    : child.getName().startsWith(prefix) ? child : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
