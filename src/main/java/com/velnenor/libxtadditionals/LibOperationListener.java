package com.velnenor.libxtadditionals;

/**
 * Listener of an import, restore or backup operation of the library.
 */
public interface LibOperationListener {
    void onOperationDone(OperationContent content);

    void onOperationFailed(OperationContent content);

    void onOperationCancelled();

    void onOperationProgress(long progress);

    void onRestoreComplete();
}
