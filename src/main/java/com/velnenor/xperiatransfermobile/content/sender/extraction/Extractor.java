package com.velnenor.xperiatransfermobile.content.sender.extraction;

import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentInformation;

/**
 * Base class for one content type. A subclass must call onExtractionDone exactly once per run,
 * because ExtractionController waits for one final callback per extractor.
 */
public abstract class Extractor implements Comparable<Extractor> {

    /**
     * <p/>
     * Interface definition for callbacks to be invoked when extracting a content.
     */
    public interface ExtractorListener {

        /**
         * Called when the extraction of the content has completed sucessfully.
         * @param contentInfo The extracted content information.
         */
        public void onExtractionCompleted(ContentInformation contentInfo);

        /**
         * Called when the extraction completes without extracting data.
         * @param contentInfo The extracted content information.
         */
        public void onNoContentFound(ContentInformation contentInfo);

        /**
         * Called when the version of the content doesn't match on receiver and sender device.
         * @param contentInfo The extracted content information.
         */
        public void onVersionDoNotMatch(ContentInformation contentInfo);

        /**
         * Called when the backup manager does not support extraction of the content.
         * @param contentInfo The extracted content information.
         */
        public void onBackupManagerNotCompatible(ContentInformation contentInfo);

        /**
            * Called when the extraction fails due to missing permissions.
            * @param contentInfo The extracted content information.
            */
        void onNoPermissionGranted(ContentInformation contentInfo);

        /**
         * Called when the extraction of the content is canceled.
         */
        public void onExtractionCanceled();

        /**
         * Called when the extraction of the content failed.
         * @param contentInfo The extracted content information.
         * @param errorCode An error code indicating what kind of error occurred
         */
        public void onExtractionFailed(ContentInformation contentInfo, ExtractionController.ErrorCode errorCode);

        /**
         * Called for each extracted unit when the extraction is in progress.
         * @param contentInfo The extracted content information.
         */
        public void onExtractionInProgress(ContentInformation contentInfo);

        /**
         * Called when the content is not supported
         * @param contentInfo The extracted content information.
         */
        void onContentNotSupported(ContentInformation contentInfo);
    }

    /**
     * onExtractionDone maps each result to one ExtractorListener callback.
     */
    public enum ExtractorResult {
        CANCELED,
        ERROR,
        ERROR_SETUP_INCOMPLETE,
        NO_DATA,
        PARTIAL_SUCCESS,
        SUCCESS,
        NO_PERMISSION,
        BACKUP_MANAGER_NOT_COMPATIBLE,
        VERSION_DO_NOT_MATCH,
        NOT_SUPPORTED,
        UNKNOWN
    }

    private Content mContent;

    protected ExtractorListener mListener;

    protected ContentInformation mContentInformation;

    /**
     * Creates an extractor of an specific content type.
     * @param content
     * For the content that shall be extracted.
     */
    public Extractor(Content content) {
        mContent = content;
        // getContent() reads mContent, so the assignment above must come first.
        mContentInformation = new ContentInformation(getContent());
    }

    /**
     * Gets the meta data for the content added to the extraction process.
     * @return
     * The meta data for the content type.
     */
    public ContentInformation getContentInformation() {
        return mContentInformation;
    }

    /**
     * Sets the listeners that share the extraction process status.
     * @param listener
     * The extractor listeners.
     */
    public void addExtratorListener(ExtractorListener listener) {
        // Only one listener is held. A new call replaces the previous one.
        mListener = listener;
    }

    /**
     * Gets the content type that is extracted.
     * @return
     * The content type.
     */
    public Content getContent() {
        return mContent;
    }

    /**
     * Starts the extraction of an specific content, has to be implemented.
     */
    public abstract void startExtraction();

    /**
     * Stops the extraction of an specific content, has to be implemented.
     */
    public abstract void stopExtracting();

    /**
     * Called from an extractor subclass to notify that an extraction has been completed.
     * @param result
     * Tells the result of the extraction process,if no data has been extracted etc.
     */
    public void onExtractionDone(ExtractorResult result) {
        // With no listener set, the result is dropped silently.
        if (mListener != null) {
            switch (result) {
                case CANCELED:
                    // CANCELED is the only result reported without the ContentInformation.
                    mListener.onExtractionCanceled();
                    break;
                case ERROR:
                // UNKNOWN and ERROR_SETUP_INCOMPLETE are reported as a plain ERROR, so the
                // listener cannot tell them apart.
                case UNKNOWN:
                case ERROR_SETUP_INCOMPLETE:
                    mListener.onExtractionFailed(mContentInformation,
                                                 ExtractionController.ErrorCode.ERROR);
                    break;
                case NO_PERMISSION:
                    mListener.onNoPermissionGranted(mContentInformation);
                    break;
                case BACKUP_MANAGER_NOT_COMPATIBLE:
                    mListener.onBackupManagerNotCompatible(mContentInformation);
                    break;
                case NOT_SUPPORTED:
                    mListener.onContentNotSupported(mContentInformation);
                    break;
                case NO_DATA:
                    mListener.onNoContentFound(mContentInformation);
                    break;
                case VERSION_DO_NOT_MATCH:
                    mListener.onVersionDoNotMatch(mContentInformation);
                    break;
                // A partial success is reported exactly like a full success.
                case PARTIAL_SUCCESS:
                case SUCCESS:
                    mListener.onExtractionCompleted(mContentInformation);
                    break;
            }
        }
    }

    /**
     * Used for comparing 2 extractors with each other to find out which one shall start first.
     * @param other
     * To be compared with.
     * @return
     * Returns 1 if the priority value of this extractor's content is greater than
     * that of the other extractor, -1 if it is lower and else 0.
     */
    @Override
    public int compareTo(Extractor other) {
        // Lower priority values sort first and so start first. Equal priorities return 0.
        if (getContent().getPriority() > other.getContent().getPriority()) {
            return 1;
        }
        if (getContent().getPriority() < other.getContent().getPriority()) {
            return -1;
        }

        return 0;
    }
}
