/*
 * Walks the receiver side of an Android-to-Android transfer through its screens, using the
 * application's shared receiver controller and communication manager. The waiting screen binds to
 * a ReceiverService registered with the shadow app. It reveals its content list once the
 * controller delivers content info, and enables its footer only after a category is checked. The
 * transfer screen turns an import-complete status or a cancel confirmation into a result intent.
 * That intent's TRANSFER_WAS_CANCELLED extra decides whether the result screen moves on to the
 * finish or the cancelled screen.
 */
package com.velnenor.xperiatransfermobile.ui.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.transfer.service.ReceiverService;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.TransferStatus;
import com.velnenor.xperiatransfermobile.content.receiver.ContentReceiverController;
import com.velnenor.xperiatransfermobile.ui.FinishActivity;
import com.velnenor.xperiatransfermobile.ui.TransferCancelledActivity;
import com.velnenor.xperiatransfermobile.ui.custom.CategoryItemView;
import com.velnenor.xperiatransfermobile.ui.custom.TransferProgressTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Receiving from another Android phone over Wi-Fi: wait, choose, receive, result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ReceiverWifiTest {

    /**
     * Returns the controller owned by the application object. The waiting screen reacts to calls
     * on it, so it is the one the activities use.
     */
    private static ContentReceiverController controller() {
        return ((TransferApplication) RuntimeEnvironment.getApplication()).getReceiverManager();
    }

    /**
     * A cancelled restore leaves the shared progress tracker cancelled; the next transfer starts
     * from a fresh estimate, as choosing content does.
     */
    @After
    public void freshEstimate() {
        // Runs after every test, even a failing one, since JUnit calls @After methods whatever the
        // test's outcome.
        TransferProgressTracker.getInstance().estimateTransferTimes(
                RuntimeEnvironment.getApplication(), 2, new ArrayList<ContentItem>(), false);
    }

    @Test
    public void theSendersContentIsShownAndTheTransferStarts() {
        // Paired as the receiver; binding reaches the app's own receiver service.
        TransferApplication app = (TransferApplication) RuntimeEnvironment.getApplication();
        app.getCommunicationManager().setRole(true);
        // The ReceiverService is created only for its binder. The screen's bindService then
        // reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ReceiverService.class),
                Robolectric.buildService(ReceiverService.class).create().get()
                        .onBind(new Intent()));
        ReceiverWaitingTransferActivity waiting = Robolectric
                .buildActivity(ReceiverWaitingTransferActivity.class).setup().get();
        View content = waiting.findViewById(R.id.content_container);
        // Before any content info arrives, the list is hidden.
        assertEquals(View.GONE, content.getVisibility());

        List<ContentItem> items = new ArrayList<>();
        items.add(new ContentItem(ContentType2.CONTACTS));
        items.get(0).setProgressTotal(2);
        // Content info is pushed through the controller, not the activity. No looper is idled
        // before the asserts, so the screen must update within this call.
        controller().onContentInfoReceived(items);
        assertTrue(waiting.contentReady);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(View.GONE, waiting.findViewById(R.id.waiting_progress).getVisibility());

        // Nothing is chosen yet, so there is nothing to transfer; ticking the contacts allows it.
        View footer = waiting.findViewById(R.id.footer_button);
        // With no category checked, the footer stays disabled.
        assertFalse(footer.isEnabled());
        ViewGroup list = waiting.findViewById(R.id.content_list);
        // Rows are matched by category, not by position, so the check works in any row order.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((CategoryItemView) list.getChildAt(i)).getCategory() == ContentType2.CONTACTS.getCategory()) {
                // The click goes to the checkbox inside the row.
                list.getChildAt(i).findViewById(R.id.item_category_checkbox).performClick();
            }
        }
        assertTrue(footer.isEnabled());
        footer.performClick();
        assertEquals(ReceiverTransferActivity.class.getName(),
                shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCompletedImportLeadsToTheResultAndTheFinishScreen() {
        ReceiverTransferActivity transfer = Robolectric
                .buildActivity(ReceiverTransferActivity.class).setup().get();
        // A null second argument is passed with IMPORT_COMPLETE, so the status alone must move the
        // screen on.
        transfer.onStateChanged(TransferStatus.IMPORT_COMPLETE, null);
        Intent result = shadowOf(transfer).getNextStartedActivity();
        assertEquals(ReceiverResultActivity.class.getName(), result.getComponent().getClassName());
        // The default of true makes the assert fail if the extra is missing, so a completed import
        // must set it to false explicitly.
        assertFalse(result.getBooleanExtra("TRANSFER_WAS_CANCELLED", true));

        ReceiverResultActivity resultScreen = Robolectric
                .buildActivity(ReceiverResultActivity.class, result).setup().get();
        // onNext with a null view picks the next screen from the cancel extra in the intent the
        // result screen was built with.
        resultScreen.onNext(null);
        assertEquals(FinishActivity.class.getName(),
                shadowOf(resultScreen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancellingTheTransferLeadsToTheCancelledScreen() {
        ReceiverTransferActivity transfer = Robolectric
                .buildActivity(ReceiverTransferActivity.class).setup().get();
        // The cancel listener is called directly with a plain Dialog and button 0, without showing
        // any confirmation.
        new CancelTransferClickListener(transfer).onClick(new android.app.Dialog(transfer), 0);
        Intent result = shadowOf(transfer).getNextStartedActivity();
        // The default of false requires the extra to be both present and true.
        assertTrue(result.getBooleanExtra("TRANSFER_WAS_CANCELLED", false));

        ReceiverResultActivity resultScreen = Robolectric
                .buildActivity(ReceiverResultActivity.class, result).setup().get();
        resultScreen.onNext(null);
        assertEquals(TransferCancelledActivity.class.getName(),
                shadowOf(resultScreen).getNextStartedActivity().getComponent().getClassName());
    }
}
