package com.velnenor.xperiatransfermobile.content.cloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthCallback;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthResult;
import com.velnenor.xperiatransfermobile.communication.cloud.GoogleSignInHelper;
import com.velnenor.xperiatransfermobile.communication.cloud.TokenManager;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.extraction.CountedFileSet;
import com.velnenor.xperiatransfermobile.content.sender.cloud.UploadService;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;


/** A cloud backup packs the chosen photos into chunks and uploads them with their manifest. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CloudBackupTest {

    private final TransferApplication app = (TransferApplication) RuntimeEnvironment.getApplication();
    @Rule
    public final LocalCloud cloud = new LocalCloud();

    private final byte[] bytes = new byte[20000];
    private File photo;
    private ContentItem photos;

    /** Signs in, which stores the account and the server's access token. */
    private void signIn() throws Exception {
        final Object[] signIn = new Object[1];
        // The token of a server from an earlier test is of no use here.
        TokenManager.getInstance(app).clearToken();
        TokenManager.getInstance(app).requestToken(
                GoogleSignInHelper.getSignInClient(app).getSignInIntent(), new AuthCallback() {
                    @Override public void onSuccess(Object value) { signIn[0] = value; }
                    @Override public void onError(AuthResult error) { signIn[0] = error; }
                });
        CloudRestoreTest.idleUntil(() -> signIn[0] != null);
        AppPreferences.setAccountName(app, "user@example.com");
    }

    private CloudRestoreTest.Screen upload() throws Exception {
        signIn();
        photo = new File(app.getExternalFilesDir(null), "DCIM/beach.jpg");
        photo.getParentFile().mkdirs();
        new java.util.Random(3).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(bytes);
        }
        photos = new ContentItem(ContentType2.PHOTOS);
        photos.markExtractionDone(new CountedFileSet(photo));
        photos.setEnabled(true);
        app.getContentStore().addItem(ContentObservers.ContentEvent.EXTRACTION, photos);

        UploadService service = Robolectric.buildService(UploadService.class).create().startCommand(0, 1).get();
        CloudRestoreTest.Screen screen = new CloudRestoreTest.Screen();
        service.setListener(screen);
        service.restartTransfer();
        CloudRestoreTest.idleUntil(() -> screen.completed || !screen.problems.isEmpty());
        return screen;
    }

    @Test
    public void photosAreUploadedInChunksWithTheirManifest() throws Exception {
        CloudRestoreTest.Screen screen = upload();

        assertTrue(screen.problems.toString(), screen.completed);
        assertTrue(photos.isFinished());
        List<String> names = new ArrayList<String>();
        for (File f : find(cloud.store)) {
            names.add(f.getName());
        }
        // The information file, at least one chunk and the manifest.
        assertTrue(names.toString(), names.size() >= 3);
    }

    private static List<File> find(File dir) {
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
