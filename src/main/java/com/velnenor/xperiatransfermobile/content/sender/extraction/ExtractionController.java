package com.velnenor.xperiatransfermobile.content.sender.extraction;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.communication.transfer.service.SenderService;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile.content.sender.extraction.media.MediaExtractor;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.PimExtractor;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.WifiNetworksExtractor;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.alarms.AlarmsExtractor;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.applications.ApplicationContentExtractor;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.calendar.CalendarExtractor;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.calls.CallLogsExtractor;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.contact.ContactExtractor;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.email.EmailAccountExtractor;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.home.HomeExtractor;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Builds one Extractor per supported content type and starts them all. It waits until each has
 * sent exactly one final callback, then reports onAllExtractionDone.
 */
public class ExtractionController implements Extractor.ExtractorListener {

    /**
     * Enum containing possible error codes.
     */
    public enum ErrorCode {
        /**
         * Error has occurred.
         */
        ERROR,
        /**
         * No error has occurred
         */
        NO_ERROR_OCCURRED

    }

    /**
     * Interface for the listener to notify when the extraction completes.
     */
    public interface ExtractionControllerListener {
        /**
         * Indicates that all the extraction are completed.
         */
        void onAllExtractionDone();

        /**
         * Called when one extraction has completed.
         * @param info The extracted content information.
         */
        void onExtractionCompleted(ContentInformation info);


        /**
         * Called when an extraction has been canceled.
         */
        void onExtractionCanceled();

        /**
         * Called every time a content extraction has progress.
         * @param info The extracted content information.
         */
        void onExtractionInProgress(ContentInformation info);


        /**
         * Called when an error occurred while extracting.
         */
        void onExtractionFailed(ErrorCode errorCode);
    }

    protected Context mContext;

    /**
     * Sorted by content priority in the constructors. This is the order in which extractors are
     * started.
     */
    private List<Extractor> mAvailableExtractionsList = new ArrayList<Extractor>();

    private ExtractionControllerListener mListener;

    /**
     * Counted down once per final extractor callback. Progress callbacks do not count. An
     * extractor that never reports leaves await blocked.
     */
    private CountDownLatch mExtractionDoneLatch;

    private ExtractContent mExtractContent;

    private List<Content> mBackupManagerNotCompatibleContentList;

    private List<Content> mVersionNotMatchContentList;

    private class ExtractContent extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Final callbacks count down this latch, so extractors must not report before it is
            // created here. With an empty list the count is 0 and onAllExtractionDone fires at
            // once.
            mExtractionDoneLatch = new CountDownLatch(mAvailableExtractionsList.size());
            for (Extractor extractor : mAvailableExtractionsList) {
                extractor.addExtratorListener(ExtractionController.this);
                // Extractors are started in sorted order from this background thread. Their
                // callbacks may arrive from other threads.
                extractor.startExtraction();
            }
            try {
                // cancelExtraction interrupts this thread through cancel(true). That lands in the
                // catch, which reports cancellation instead of completion.
                mExtractionDoneLatch.await();
            } catch (InterruptedException e) {
                if (mListener != null) {
                    mListener.onExtractionCanceled();
                }
                return null;
            }

            if (mListener != null) {
                mListener.onAllExtractionDone();
            }

            return null;
        }
    }

    /**
     * Create an extraction controller.
     * @param context a context used to get content providers, etc.
     * @param encryption used to generate keys.
     * @param contentListFromXTMultiple this is an excluding list for what content shouldn't be
     *                                  sent. Content in this list will not be extracted.
     * @param backupManagerNotCompatible content not compatible when backup manager is enabled
     *                                   if this parameter is a null pointer, then
     *                                   all content is treated as compatible.
     * @param versionNotMatch version numbers not matching for content
     *                        if this parameter is a null pointer, then all content is
     *                        treated as matching.
     */
    public ExtractionController(Context context, Encryption encryption,
                                List<Content> contentListFromXTMultiple,
                                List<Content> backupManagerNotCompatible,
                                List<Content> versionNotMatch) {
        // Uses the app selection held by SenderService.
        this(context,encryption,SenderService.getAppList(),contentListFromXTMultiple,
                backupManagerNotCompatible,versionNotMatch);
    }

    public ExtractionController(Context context, Encryption encryption,
                                int selectedAppList,
                                List<Content> contentListFromXTMultiple,
                                List<Content> backupManagerNotCompatible,
                                List<Content> versionNotMatch) {
        // Null lists become empty ones, so setupExtraction can call contains() without null checks
        // and treat everything as compatible.
        if (backupManagerNotCompatible == null) {
            mBackupManagerNotCompatibleContentList = new ArrayList<Content>();
        } else {
            mBackupManagerNotCompatibleContentList = backupManagerNotCompatible;
        }

        if (versionNotMatch == null) {
            mVersionNotMatchContentList = new ArrayList<Content>();
        } else {
            mVersionNotMatchContentList = versionNotMatch;
        }

        List<Content> contentList =
                DeviceManager.getSupportedContent(context, selectedAppList,true);

        // Removes the excluded content.
        if (contentListFromXTMultiple != null) {
            // removeUnavailableContent changes contentList in place rather than copying it.
            contentList = removeUnavailableContent(contentList, contentListFromXTMultiple);
        }

        int transferMethod = XTPreferences.getTransferMethod(context);

        // Content types with no case below get no extractor and are skipped without notice.
        for (Content availableContent : contentList) {
            switch (availableContent) {
                case MUSIC:
                case PHOTOS:
                case VIDEO:
                case DOCUMENTS:
                    // One MediaExtractor per media type, so MUSIC and PHOTOS each get their own.
                    mAvailableExtractionsList.add(new MediaExtractor(availableContent, context));
                    break;
                case CONTACTS:
                    mAvailableExtractionsList.add(
                            new ContactExtractor(context, encryption, transferMethod));
                    break;
                case CALENDAR:
                    mAvailableExtractionsList.add(
                            new CalendarExtractor(context, encryption, transferMethod));
                    break;
                case EMAIL_ACCOUNTS:
                    mAvailableExtractionsList.add(
                            new EmailAccountExtractor(context, encryption, transferMethod));
                    break;
                case WIFI_NETWORKS:
                    mAvailableExtractionsList.add(
                            new WifiNetworksExtractor(context, encryption, transferMethod));
                    break;
                case CALL_LOG:
                    mAvailableExtractionsList.add(
                            new CallLogsExtractor(context, encryption, transferMethod));
                    break;
                case APPLICATION_DATA:
                    mAvailableExtractionsList.add(
                            new ApplicationContentExtractor(context, encryption,
                                                            transferMethod, true));
                    break;
                case SETTINGS:
                case CONVERSATIONS:
                    mAvailableExtractionsList.add(
                            new PimExtractor(context, availableContent, encryption,
                                                transferMethod));
                    break;
                case HOME_SCREEN_LAYOUT:
                    mAvailableExtractionsList.add(
                            new HomeExtractor(context, encryption, transferMethod));
                    break;
                case ALARMS:
                    mAvailableExtractionsList.add(
                            new AlarmsExtractor(context, encryption, transferMethod));
                    break;
            }
        }

        // Uses Extractor.compareTo, so lower priority values come first.
        Collections.sort(mAvailableExtractionsList);
    }

    /**
     * Create an extraction controller for a single content type.
     * @param context
     * A context used to get content providers, etc.
     * @param encryption
     * Used to generate keys.
     * @param selectedAppList
     * List of packages to extract. Has only affect for contents which may include packages.
     * @param contentId
     * The content type (id) to extract.
     */
    public ExtractionController(Context context, Encryption encryption,
                                int selectedAppList, int contentId) {

        mBackupManagerNotCompatibleContentList = new ArrayList<Content>();

        mVersionNotMatchContentList = new ArrayList<Content>();

        int transferMethod = XTPreferences.getTransferMethod(context);

        List<Content> contentList =
                DeviceManager.getSupportedContent(context, selectedAppList,true);

        // Only APPLICATION_DATA is handled. Any other contentId leaves the list empty, and the
        // extraction then reports done immediately.
        for (Content availableContent : contentList) {
            if (availableContent.getID() == contentId) {
                switch (availableContent) {
                    case APPLICATION_DATA:
                        mAvailableExtractionsList.add(
                                new ApplicationContentExtractor(context, encryption,
                                                                transferMethod, false));
                        break;
                }
            }
        }
        Collections.sort(mAvailableExtractionsList);
    }

    /**
     * Sets the Listener to be notified when the extraction complete.
     * @param listener
     * The listener to be notified.
     */
    public void addExtractionControllerListener(ExtractionControllerListener listener) {
        mListener = listener;
    }

    /**
     * Removes the listener set to be notified of the extraction.
     * @param listener The listener to remove.
     */
    public void removeExtractionControllerListener(ExtractionControllerListener listener) {
        // Clears the current listener whatever argument is passed.
        mListener = null;
    }

    /**
     * Gets information about the content included in the data transfer.
     * @return
     * Information about the content.
     */
    public List<ContentInformation> setupExtraction() {
        // The returned objects are the extractors' own ContentInformation instances. The flags set
        // here are the ones the extractors later report back.
        List<ContentInformation> contentInfoList = new ArrayList<ContentInformation>();

        for (Extractor offeredContent : mAvailableExtractionsList) {
            ContentInformation contentInfo = offeredContent.getContentInformation();

            contentInfo.setBackupManagerVersionCompatible(
                    !mBackupManagerNotCompatibleContentList.contains(
                            contentInfo.getContentType()));

            contentInfo.setVersionMatch(
                    !mVersionNotMatchContentList.contains(contentInfo.getContentType()));

            // Application data is marked unsupported unless isTargetSdkOrLower(27) holds. Its
            // extractor still stays in the list.
            if (!DeviceManager.isTargetSdkOrLower(27)
                    && contentInfo.getContentType() == Content.APPLICATION_DATA) {
                contentInfo.setSupported(false);
            }
            contentInfoList.add(contentInfo);
        }
        return contentInfoList;
    }

    /**
     * Stops the extractions.
     */
    public void cancelExtraction() {
        // Each extractor is told to stop first. The task is then cancelled, which interrupts the
        // wait on the latch.
        for (Extractor extractor : mAvailableExtractionsList) {
            extractor.stopExtracting();
        }
        if (mExtractContent != null) {
            mExtractContent.cancel(true);
        }
    }

    public void startExtraction() {
        mExtractContent = new ExtractContent();
        mExtractContent.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onExtractionCompleted(ContentInformation info) {
        extractionCompleted(info);
    }

    @Override
    public void onNoContentFound(ContentInformation info) {
        extractionCompleted(info);
    }

    @Override
    public void onNoPermissionGranted(ContentInformation info) {
        extractionCompleted(info);
    }

    @Override
    public void onVersionDoNotMatch(ContentInformation info) {
        extractionCompleted(info);
    }

    @Override
    public void onBackupManagerNotCompatible(ContentInformation info) {
        extractionCompleted(info);
    }

    @Override
    public void onContentNotSupported(ContentInformation info) {
        extractionCompleted(info);
    }

    /**
     * When the extraction has been canceled, call listener instead of
     * {@link #extractionCompleted}
     */
    @Override
    public void onExtractionCanceled() {
        if (mListener != null) {
            mListener.onExtractionCanceled();
        }
        // Cancellation counts as a final report, so the latch can still reach zero.
        mExtractionDoneLatch.countDown();
    }

    @Override
    public void onExtractionInProgress(ContentInformation info) {
        if (mListener != null) {
            mListener.onExtractionInProgress(info);
        }
    }

    @Override
    public void onExtractionFailed(ContentInformation info, ErrorCode errorCode) {
        if (mListener != null) {
            mListener.onExtractionFailed(errorCode);
        }
        // A failure also counts down. The other extractors keep running and onAllExtractionDone
        // still follows.
        mExtractionDoneLatch.countDown();
    }

    private void extractionCompleted(ContentInformation contentInfo) {
        //extraction has been completed
        if (mListener != null) {
            mListener.onExtractionCompleted(contentInfo);
        }
        mExtractionDoneLatch.countDown();
    }

    /**
     * Despite its name, availableContentList is the list of content to exclude.
     */
    private List<Content> removeUnavailableContent(List<Content> contentList,
                                                List<Content> availableContentList) {
        // This is an alias, not a copy, so the caller's list is modified. remove() drops only the
        // first occurrence of a duplicate.
        List<Content> content = contentList;

        for (Content availableContent : availableContentList) {
            if (content.contains(availableContent)) {
                content.remove(availableContent);
            }
        }
        return content;
    }
}
