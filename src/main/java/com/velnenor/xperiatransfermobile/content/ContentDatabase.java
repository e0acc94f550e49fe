package com.velnenor.xperiatransfermobile.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * ContentDatabase is used to store the ContentInformation for different
 * DataContent. Each obtained ContentInformation is stored in the DataContent
 * according to the corresponding Content it represents.
 */
public class ContentDatabase {

    /**
     * Holds one DataContent per ObserverType, created on first use by getDataContent. The initial
     * capacity is the number of enum values.
     */
    HashMap<ObserverType, DataContent> mContentMap;

    /**
     * Constructor.
     */
    public ContentDatabase() {
        mContentMap = new HashMap<>(ObserverType.values().length);
    }

    /**
     * Adds an observer to the DataContent with the specific ObserverType.
     * @param o the Observer.
     * @param observerType the ObserverType.
     */
    public void addObserver(Observer o, ObserverType observerType) {
        // getDataContent creates the DataContent if needed, so an observer can register before any
        // content arrives.
        DataContent dataContent = getDataContent(observerType);
        dataContent.addObserver(o);
    }

    /**
     * Removes an observer from the DataContent with the specific ObserverType.
     * @param o the Observer.
     * @param observerType the ObserverType.
     */
    public void removeObserver(Observer o, ObserverType observerType) {
        DataContent content = getDataContent(observerType);
        content.deleteObserver(o);
    }

    /**
     * Updates a DataContent with the specific ObserverType with a ContentInformation if it
     * exists, otherwise the it is added.
     * @param observerType the ObserverType.
     * @param contentInformation The ContentInformation describing the content type.
     */
    public void updateContent(ObserverType observerType, ContentInformation contentInformation) {
        DataContent dataContent = getDataContent(observerType);
        dataContent.updateContent(contentInformation);
    }

    /**
     * Updates a DataContent with the specific ObserverType with a ContentInformation if it
     * exists, otherwise the it is added.
     * @param observerType the ObserverType.
     * @param contentInformationList The ContentInformationList.
     */
    public void updateContent(ObserverType observerType, List<? extends ContentInformation> contentInformationList) {
        DataContent dataContent = getDataContent(observerType);
        dataContent.updateContent(contentInformationList);
    }

    /**
     * Removes a ContentInformation from the DataContent for a specific ObserverType.
     * @param observerType the ObserverType.
     * @param contentInformation The ContentInformation describing the content type.
     */
    public void removeContent(ObserverType observerType, ContentInformation contentInformation) {
        DataContent dataContent = getDataContent(observerType);
        dataContent.removeContent(contentInformation);
    }

    /**
     * Clears a DataContent for a specific ObserverType.
     * @param observerType the ObserverType.
     */
    public void clearContentForObserverType(ObserverType observerType) {
        // Drops the whole DataContent, including its observers. The next access creates an empty
        // one, and earlier observers get no further notifications.
        mContentMap.remove(observerType);
    }

    /**
     * Returns a list of ContentInformation for the DataContent associated with a ObserverType.
     * @param observerType the ObserverType.
     * @return a list of the ContentInformation.
     */
    public List<ContentInformation> getContent(ObserverType observerType) {
        DataContent dataContent = getDataContent(observerType);
        List<ContentInformation> contentList = dataContent.getContents();
        // Sorts the copy made by getContents, so the stored content is not reordered.
        // ContentInformation's natural order applies.
        Collections.sort(contentList);
        return putWiFiToLastPosition(contentList);
    }

    // 14 is the content ID of WiFi
    private List<ContentInformation> putWiFiToLastPosition(List<ContentInformation> contentList) {
        boolean shouldMoveWiFiToLastPosition = false;
        // The size is read only once. This holds because the loop stops right after the one remove
        // and add.
        for (int contentListCounter = 0, totalNumberContents = contentList.size(); contentListCounter < totalNumberContents; contentListCounter++) {
            if (totalNumberContents > 1 && contentList.get(contentListCounter).getContentType().getID() == 14) {
                shouldMoveWiFiToLastPosition = true;
            }
            if (shouldMoveWiFiToLastPosition) {
                ContentInformation contentInformation = contentList.get(contentListCounter);
                contentList.remove(contentListCounter);
                contentList.add(contentInformation);
                break;
            }
        }
        return contentList;
    }

    /**
     * Returns the DataContent for a specific observerType
     * @param observerType the observerType
     * @return the DataContent.
     */
    private DataContent getDataContent(ObserverType observerType) {
        DataContent dataContent = mContentMap.get(observerType);
        if (dataContent == null) {
            dataContent = new DataContent(observerType);
            mContentMap.put(observerType, dataContent);
        }
        return dataContent;
    }

    /**
     * The observer type for the DataContent
     */
    public enum ObserverType {

        /**
         * A greet observer is used to receive the ContentInformation for
         * all the different Content after doing an initial greet.
         */
        GREET,
        /**
         * An extractionObserver is used to keep track of the information
         * obtained while extracting different Contents.
         */
        EXTRACTION,
        /**
         * A transfer observer is used to keep track of the information
         * used to transfer different Contents.
         */
        TRANSFER,
        /**
         * Observer used for content listing
         */
        CONTENT_INFO,
        /**
         * Observer used for backup/restore skip listing
         */
        BACKUP_RESTORE
    }

    /**
     * DataContent for a specific observerType. This Observable is used to notify its observers
     * for every change to its associated ContentInformation.
     */
    public class DataContent extends Observable {

        /**
         * Keyed by content type, so each type holds at most one ContentInformation and a later
         * update replaces the earlier one.
         */
        private Map<Content, ContentInformation> mContents;
        private ObserverType mObserverType;

        /**
         * Constructs an DataContent with a HashMap of ContentInformation.
         * @param observerType The associated observerType of the DataContent.
         */
        protected DataContent(ObserverType observerType) {
            this(observerType, new HashMap<Content, ContentInformation>());
        }

        /**
         * Constructs a DataContent for a specific ObserverType.
         * @param observerType The associated observerType of the DataContent.
         * @param contents The ContentInformation map to use.
         */
        protected DataContent(ObserverType observerType, Map<Content, ContentInformation> contents) {
            mContents = contents;
            mObserverType = observerType;
        }

        @Override
        public void addObserver(Observer o) {
            // Notifies every observer, not just the new one, so the new observer receives the
            // current contents on registration.
            super.addObserver(o);
            notifyChange();
        }

        /**
         * Updates a DataContent adding a list of ContentInformation
         * if it exists, otherwise the it is added.
         * @param contentInformationList The list to update.
         */
        protected void updateContent(List<? extends ContentInformation> contentInformationList) {
            for (ContentInformation contentInformation : contentInformationList) {
                mContents.put(contentInformation.getContentType(), contentInformation);
            }
            notifyChange();
        }

        /**
         * Updates a DataContent adding a ContentInformation, if it exists,
         * otherwise the it is added.
         * @param contentInformation The ContentInformation describing the content type.
         */
        protected void updateContent(ContentInformation contentInformation) {
            mContents.put(contentInformation.getContentType(), contentInformation);
            notifyChange();
        }

        /**
         * Removes the ContentInformation for the content type from the DataContent.
         * @param contentInformation The ContentInformation describing the content type.
         */
        protected void removeContent(ContentInformation contentInformation) {
            mContents.remove(contentInformation.getContentType());
            notifyChange();
        }

        /**
         * Gets the ObserverType of the DataContent.
         * @return the ObserverType.
         */
        protected ObserverType getObserverType() {
            return mObserverType;
        }

        /**
         * Returns the list of ContentInformations for a specific DataContent.
         * @return the list of ContentInformations.
         */
        protected List<ContentInformation> getContents() {
            return new ArrayList<>(mContents.values());
        }

        /**
         * setChanged is required, or Observable.notifyObservers does nothing. Each call passes a
         * fresh list copy, so observers cannot change mContents through it.
         */
        private void notifyChange() {
            setChanged();
            notifyObservers(getContents());
        }
    }
}
