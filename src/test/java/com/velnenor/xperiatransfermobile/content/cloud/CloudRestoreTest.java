package com.velnenor.xperiatransfermobile.content.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthCallback;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthResult;
import com.velnenor.xperiatransfermobile.communication.cloud.GoogleSignInHelper;
import com.velnenor.xperiatransfermobile.communication.cloud.TokenManager;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.FileContentItem;
import com.velnenor.xperiatransfermobile.content.TransferProgress2;
import com.velnenor.xperiatransfermobile.content.extraction.CountedFileSet;
import com.velnenor.xperiatransfermobile.content.receiver.cloud.DownloadService;
import com.velnenor.xperiatransfermobile.content.sender.cloud.UploadListener;
import com.velnenor.xperiatransfermobile.content.sender.cloud.UploadService;
import com.velnenor.xperiatransfermobile.ui.receiver.TransferState;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.StorageUtils;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;


/** A photo backed up to the cloud comes back through the download service: list, keys, chunk, import. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CloudRestoreTest {

    private final TransferApplication app = (TransferApplication) RuntimeEnvironment.getApplication();
    @Rule
    public final LocalCloud cloud = new LocalCloud();

    /** Records what a cloud service (upload or download) reports to its screen. */
    static class Screen implements UploadListener {
        volatile boolean completed;
        final List<String> problems = new ArrayList<String>();

        @Override public void onStopped() { }
        @Override public void onPaused() { problems.add("paused"); }
        @Override public void onUiStateChanged(TransferState state) { }
        @Override public void onRetry() { }
        @Override public void onUploadFinished() { problems.add("setup failed"); }
        @Override public void finishAllTasks() { problems.add("no space"); }
        @Override public void onFinished() { }
        @Override public void onRestoreProgressChanged() { }
        @Override public void onImportDone(ContentItem item) { }
        @Override public void onImportFailed(ContentItem item) { problems.add("import failed " + item); }
        @Override public void onImportCanceled() { }
        @Override public void showProgress(TransferProgress2 t) { }
        @Override public void onPeersChanged() { completed = true; }
        @Override public void onItemStarted(ContentItem type) { }
        @Override public void onItemDone(ContentItem type) { }
        @Override public void onItemFailed(ContentItem type) { problems.add("failed " + type); }
        @Override public void onAllDone() { }
        @Override public void cancel() { completed = true; }
    }

    static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void anUploadedPhotoIsDownloadedAndRestored() throws Exception {
        // Back up one photo through the upload service.
        final Object[] signIn = new Object[1];
        TokenManager.getInstance(app).clearToken();
        TokenManager.getInstance(app).requestToken(
                GoogleSignInHelper.getSignInClient(app).getSignInIntent(), new AuthCallback() {
                    @Override public void onSuccess(Object value) { signIn[0] = value; }
                    @Override public void onError(AuthResult error) { signIn[0] = error; }
                });
        idleUntil(() -> signIn[0] != null);
        AppPreferences.setAccountName(app, "user@example.com");
        File photo = new File(app.getExternalFilesDir(null), "DCIM/beach.jpg");
        photo.getParentFile().mkdirs();
        byte[] bytes = new byte[20000];
        new java.util.Random(5).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(bytes);
        }
        ContentItem photos = new ContentItem(ContentType2.PHOTOS);
        photos.markExtractionDone(new CountedFileSet(photo));
        photos.setEnabled(true);
        app.getContentStore().addItem(ContentObservers.ContentEvent.EXTRACTION, photos);
        UploadService upload = Robolectric.buildService(UploadService.class).create().startCommand(0, 1).get();
        Screen uploadScreen = new Screen();
        upload.setListener(uploadScreen);
        upload.restartTransfer();
        idleUntil(() -> uploadScreen.completed || !uploadScreen.problems.isEmpty());
        assertTrue(uploadScreen.problems.toString(), uploadScreen.completed);
        assertTrue(photo.delete());

        // The download screen loads the content list and the user picks the photos.
        final AccessToken[] token = new AccessToken[1];
        TokenManager.getInstance(app).requestToken(AppPreferences.getAccountName(app), new AuthCallback() {
            @Override public void onSuccess(Object value) { token[0] = (AccessToken) value; }
            @Override public void onError(AuthResult error) { }
        });
        idleUntil(() -> token[0] != null);
        final List<List<FileContentItem>> listed = new ArrayList<List<FileContentItem>>();
        ContentListLoader.getInstance().loadContentList(token[0].getToken(), app, true, listed::add);
        idleUntil(() -> !listed.isEmpty());
        FileContentItem cloudPhotos = null;
        for (FileContentItem item : listed.get(0)) {
            if (item.getBackupCache() == ContentType2.PHOTOS) {
                cloudPhotos = item;
            }
        }
        assertNotNull("photos listed: " + listed.get(0), cloudPhotos);
        assertEquals(1, cloudPhotos.getFileCount());
        cloudPhotos.setEnabled(true);
        cloudPhotos.setAvailable(true);
        cloudPhotos.setFitsSpace(true);
        app.getContentStore().addItem(ContentObservers.ContentEvent.TRANSFER, cloudPhotos);

        DownloadService download = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1).get();
        Screen downloadScreen = new Screen();
        download.setListener(downloadScreen);
        download.restartTransfer();
        idleUntil(() -> downloadScreen.completed || !downloadScreen.problems.isEmpty());

        assertTrue(downloadScreen.problems.toString(), downloadScreen.completed);
        // The photo, taken from a DCIM folder, is unpacked from its decrypted chunk into DCIM.
        File restored = find(StorageUtils.getDcimDirectory(), "beach");
        assertNotNull("restored photo", restored);
        assertArrayEquals(bytes, Files.readAllBytes(restored.toPath()));
    }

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
