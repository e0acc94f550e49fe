/*
 * Keeps one Observable per ContentEvent, created on first use, and each Observable holds at most
 * one ContentItem per content type. Every add, remove or new observer pushes a fresh list of the
 * items to that event's observers. getItems returns a sorted copy with the type-14 item moved
 * last.
 */
package com.velnenor.xperiatransfermobile.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ContentObservers {

    HashMap<ContentEvent, ContentObservable> observablesByType = new HashMap<>(
            ContentEvent.values().length);

    public void addObserver(Observer observer, ContentEvent key) {
        getObservable(key).addObserver(observer);
    }

    public void removeObserver(Observer observer, ContentEvent key) {
        getObservable(key).deleteObserver(observer);
    }

    public void addItem(ContentEvent key, ContentItem item) {
        getObservable(key).add(item);
    }

    public void addItems(ContentEvent type, List<? extends ContentItem> items) {
        getObservable(type).addAll(items);
    }

    public void removeItem(ContentEvent key, ContentItem item) {
        getObservable(key).remove(item);
    }

    public void clearType(ContentEvent key) {
        // Drops the observable together with its observers; the next access for this event creates
        // an empty one with no observers.
        observablesByType.remove(key);
    }

    public List<ContentItem> getItems(ContentEvent key) {
        ContentObservable observable = getObservable(key);
        List<ContentItem> items = observable.snapshot();
        // Sorts with ContentItem.compareWith, which calls getProgressCount and so may zero the
        // counts of the items it reads.
        Collections.sort(items);
        return sortByPriority(items);
    }

    // Moves the item whose type id is 14 to the end of the list unless it is already last.
    private List<ContentItem> sortByPriority(List<ContentItem> items) {
        int size = items.size();
        if (size > 1 && items.get(size - 1).getContentType().getTypeId() != 14) {
            for (int i = 0; i < size; i++) {
                ContentItem contentItem = items.get(i);
                if (contentItem.getContentType().getTypeId() == 14) {
                    items.remove(i);
                    items.add(contentItem);
                    break;
                }
            }
        }
        return items;
    }

    private ContentObservable getObservable(ContentEvent key) {
        ContentObservable observable = observablesByType.get(key);

        if (observable == null) {
            observable = new ContentObservable(key);
            observablesByType.put(key, observable);
        }

        return observable;
    }

    public enum ContentEvent {
        GREET, EXTRACTION, TRANSFER, CONTENT_INFO, BACKUP_RESTORE
    }

    /**
     * Observable store of content items keyed by content type.
     */
    public class ContentObservable extends Observable {

        /**
         * Keyed by content type, so adding an item of a type already present replaces the earlier
         * item.
         */
        private Map<ContentType2, ContentItem> items;
        private ContentEvent type;

        protected ContentObservable(ContentEvent key) {
            this(key, new HashMap<ContentType2, ContentItem>());
        }

        protected ContentObservable(ContentEvent key, Map<ContentType2, ContentItem> items) {
            this.items = items;
            this.type = key;
        }

        protected void add(ContentItem item) {
            items.put(item.getContentType(), item);

            notifyChanged();
        }

        protected void addAll(List<? extends ContentItem> newItems) {
            for (ContentItem item : newItems) {
                items.put(item.getContentType(), item);
            }

            notifyChanged();
        }

        @Override
        public void addObserver(Observer observer) {
            super.addObserver(observer);
            // Notifies at once so the new observer gets the current items; observers already
            // registered receive the same list again.
            notifyChanged();
        }

        protected void remove(ContentItem item) {
            items.remove(item.getContentType());

            notifyChanged();
        }

        protected List<ContentItem> snapshot() {
            // Returns a new list on each call, so sorting or changing it leaves the stored map
            // untouched.
            return new ArrayList<>(items.values());
        }

        private void notifyChanged() {
            // Observable.notifyObservers does nothing unless the changed flag is set, so it is set
            // first.
            setChanged();
            notifyObservers(snapshot());
        }
    }

}
