package com.velnenor.xperiatransfermobile.content.receiver.contentimport;

import android.content.Context;
import android.os.AsyncTask;

/**
 * The super class for specific import agents.
 * This abstract class defines necessary methods and attributes for import
 * agents to use as generic import agent.
 */
public abstract class ImportOperation {

    /**
     * The type of this operation
     */
    protected OperationType type;

    /**
     * The context of this application
     */
    protected Context context;

    /**
     * The encryption key
     */
    protected String key;

    /**
     * The import task running on another thread
     */
    protected AsyncTask<String, Void, Boolean> importTask;

    /**
     * The listener which listens import events from agents
     */
    protected OperationListener listener;

    /**
     * The generic constructor
     * @param type The type of import operation
     * @param context The application context
     * @param key The encryption key
     */
    public ImportOperation(OperationType type, Context context, String key) {
        // Subclasses share these values as given; the constructor does no null check, so a null
        // key or context reaches the importer unchanged.
        super();
        this.type = type;
        this.context = context;
        this.key = key;
    }


    /**
     * Sets the callback listener
     * @param listener The import listener
     */
    public void setListener(OperationListener listener) {
        // Only one listener is held, so a later call replaces the earlier one; until it is set the
        // field stays null.
        this.listener = listener;
    }

    /**
     * Defines the possible import types of this application
     */
    public enum OperationType {
        /**
         * The content import manager chains these stages: a finished BACKUP starts a merge, a
         * finished MERGE starts a restore, and only a finished RESTORE is reported to its
         * listeners.
         */
        BACKUP,
        RESTORE,
        MERGE;
    }

    /**
     * Defines callback methods for import methods
     */
    public interface OperationListener {

        /**
         * The callback method invoked when an operation is done
         * @param type The type of operation
         * @param request The import request, maybe null
         */
        public void onDone(OperationType type, ImportRequest request);

        /**
         * The callback method invoked when an operation is cancelled
         * @param type The type of operation
         */
        public void onCancelled(OperationType type);

        /**
         * The callback method invoked when an operation is failed
         * @param type The type of operation
         * @param request The import request, maybe null
         */
        public void onFailed(OperationType type, ImportRequest request);
    }

}
