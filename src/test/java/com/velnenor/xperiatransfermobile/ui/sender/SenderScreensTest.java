/*
 * Drives the sender screens end to end under Robolectric: extraction handing over to transfer,
 * cancelling, finishing, the computer-backup path and a low-battery stop. Each test builds an
 * activity and feeds it an event the way the app's managers, a service or the system would. It
 * then drains the main looper and checks which screen was started, mostly through the IosSetupTest
 * helpers. The tests share state through the application object's managers and the
 * BatteryLevelMonitor instance. button() finds dialog buttons by their visible label.
 */
package com.velnenor.xperiatransfermobile.ui.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.xperiatransfer.libxt.v2.ExtractorTest;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.sender.SenderTransferController;
import com.velnenor.xperiatransfermobile.content.sender.extraction.xtd.ExtractionService;
import com.velnenor.xperiatransfermobile.receivers.BatteryLevelMonitor;
import com.velnenor.xperiatransfermobile.ui.FinishActivity;
import com.velnenor.xperiatransfermobile.ui.TransferCancelledActivity;
import com.velnenor.xperiatransfermobile.ui.dialog.DontChangeSettingsDialog;
import com.velnenor.xperiatransfermobile.ui.setup.TransferMethodActivity;
import com.velnenor.xperiatransfermobile.ui.setup.ios.IosSetupTest;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.PermissionUtil;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SenderScreensTest {

    /**
     * Depth-first search for the first Button whose text equals the given text, trying children in
     * index order. contentEquals compares characters, so a styled CharSequence with the same text
     * still matches. It returns null when nothing matches, so a missing label shows up as a
     * NullPointerException at the caller's performClick.
     */
    public static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void extractionHandsOverToTransferWhichCanBeCancelled() {
        TransferApplication app = (TransferApplication) RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, so the dialog the screen shows on open is already
        // current here.
        SenderExtractionActivity extraction = Robolectric.buildActivity(SenderExtractionActivity.class).setup().get();
        assertTrue(extraction.getCurrentDialog() instanceof DontChangeSettingsDialog);

        // The receiver asks for the content: the sender moves on to the transfer screen.
        app.getCommunicationManager().onItemsCancelled(new ArrayList<>());
        // Drains the main looper so whatever the communication manager posted reaches the activity
        // before the started intent is read.
        ShadowLooper.idleMainLooper();
        // The returned intent is reused to build the transfer screen, so any extras the extraction
        // screen put on it carry over.
        Intent transferIntent = IosSetupTest.started(extraction, SenderTransferActivity.class);
        assertTrue(extraction.isFinishing());

        SenderTransferActivity transfer = Robolectric.buildActivity(SenderTransferActivity.class, transferIntent)
                .setup().get();
        // Back on the transfer screen raises a confirmation dialog instead of leaving, reached
        // through currentDialog.
        transfer.onBackPressed();
        ShadowLooper.idleMainLooper();
        // "Yes" on the cancel question stops the transfer.
        View dialogView = transfer.currentDialog.getDialog().getWindow().getDecorView();
        // The button is found by its localised label, so the yes_button string must match the
        // dialog's button text exactly.
        button(dialogView, transfer.getString(R.string.yes_button)).performClick();
        ShadowLooper.idleMainLooper();
        IosSetupTest.started(transfer, TransferCancelledActivity.class);
    }

    @Test
    public void aTransferThatEndedBeforeItsScreenOpenedEndsOnTheFinishScreen() {
        // A small transfer is sent and said good bye to before its screen is up.
        SenderTransferController session = ((TransferApplication) RuntimeEnvironment.getApplication()).getSenderManager();
        // With a count of 1, one received item and then onTransferFinished, the session is
        // finished before any transfer activity exists. The screen must read that state when it is
        // created and go straight to FinishActivity.
        session.setTransferCount(1);
        session.onItemReceived(new ContentItem(ContentType2.CONTACTS));
        session.onTransferFinished();

        SenderTransferActivity transfer = Robolectric.buildActivity(SenderTransferActivity.class).setup().get();
        IosSetupTest.started(transfer, FinishActivity.class);
    }

    @Test
    public void computerBackupEndsOnTheCompletedScreen() throws Exception {
        TransferApplication app = (TransferApplication) RuntimeEnvironment.getApplication();
        // Contacts permissions are granted and the call-log provider is registered under
        // CallLog.AUTHORITY, so extraction has a call log to read.
        shadowOf(app).grantPermissions(PermissionUtil.getContactsPermissions());
        Robolectric.setupContentProvider(ExtractorTest.CallProvider.class, CallLog.AUTHORITY);
        TransferMethodActivity method = Robolectric.buildActivity(TransferMethodActivity.class).setup().get();
        // Each method card is an included layout, so the click goes to its inner button_layout.
        method.findViewById(R.id.transfer_method_computer).findViewById(R.id.button_layout).performClick();
        Intent progressIntent = IosSetupTest.started(method, ExtractionProgressActivity.class);

        // Android runs the extraction service the screen starts and binds, if the manifest declares it.
        ServiceController<ExtractionService> service = Robolectric.buildService(ExtractionService.class).create();
        // Bound services are not started by Robolectric on their own, so the binder from onBind is
        // registered for the service's ComponentName and the activity's bindService receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExtractionService.class),
                service.get().onBind(null));
        ExtractionProgressActivity progress = Robolectric.buildActivity(ExtractionProgressActivity.class,
                progressIntent).setup().get();
        // The start request the activity made is taken from the shadow and checked to resolve
        // through the package manager. It is then delivered by hand with startId 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(app.getPackageManager().resolveService(started, 0));
        service.withIntent(started).startCommand(0, 1);

        Intent done = null;
        // Polls at most 1000 times with 20 ms sleeps, about 20 seconds, because extraction runs
        // off the main thread. Each pass drains the main looper so callbacks posted there run,
        // then looks for the completed screen. If it never starts, done stays null and the next
        // assertion throws.
        for (int i = 0; done == null && i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            done = IosSetupTest.next(progress, ExtractionCompletedActivity.class);
        }
        assertTrue(done.getBooleanExtra("EXTRA_IS_EXTRACTION_COMPLETED", false));
        assertTrue(progress.isFinishing());
        // The computer collects the files written in the temporary folder, the call log among them.
        String calls = new String(Files.readAllBytes(new File(StorageFileUtils.getTempDirectory(), "call_log.xml").toPath()),
                StandardCharsets.UTF_8);
        // The file content is the assertion message, so a failure prints what was actually
        // written.
        assertTrue(calls, calls.contains("+4670555"));

        ExtractionCompletedActivity completed = Robolectric.buildActivity(ExtractionCompletedActivity.class, done)
                .setup().get();
        // null is passed for the view argument; the link must be offered through a chooser.
        completed.onSendLink(null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(completed).getNextStartedActivity().getAction());
    }

    @Test
    public void aFailedComputerBackupIsNotShownAsReady() {
        // Built by hand with the completion extra set to false instead of running an extraction.
        Intent failed = new Intent(RuntimeEnvironment.getApplication(), ExtractionCompletedActivity.class)
                .putExtra("EXTRA_IS_EXTRACTION_COMPLETED", false);
        ExtractionCompletedActivity completed = Robolectric.buildActivity(ExtractionCompletedActivity.class, failed)
                .setup().get();
        // A battery-changed broadcast without level extras is sent and handled first; the error
        // title and body must still be shown after it.
        completed.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(completed.getString(R.string.backup_error_alert_title),
                ((TextView) completed.findViewById(R.id.transition_title)).getText().toString());
        assertEquals(completed.getString(R.string.backup_error_alert_body),
                ((TextView) completed.findViewById(R.id.extraction_completed_text)).getText().toString());
    }

    @Test
    public void anAlmostEmptyBatteryStopsTheTransfer() {
        // The monitor is one per process and stays registered with the application it first saw,
        // so it is handed the battery report itself.
        BatteryLevelMonitor.getInstance(RuntimeEnvironment.getApplication()).clearListeners();
        SenderTransferActivity transfer = Robolectric.buildActivity(SenderTransferActivity.class).setup().get();
        // Level 5 on scale 100 is 5 percent. onReceive is called on the same instance the activity
        // listens to, with the activity as context.
        BatteryLevelMonitor.getInstance(transfer).onReceive(transfer, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 5).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLooper.idleMainLooper();
        IosSetupTest.started(transfer, TransferCancelledActivity.class);
        // After the low-battery stop, the latest sender status stored in preferences is expected
        // to be 34.
        assertEquals(34, AppPreferences.getLatestSenderTransferStatus(transfer));
    }
}
