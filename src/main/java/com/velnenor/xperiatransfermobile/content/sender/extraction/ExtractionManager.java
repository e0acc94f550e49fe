/*
 * Turns a set of content types into extractors, runs them concurrently and reports each item's
 * result through an ExtractionListener. A constructor picks the types, creates one Extractor2 per
 * handled type and sorts them by priority. collectResults then yields each extractor's ContentItem
 * with its selection, availability and cloud flags applied. start launches an AsyncTask that
 * starts every extractor and blocks on a CountDownLatch. Each terminal extractor callback counts
 * the latch down once, while progress callbacks do not; when it reaches zero the listener gets
 * onExtractionDone. cancel forwards to every extractor and interrupts the task.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.sender.extraction.media.MediaExtractor;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.PimExtractor;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.WifiNetworksExtractor;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.alarms.AlarmsExtractor;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.apps.AppDataExtractor;
import com.velnenor.xperiatransfermobile.content.sender.extraction.extractors.calendar.CalendarExtractor;
import com.velnenor.xperiatransfermobile.content.sender.extraction.extractors.calllog.CallLogExtractor;
import com.velnenor.xperiatransfermobile.content.sender.extraction.extractors.contacts.ContactsExtractor;
import com.velnenor.xperiatransfermobile.content.sender.extraction.extractors.email.EmailExtractor;
import com.velnenor.xperiatransfermobile.content.sender.extraction.extractors.homescreen.HomeLayoutExtractor2;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.DeviceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ExtractionManager implements Extractor2.ExtractorCallback {

    /**
     * Kept sorted by Extractor2.compareByPriority, so collectResults and start both follow the
     * content types' next-index order.
     */
    private List<Extractor2> extractors = new ArrayList<>();

    /**
     * Created anew for each run in doInBackground, with one count per extractor.
     */
    private CountDownLatch completionLatch;

    private ExtractionTask task;

    private ExtractionListener listener;

    /**
     * Never null after construction, because null arguments become empty lists, so collectResults
     * can call contains directly.
     */
    private List<ContentType2> unselectedTypes;
    private List<ContentType2> unavailableTypes;

    public ExtractionManager(Context context,
                             AppEncryption encryption,
                             List<ContentType2> excludedTypes,
                             List<ContentType2> unselectedTypes,
                             List<ContentType2> unavailableTypes) {
        // Delegates, using DeviceManager.getAvailableApps as the transfer mode.
        this(context, encryption, DeviceManager.getAvailableApps(context), excludedTypes, unselectedTypes, unavailableTypes);
    }

    public ExtractionManager(Context context,
                             AppEncryption encryption,
                             int transferMode,
                             List<ContentType2> excludedTypes,
                             List<ContentType2> unselectedTypes,
                             List<ContentType2> unavailableTypes) {
        this.unselectedTypes = unselectedTypes != null ? unselectedTypes : new ArrayList<ContentType2>();
        this.unavailableTypes = unavailableTypes != null ? unavailableTypes: new ArrayList<ContentType2>();
        // These are the types supported for this transfer mode. Any type without a case in the
        // switch below gets no extractor.
        List<ContentType2> enabledContentTypes = DeviceManager.getSupportedContentTypes(context, transferMode, true);
        if (excludedTypes != null) {
            enabledContentTypes = excludeTypes(enabledContentTypes, excludedTypes);
        }
        // Read once and passed to every extractor except the media ones.
        int transferMethod = AppPreferences.getTransferMethod(context);
        for (ContentType2 type : enabledContentTypes) {
            switch (type) {
                // The four media types share MediaExtractor, which is given the type as a
                // parameter.
                case PHOTOS:
                case MUSIC:
                case VIDEO:
                case DOCUMENTS:
                    extractors.add(new MediaExtractor(type, context));
                    break;
                case HOME_SCREEN_LAYOUT:
                    extractors.add(new HomeLayoutExtractor2(context, encryption, transferMethod));
                    break;
                case CALL_LOG:
                    extractors.add(new CallLogExtractor(context, encryption, transferMethod));
                    break;
                case CONTACTS:
                    extractors.add(new ContactsExtractor(context, encryption, transferMethod));
                    break;
                case ALARMS:
                    extractors.add(new AlarmsExtractor(context, encryption, transferMethod));
                    break;
                case CALENDAR:
                    extractors.add(new CalendarExtractor(context, encryption, transferMethod));
                    break;
                case SETTINGS:
                    extractors.add(new PimExtractor(context, ContentType2.SETTINGS, encryption, transferMethod));
                    break;
                case CONVERSATIONS:
                    extractors.add(new PimExtractor(context, ContentType2.CONVERSATIONS, encryption, transferMethod));
                    break;
                case APPLICATION_DATA:
                    // Passes true here, while the single-type constructor passes false to the same
                    // AppDataExtractor parameter.
                    extractors.add(new AppDataExtractor(context, encryption, transferMethod, true));
                    break;
                case EMAIL_ACCOUNTS:
                    extractors.add(new EmailExtractor(context, encryption, transferMethod));
                    break;
                case WIFI_NETWORKS:
                    extractors.add(new WifiNetworksExtractor(context, encryption, transferMethod));
                    break;
                default:
                    break;
            }
        }
        // Sorting orders the extractors by content type priority; see
        // Extractor2.compareByPriority.
        Collections.sort(extractors);
    }

    public ExtractionManager(Context context,
                             AppEncryption encryption,
                             int transferMode,
                             int contentTypeId) {
        // In single-type mode only an APPLICATION_DATA id whose type is supported produces an
        // extractor. Any other id leaves the list empty, so the latch starts at zero and a run
        // reports onExtractionDone at once.
        unselectedTypes = new ArrayList<>();
        unavailableTypes = new ArrayList<>();
        List<ContentType2> availableTypes = DeviceManager.getSupportedContentTypes(context, transferMode, true);
        int transferMethod = AppPreferences.getTransferMethod(context);
        for (ContentType2 type : availableTypes) {
            if (type.getTypeId() == contentTypeId) {
                switch (type) {
                    case APPLICATION_DATA:
                        extractors.add(new AppDataExtractor(context, encryption, transferMethod, false));
                        break;
                    default:
                        break;
                }
            }
        }
        Collections.sort(extractors);
    }

    public void setListener(ExtractionListener listener) {
        this.listener = listener;
    }

    public void removeListener(ExtractionListener listener) {
        this.listener = null;
    }

    public List<ContentItem> collectResults() {
        List<ContentItem> items = new ArrayList<>();
        for (Extractor2 extractor : extractors) {
            ContentItem item = extractor.getItem();
            // Types in unselectedTypes come back with enabled state false, and types in
            // unavailableTypes come back with available false.
            item.setEnabledState(!unselectedTypes.contains(item.getContentType()));
            item.setAvailable(!unavailableTypes.contains(item.getContentType()));
            // When the target SDK check for O_MR1 fails, application data is marked as not
            // supported for cloud transfer.
            if ((!DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O_MR1))
                    && (item.getContentType() == ContentType2.APPLICATION_DATA)) {
                item.setCloudSupported(false);
            }
            items.add(item);
        }
        return items;
    }

    public void cancel() {
        for (Extractor2 extractor : extractors) {
            extractor.cancel();
        }
        if (task != null) {
            // Cancelling with true interrupts the thread waiting on the latch, which then reports
            // onExtractionCanceled and skips onExtractionDone.
            task.cancel(true);
        }
    }

    public void start() {
        task = new ExtractionTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onItemDone(ContentItem item) {
        finishItem(item);
    }

    @Override
    public void onItemFailed(ContentItem item, ExtractionOutcome outcome){
        // A failure is reported but still counts the latch down, so the run goes on. For example,
        // three extractors with two successes and one error reach zero and still end with
        // onExtractionDone.
        if (listener != null) {
            listener.onTransferError(outcome);
        }
        completionLatch.countDown();
    }

    @Override
    public void onItemNoData(ContentItem item) {
        finishItem(item);
    }

    @Override
    public void onItemNoPermission(ContentItem item) {
        finishItem(item);
    }

    @Override
    public void onCanceled() {
        if (listener != null) {
            listener.onExtractionCanceled();
        }
        // Counts down like a finished item; the canceled extractor passes no item.
        completionLatch.countDown();
    }

    @Override
    public void onItemVersionMismatch(ContentItem item) {
        finishItem(item);
    }

    @Override
    public void onItemBackupIncompatible(ContentItem item) {
        finishItem(item);
    }

    @Override
    public void onItemNotSupported(ContentItem item) {
        finishItem(item);
    }

    @Override
    public void onItemProgress(ContentItem item) {
        // Progress is only forwarded and leaves the latch untouched.
        if (listener != null) {
            listener.onItemInProgress(item);
        }
    }

    /**
     * Shared by every non-failure terminal status, so the item is reported as extracted whether it
     * succeeded, had no data, lacked permission, mismatched versions or was unsupported.
     */
    private void finishItem(ContentItem item) {
        if (listener != null) {
            listener.onItemExtracted(item);
        }
        completionLatch.countDown();
    }

    /**
     * Removes each excluded type from includedTypes in place and returns that same list.
     */
    private List<ContentType2> excludeTypes(
            List<ContentType2> includedTypes,
            List<ContentType2> excludedTypes) {

        for (ContentType2 type : excludedTypes) {
            if (includedTypes.contains(type)) {
                includedTypes.remove(type);
            }
        }
        return includedTypes;
    }

    private class ExtractionTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The latch is built before any extractor starts, so extractors that finish early
            // still have a latch to count down.
            completionLatch = new CountDownLatch(extractors.size());
            for (Extractor2 extractor : extractors) {
                // The callback is set before start so that the first status an extractor reports
                // cannot be lost.
                extractor.setCallback(ExtractionManager.this);
                extractor.start();
            }

            try {
                // Blocks this pool thread until every extractor has reported a terminal status.
                completionLatch.await();
            } catch (InterruptedException e) {
                // The only way out without onExtractionDone: an interrupt from cancel is reported
                // as a cancellation instead.
                if (listener != null) {
                    listener.onExtractionCanceled();
                }
                return null;
            }

            if (listener != null) {
                listener.onExtractionDone();
            }
            return null;
        }
    }

    /**
     * The result when extracting a part of a transfer.
     */
    public enum ExtractionOutcome {

        /**
         * An error occurred.
         */
        ERROR,

        /**
         * Extraction of data was OK
         */
        NO_ERROR_OCCURRED
    }

    /**
     * Callback for the
     * {@link com.velnenor.xperiatransfermobile.content.sender.extraction.ExtractionManager}.
     */
    public interface ExtractionListener {

        /**
         * The extraction is done.
         */
        void onExtractionDone();

        /**
         * The extraction was canceled.
         */
        void onExtractionCanceled();

        /**
         * The transfer returned an error.
         *
         * @param outcome
         *         The type of error.
         */
        void onTransferError(ExtractionOutcome outcome);

        /**
         * The result of the extraction of an item in the transfer is ready.
         *
         * @param item The {@link ContentItem} that has been extracted.
         */
        void onItemExtracted(ContentItem item);

        /**
         * Informs that an item is being extracted.
         *
         * @param item The {@link ContentItem} that is being extracted.
         */
        void onItemInProgress(ContentItem item);
    }
}
