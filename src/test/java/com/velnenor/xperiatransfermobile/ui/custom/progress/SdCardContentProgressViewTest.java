/*
 * Tests the text fields of SdCardContentProgressView. During a transfer it shows the uploading
 * title for the item's type, a share capped at 100, and the bytes done. During extraction,
 * contentTitleFor returns the opening message the first time and null after that.
 */
package com.velnenor.xperiatransfermobile.ui.custom.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.TransferProgress2;
import com.velnenor.xperiatransfermobile.content.TransferStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SdCardContentProgressViewTest {

    @Test
    public void transferShowsTheItemItsShareAndTheBytes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdCardContentProgressView view = new SdCardContentProgressView(activity,
                Robolectric.buildAttributeSet().build());
        ContentItem photos = new ContentItem(ContentType2.PHOTOS);
        TransferProgress2 progress = new TransferProgress2();
        progress.setCategory(photos);
        // 1000 of 4000 bytes would be a 25% share, yet the expected text shows 100, so the shown
        // share follows setProgress, not these byte counts.
        progress.setBytesDone(1000);
        progress.setTotalBytes(4000);
        progress.setProgress(130f);

        // The status is set before the progress, so the progress is shown as a transfer.
        view.updateStatus(TransferStatus.TRANSFER_IN_PROGRESS, null);
        view.updateProgressInfo(progress);
        // Idling applies any text updates posted to the main looper before they are read.
        ShadowLooper.idleMainLooper();

        String title = activity.getString(R.string.transfer_in_progress_screen_uploading_content,
                activity.getString(ContentType2.PHOTOS.getTitleRes(true)));
        assertEquals(title, view.contentTextView.getText().toString());
        // A reported share above 100 is shown as 100.
        assertEquals(activity.getString(R.string.transfer_in_progress_screen_uploading_content_percent, 100),
                view.contentCountView.getText().toString());
        // Only checks that the size text contains the formatted 1000 bytes; the rest of that text
        // is not asserted.
        assertTrue(view.contentSizeView.getText().toString().contains(
                android.text.format.Formatter.formatFileSize(activity, 1000)));
    }

    @Test
    public void extractionShowsItsOpeningMessageOnlyOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdCardContentProgressView view = new SdCardContentProgressView(activity,
                Robolectric.buildAttributeSet().build());
        ContentItem contacts = new ContentItem(ContentType2.CONTACTS);
        view.updateStatus(TransferStatus.EXTRACTION_IN_PROGRESS, null);

        assertEquals(activity.getString(R.string.transfer_in_progress_screen_extracting_content_first_message),
                view.contentTitleFor(contacts));
        // A second call for the same item returns null, so the opening message appears only once.
        assertEquals(null, view.contentTitleFor(contacts));
        // Ends the run with TRANSFER_DONE; nothing is asserted after it.
        view.updateStatus(TransferStatus.TRANSFER_DONE, null);
    }
}
