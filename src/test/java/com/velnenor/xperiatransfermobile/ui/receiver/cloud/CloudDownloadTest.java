package com.velnenor.xperiatransfermobile.ui.receiver.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        assertEquals(View.VISIBLE, result.findViewById(R.id.delete_button).getVisibility());

        result.onNext(null);
        Intent next = shadowOf(result).getNextStartedActivity();
        assertEquals(CloudDownloadCompleteActivity.class.getName(),
                next.getComponent().getClassName());

        CloudDownloadCompleteActivity complete = Robolectric
                .buildActivity(CloudDownloadCompleteActivity.class, next).setup().get();
        assertEquals(33, AppPreferences.getLatestReceiverTransferStatus(complete));
    }
}
