/*
 * Walks the cloud path: instructions, sign-in, choosing the device mode, choosing content to
 * upload, and the prepare-devices screen that retries until a backup exists. The LocalCloud rule
 * runs the server for each test, and its store directory is written into directly. Before each
 * test a sticky connectivity broadcast is sent and the cached token is cleared, so every test
 * starts signed out. Token exchange and server queries finish off the main thread, so the tests
 * poll with IOSCommandCenterServiceTest.await and IosSetupTest.awaitStarted instead of a single
 * looper drain.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.velnenor.stubs.cloud.CloudBackupServer;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.cloud.AccessToken;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthCallback;
import com.velnenor.xperiatransfermobile.communication.cloud.AuthResult;
import com.velnenor.xperiatransfermobile.communication.cloud.GoogleSignInHelper;
import com.velnenor.xperiatransfermobile.communication.cloud.TokenManager;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.extraction.CountedFileSet;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.ui.receiver.CloudTransferInProgressActivity;
import com.velnenor.xperiatransfermobile.ui.sender.cloud.CloudUploadCompleteActivity;
import com.velnenor.xperiatransfermobile.ui.sender.cloud.SelectUploadActivity;
import com.velnenor.xperiatransfermobile.ui.setup.cloud.PrepareDevicesCloudActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.PermissionUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import com.velnenor.xperiatransfermobile.content.cloud.LocalCloud;
import com.velnenor.xperiatransfermobile.ios.iossync.app.IOSCommandCenterServiceTest;
import com.velnenor.xperiatransfermobile.ui.setup.ios.IosSetupTest;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;


/** Cloud set-up against the cloud server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CloudSetupTest {

    /**
     * The application whose managers, preferences and token cache the activities under test share.
     */
    private final TransferApplication app = (TransferApplication) RuntimeEnvironment.getApplication();
    @Rule
    public final LocalCloud cloud = new LocalCloud();

    @Before
    public void startFresh() {
        // As on a phone, the connectivity state is there for any receiver that registers.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Clears the token held by the TokenManager singleton, so a token from an earlier test
        // cannot skip sign-in.
        TokenManager.getInstance(app).clearToken();
    }


    @Test
    public void signInThroughTheServerLeadsToUploadSelection() throws Exception {
        CloudInstructionActivity instruction = Robolectric.buildActivity(CloudInstructionActivity.class).setup().get();
        instruction.findViewById(R.id.button_next).performClick();
        // The instruction screen's next button must open the sign-in screen as a plain start.
        Intent signInScreen = shadowOf(instruction).getNextStartedActivity();
        assertEquals(GoogleSignInActivity.class.getName(), signInScreen.getComponent().getClassName());

        GoogleSignInActivity signIn = Robolectric.buildActivity(GoogleSignInActivity.class, signInScreen).setup().get();
        String legal = ((TextView) signIn.findViewById(R.id.google_sign_in_legal)).getText().toString();
        // The legal text must include the privacy-policy string.
        assertTrue(legal.contains(signIn.getString(R.string.google_sign_in_privacy_policy)));

        signIn.findViewById(R.id.google_sign_in_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(signIn).getNextStartedActivityForResult();
        // The sign-in button starts an activity for result; the request code must be 666 for the
        // result below to be matched.
        assertEquals(666, request.requestCode);
        // The sign-in screen answers with the account it was given; the server gives the token.
        shadowOf(signIn).receiveResult(request.intent, Activity.RESULT_OK, request.intent);
        // Waits instead of checking once, because the token exchange with the server completes off
        // the main thread.
        Intent modeScreen = IosSetupTest.awaitStarted(signIn, CloudDeviceModeActivity.class);
        // The account name saved to preferences must be the one from the result intent.
        assertEquals("user@example.com", AppPreferences.getAccountName(app));

        // The device mode asks the server what it holds and then offers both choices.
        CloudDeviceModeActivity mode = Robolectric.buildActivity(CloudDeviceModeActivity.class, modeScreen)
                .setup().get();
        // The send option becomes clickable only after the server has answered, so the test polls
        // with a limit of 30 before clicking.
        IOSCommandCenterServiceTest.await(30, () -> mode.findViewById(R.id.cloud_device_mode_send)
                .findViewById(R.id.button_layout).isClickable());
        mode.findViewById(R.id.cloud_device_mode_send).findViewById(R.id.button_layout).performClick();
        Intent upload = IosSetupTest.awaitStarted(mode, SelectUploadActivity.class);
        // The upload screen must be opened in sender mode.
        assertTrue(upload.getBooleanExtra("isSender", false));
    }

    @Test
    public void aCancelledSignInSignsNobodyIn() throws Exception {
        GoogleSignInActivity signIn = Robolectric.buildActivity(GoogleSignInActivity.class).setup().get();
        signIn.findViewById(R.id.google_sign_in_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(signIn).getNextStartedActivityForResult();
        // A cancelled result carries a null intent.
        shadowOf(signIn).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // signInState is set asynchronously, so the test waits for it to be non-null. It must be
        // GENERIC_ERROR, with no account name saved.
        IOSCommandCenterServiceTest.await(30, () -> signIn.signInState != null);
        assertEquals(AuthResult.GENERIC_ERROR, signIn.signInState);
        assertTrue(AppPreferences.getAccountName(app).isEmpty());
    }

    @Test
    public void chosenContentGoesToTheUploadScreen() throws Exception {
        // A 20000-byte zero-filled file is written as the one photo. markExtractionDone records it
        // as the item's extracted set, and setEnabled marks the item as chosen.
        File photo = new File(app.getExternalFilesDir(null), "DCIM/beach.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[20000]);
        ContentItem photos = new ContentItem(ContentType2.PHOTOS);
        photos.markExtractionDone(new CountedFileSet(photo));
        photos.setEnabled(true);
        List<ContentItem> extracted = new ArrayList<>();
        extracted.add(photos);
        // As left by the cloud choice and the sign-in: cloud method, a token with its size limit,
        // and the photo permissions granted.
        AppPreferences.setTransferMethod(app, 2);
        // Expires 3600000 ms, one hour, from now. 1L << 30 is 1073741824.
        AppPreferences.saveAccessToken(app, new AccessToken("token", System.currentTimeMillis() + 3600000L,
                1L << 30));
        shadowOf(app).grantPermissions(PermissionUtil.getPermissionForContent(ContentType2.PHOTOS));
        Intent intent = new Intent(app, SelectUploadActivity.class).putExtra("isSender", true);
        SelectUploadActivity select = Robolectric.buildActivity(SelectUploadActivity.class, intent).setup().get();
        // The extraction service reports what it found.
        select.onStateChanged(TransferStatus.EXTRACTION_DONE, extracted);
        // The state change reaches the views through the main looper, so it is drained before the
        // title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(select.getString(R.string.cloud_content_list_title),
                ((TextView) select.findViewById(R.id.transition_title)).getText().toString());

        // The footer starts the upload; the in-progress screen must again be opened in sender
        // mode.
        select.findViewById(R.id.content_list_footer_button).performClick();
        Intent upload = IosSetupTest.awaitStarted(select, CloudTransferInProgressActivity.class);
        assertTrue(upload.getBooleanExtra("isSender", false));

        // Opened with no extras. After it has been opened, the stored latest sender status is
        // expected to be 33.
        CloudUploadCompleteActivity complete = Robolectric.buildActivity(CloudUploadCompleteActivity.class)
                .setup().get();
        assertEquals(33, AppPreferences.getLatestSenderTransferStatus(complete));
    }

    @Test
    public void prepareDevicesSignsInAgainWithTheSavedAccountAndRetriesUntilTheBackupIsThere() throws Exception {
        // Signed in earlier; the token has run out since.
        final Object[] signedIn = new Object[1];
        TokenManager.getInstance(app).requestToken(GoogleSignInHelper.getSignInClient(app).getSignInIntent(),
                new AuthCallback() {
                    @Override public void onSuccess(Object value) { signedIn[0] = value; }
                    @Override public void onError(AuthResult error) { signedIn[0] = error; }
                });
        // Waits for either outcome; nothing below checks which one it was.
        IOSCommandCenterServiceTest.await(30, () -> signedIn[0] != null);
        // A token that expired one second ago is saved and the in-memory copy cleared, so the
        // screen cannot reuse either and has to sign in again.
        AppPreferences.saveAccessToken(app, new AccessToken("old", System.currentTimeMillis() - 1000L, 1L << 30));
        TokenManager.getInstance(app).clearToken();
        PrepareDevicesCloudActivity prepare = Robolectric.buildActivity(PrepareDevicesCloudActivity.class)
                .setup().get();
        // The first login runs 30 seconds after the screen opens; nothing is uploaded yet.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // A null current dialog marks the end of the login. The saved token must then be valid,
        // and the footer must stay disabled because the store holds no backup yet.
        IOSCommandCenterServiceTest.await(30, () -> prepare.getCurrentDialog() == null);
        assertTrue(AppPreferences.loadAccessToken(app).isValid());
        assertFalse(prepare.findViewById(R.id.footer_button).isEnabled());

        // The old device uploads its backup; the next try 30 seconds later finds it.
        File head = new File(cloud.store, "local-auth-code/info/" + CloudBackupServer.API_KEY);
        head.getParentFile().mkdirs();
        Files.write(head.toPath(), new byte[1]);
        // Advances the clock another 30 seconds to fire the retry; the await covers the server
        // call finishing off the main thread.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        IOSCommandCenterServiceTest.await(30, () -> prepare.findViewById(R.id.footer_button).isEnabled());
        assertTrue(prepare.findViewById(R.id.footer_button).isEnabled());
    }
}
