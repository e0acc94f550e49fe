/*
 * Reports a failed application install to IddReporter by storing the error code and then preparing
 * the XTM_APP_INSTALL_FAILED event.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport;

import com.velnenor.libxtadditionals.IddListener;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

/**
 * Listens to the import of the selected applications
 */
class AppInstallListener implements IddListener {

    final ContentImportManager manager;

    AppInstallListener(ContentImportManager manager) {
        super();
        this.manager = manager;
    }

    /**
     * Only reporting happens here; the manager's import listeners are not notified.
     */
    @Override
    public void importFailed(String s, int i) {
        IddReporter.setInstallErrorCode(i);
        IddReporter.prepareEvent(IddEventKeys.IddEvent.XTM_APP_INSTALL_FAILED);
    }
}
