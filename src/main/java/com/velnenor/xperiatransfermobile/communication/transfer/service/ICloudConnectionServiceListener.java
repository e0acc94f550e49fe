package com.velnenor.xperiatransfermobile.communication.transfer.service;

import com.velnenor.xperiatransfer.libsics.SiCSErrorState;

/**
 * An interface to receive errors, needed actions and progress from the iCloud connection service.
 */
public interface ICloudConnectionServiceListener {

    /**
     * Called when send {@link SiCSErrorState} to listener.
     *
     * @param state
     *            The {@link SiCSErrorState} from service.
     */
    void onError(SiCSErrorState state);

    /**
     * Called when user action is needed.
     *
     * @param iteration
     *            The {@link ICloudIteration}
     */
    void onActionNeeded(ICloudIteration iteration);

    /**
     * Called when the progress has been updated.
     *
     * @param progressInfo
     *            The progress status info
     * @param iterationState
     *            The current iteration state
     */
    void onProgressUpdated(double progressInfo, ICloudIterationState iterationState);

}
