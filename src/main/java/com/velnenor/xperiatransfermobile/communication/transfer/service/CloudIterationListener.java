/*
 * Receives cloud transfer callbacks: an error state, each CloudIteration, and numeric progress
 * tagged with its TransferStep.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

import com.velnenor.xperiatransfer.libsics.SiCSErrorState;

public interface CloudIterationListener {
    public void onError(SiCSErrorState errorState);
    public void onIteration(CloudIteration iteration);
    public void onProgress(double progress, TransferStep step);
}
