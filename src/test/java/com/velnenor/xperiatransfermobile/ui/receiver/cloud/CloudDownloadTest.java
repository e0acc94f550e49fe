/*
 * Covers two cloud receiver steps. The result screen for a receiver (isSender false) shows the
 * delete button and moves on to CloudDownloadCompleteActivity, which must store receiver status 33
 * in AppPreferences. SelectDownloadActivity, with a conversations item in the app's content store,
 * answers a Wi-Fi connection report by starting RequestDefaultSmsAppActivity. That request carries
 * the CloudTransferInProgressActivity intent as its waiting transfer.
 */
package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.TransferApplication;
import com.velnenor.xperiatransfermobile.communication.ConnectionResult;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentObservers;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.ui.receiver.CloudTransferInProgressActivity;
import com.velnenor.xperiatransfermobile.ui.receiver.RequestDefaultSmsAppActivity;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * After a cloud download the result offers deleting the cloud copy and leads to the end screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CloudDownloadTest {

    @Test
    public void theDownloadResultLeadsToTheCompleteScreen() {
        CloudTransferResultActivity result = Robolectric
                .buildActivity(CloudTransferResultActivity.class,
                        new Intent().putExtra("isSender", false))
                .setup().get();
        // isSender false marks the receiving side, where the delete button must show.
        assertEquals(View.VISIBLE, result.findViewById(R.id.delete_button).getVisibility());

        result.onNext(null);
        // getNextStartedActivity pops the intent, and that same intent then builds the complete
        // screen.
        Intent next = shadowOf(result).getNextStartedActivity();
        assertEquals(CloudDownloadCompleteActivity.class.getName(),
                next.getComponent().getClassName());

        CloudDownloadCompleteActivity complete = Robolectric
                .buildActivity(CloudDownloadCompleteActivity.class, next).setup().get();
        // The status is checked right after setup, so the complete screen must write it while
        // starting.
        assertEquals(33, AppPreferences.getLatestReceiverTransferStatus(complete));
    }

    @Test
    public void chosenMessagesAskForTheDefaultSmsRoleBeforeTheDownload() {
        TransferApplication app = (TransferApplication) RuntimeEnvironment.getApplication();
        ContentItem messages = new ContentItem(ContentType2.CONVERSATIONS);
        // All three flags are set so that the item counts as chosen and downloadable for the
        // select screen.
        messages.setEnabled(true);
        messages.setAvailable(true);
        messages.setFitsSpace(true);
        // The item goes into the application's content store, which outlives this test, so it is
        // taken out again at the end.
        app.getContentStore().addItem(ContentObservers.ContentEvent.TRANSFER, messages);
        SelectDownloadActivity select = Robolectric
                .buildActivity(SelectDownloadActivity.class).setup().get();

        // Wi-Fi is there: the transfer starts, by way of the default-SMS request.
        select.disconnectListener.onConnectionChanged(ConnectionResult.RESULT_INTERNET_AVAILABLE_VIA_WIFI);
        // The connection callback starts the next screen at once, with no looper idling.
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(RequestDefaultSmsAppActivity.class.getName(), next.getComponent().getClassName());
        // The real transfer intent travels inside the request as a parcelable extra, to be started
        // once the role is granted.
        Intent transfer = next.getParcelableExtra("transferActivityIntent");
        assertEquals(CloudTransferInProgressActivity.class.getName(),
                transfer.getComponent().getClassName());
        // Takes the item back out so later tests see the store without it.
        app.getContentStore().removeItem(ContentObservers.ContentEvent.TRANSFER, messages);
    }
}
