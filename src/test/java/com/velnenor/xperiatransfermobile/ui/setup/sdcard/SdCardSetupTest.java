/*
 * Tests the SD card setup screens under Robolectric: the backup choice with no card, password
 * entry and confirmation for a backup, and restore password checks with a lock-out after five
 * wrong tries. It also covers a backup missing its encryption data and the restore list and
 * completed screens. The password screen takes the isSender extra to choose between backup and
 * restore. Started screens are read through IosSetupTest.next. The restore test writes a backup's
 * manifest and encryption metadata into the app temp folder with the same KeyManager2 and
 * SignatureUtil calls, so the screen has something to verify against.
 */
package com.velnenor.xperiatransfermobile.ui.setup.sdcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.crypto.KeyManager2;
import com.velnenor.xperiatransfermobile.content.receiver.sdcard.SdCardRestoreContentListService;
import com.velnenor.xperiatransfermobile.ui.receiver.sdcard.SdCardRestoreCompleteActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.NoSdCardDialog;
import com.velnenor.xperiatransfermobile.ui.setup.ios.IosSetupTest;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.SignatureUtil;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SdCardSetupTest {

    /**
     * isSender true gives the backup path, which opens the backup list; false gives the restore
     * path, which opens the restore list.
     */
    private static SdCardPasswordActivity passwordScreen(boolean isSender) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SdCardPasswordActivity.class)
                .putExtra("isSender", isSender);
        return Robolectric.buildActivity(SdCardPasswordActivity.class, intent).setup().get();
    }

    /**
     * Each call is one attempt: it sets the text, then clicks continue.
     */
    private static void enter(SdCardPasswordActivity screen, String password) {
        ((EditText) screen.findViewById(R.id.sd_card_password)).setText(password);
        screen.findViewById(R.id.continue_button).performClick();
    }

    @Test
    public void backupWithoutCardShowsTheNoCardDialog() {
        SDCardDeviceModeActivity mode = Robolectric.buildActivity(SDCardDeviceModeActivity.class).setup().get();
        mode.findViewById(R.id.sd_card_mode_backup).findViewById(R.id.button_layout).performClick();
        // With the test's default storage state there is no card, and idling lets the dialog show.
        ShadowLooper.idleMainLooper();
        assertTrue(mode.getCurrentDialog() instanceof NoSdCardDialog);
    }

    @Test
    public void backupPasswordIsConfirmedBeforeTheContentList() {
        SdCardPasswordActivity screen = passwordScreen(true);
        // Six characters are the least.
        ((EditText) screen.findViewById(R.id.sd_card_password)).setText("short");
        // Five characters keep the button off.
        assertFalse(screen.findViewById(R.id.continue_button).isEnabled());

        // The first entry only sets the password; the list opens after a second entry that matches
        // it.
        enter(screen, "secret1");
        assertNull(IosSetupTest.next(screen, SdCardBackupListActivity.class));
        enter(screen, "secret1");
        Intent list = IosSetupTest.next(screen, SdCardBackupListActivity.class);
        assertNotNull(list);
        // The backup flag is passed on to the list.
        assertTrue(list.getBooleanExtra("isSender", false));
    }

    @Test
    public void restoreTakesOnlyTheBackupPasswordAndLocksAfterFiveWrongOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A backup protected with "secret1": its manifest and the salt and signature beside it.
        File temp = StorageFileUtils.getAppTempDirectory(context);
        temp.mkdirs();
        File manifest = new File(temp, "jsonManifest");
        // The manifest is an empty JSON array, and the signature below is computed over this file.
        Files.write(manifest.toPath(), "[]".getBytes());
        KeyManager2.storeRandomPassword(context);
        // The key derived from the backup password signs the manifest, and the salt read from
        // preferences right after deriving is the one written into the metadata.
        KeyManager2.deriveKey(context, "secret1");
        // The metadata is an array of single-key objects: salt, IV and signature.
        JSONArray metaData = new JSONArray()
                .put(new JSONObject().put("encryptionSalt", AppPreferences.getSdCardEncryptionSalt(context)))
                .put(new JSONObject().put("encryptionIV", "iv"))
                .put(new JSONObject().put("signature",
                        SignatureUtil.getSignature(manifest.getPath(), KeyManager2.getKey())));
        Files.write(new File(temp, "encryptionMetaData").toPath(), metaData.toString().getBytes());
        // Overwriting the saved salt after the metadata is written means the check below has to
        // succeed from the files alone.
        AppPreferences.setSdCardEncryptionSalt(context, "");

        SdCardPasswordActivity screen = passwordScreen(false);
        // Each wrong entry is seven characters, long enough to count as an attempt.
        for (int i = 0; i < 5; i++) {
            enter(screen, "wrong12");
        }
        assertNull(IosSetupTest.next(screen, SdCardRestoreListActivity.class));
        // Idling lets the lock-out disable the field and show the countdown.
        ShadowLooper.idleMainLooper();
        assertFalse(screen.findViewById(R.id.sd_card_password).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sd_card_password_countdown).getVisibility());

        // Advancing the looper clock by 31 s ends the lock, so the lock-out lasts no longer than
        // that.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertTrue(screen.findViewById(R.id.sd_card_password).isEnabled());
        // After the lock ends, the right password opens the restore list.
        enter(screen, "secret1");
        assertNotNull(IosSetupTest.next(screen, SdCardRestoreListActivity.class));
    }

    @Test
    public void aBackupWhoseEncryptionDataIsMissingCountsNoWrongPassword() {
        // The card holds no salt and signature of a backup.
        for (File file : StorageFileUtils.getAppTempDirectory(RuntimeEnvironment.getApplication()).listFiles()) {
            if (file.getName().contains("encryptionMetaData")) {
                file.delete();
            }
        }
        SdCardPasswordActivity screen = passwordScreen(false);
        // Five entries would lock a normal restore, but here the field stays enabled and the
        // attempt count stays 0, because the integrity check fails first.
        for (int i = 0; i < 5; i++) {
            enter(screen, "secret1");
        }
        assertTrue(screen.findViewById(R.id.sd_card_password).isEnabled());
        assertEquals(0, AppPreferences.getNumberOfPasswordAttempts(screen));
        assertEquals(screen.getString(R.string.sd_card_integrity_check_failed_text),
                ((TextView) screen.findViewById(R.id.sd_card_password_info)).getText().toString());
    }

    @Test
    public void restoreListStartsItsServiceAndClosesWhenTheCardIsGone() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SdCardRestoreListActivity.class)
                .putExtra("isSender", false);
        SdCardRestoreListActivity list = Robolectric.buildActivity(SdCardRestoreListActivity.class, intent)
                .setup().get();
        // Setup starts the content-list service before the screen notices the card is missing.
        assertEquals(SdCardRestoreContentListService.class.getName(),
                shadowOf(list).getNextStartedService().getComponent().getClassName());
        // No card in this device: the list leaves at once, and stops the service it started.
        assertTrue(list.isFinishing());
        assertEquals(SdCardRestoreContentListService.class.getName(),
                shadowOf(list).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void restoreDoneScreenLeadsToTheRestoreCompleteScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SdCardTransferCompletedActivity.class)
                .putExtra("isSender", false);
        SdCardTransferCompletedActivity done = Robolectric.buildActivity(SdCardTransferCompletedActivity.class,
                intent).setup().get();
        // The eject button is hidden on the restore path.
        assertEquals(View.GONE, done.findViewById(R.id.eject_sd_card_button).getVisibility());
        // Next opens the restore-complete screen and closes this one.
        done.findViewById(R.id.next_button).performClick();
        assertNotNull(IosSetupTest.next(done, SdCardRestoreCompleteActivity.class));
        assertTrue(done.isFinishing());
    }
}
