package com.velnenor.libxtadditionals;

/**
 * If a class needs to know if something fails
 * during the import, this class should be implemented.
 */
public interface IddListener {
    /**
     * This is a callback that will be received if some data are failed
     * to be imported in the import phase.
     * @param failedPath
     *         File path to the file
     *         that contains the failed items to import.
     * @param profile
     *         The profile value of the import
     *         that failed to import.
     */
    void importFailed(String failedPath, int profile);
}
