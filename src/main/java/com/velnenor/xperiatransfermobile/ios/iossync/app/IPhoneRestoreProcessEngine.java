package com.velnenor.xperiatransfermobile.ios.iossync.app;

import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.IOSContentInformation;
import com.velnenor.xperiatransfermobile.ui.receiver.ios.IOSContentTypeList;

public class IPhoneRestoreProcessEngine extends IOSRestoreProgressEngine {

    public IPhoneRestoreProcessEngine() {
        super();
    }

    @Override
    public void reset() {
        super.reset();

        // Progress is zeroed before the music estimate is recalculated, so a new restore does not
        // start from the previous run's totals.
        final CommandCenter commandCenter = CommandCenter.getInstance();
        commandCenter.setProgressBytes(0);
        commandCenter.setProgress(0);

        IOSContentInformation iosConentInformation = IOSContentTypeList.getInstance().get(Content.MUSIC);

        // Estimate 50 bytes per music item (only used when estimating time).
        long estimatedBytes = (long) (iosConentInformation.getCount()) * 50;
        // Double the estimate when the last device was connected over wifi.
        estimatedBytes = commandCenter.lastDeviceWasWifi() ? estimatedBytes * 2 : estimatedBytes;
        estimatedBytes = Math.min(15000, Math.max(500, estimatedBytes)); // Limit to values within 500..15000 range.
        iosConentInformation.setBytesToRestore(estimatedBytes);
    }

}
