/*
 * Holds the state of one step of a cloud transfer as a mutable set of fields: the input, the
 * current TransferStep, the result, received file batches keyed by content type, the error state,
 * the trusted device and a continue flag. Instances are handed to
 * CloudIterationListener.onIteration. No setter checks its argument, so any field except the flag
 * may be null. toString prints every field except the error state and the trusted device.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

import com.velnenor.xperiatransfer.libsics.SiCSErrorState;
import com.velnenor.xperiatransfer.libsics.SiCSInput;
import com.velnenor.xperiatransfer.libsics.SiCSTrustedDevice;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.receiver.storage.FileBatch;

import java.util.Map;

/**
 * This class represents a step, or an iteration of a cloud transfer.
 */
public class CloudIteration {
    private SiCSInput input;
    private TransferStep state;
    private CloudIterationResult result;
    private Map<ContentType2, FileBatch> media;
    private SiCSErrorState errorState;

    public void setInput(SiCSInput input) {
        this.input = input;
    }

    public SiCSInput getInput() {
        return input;
    }

    private SiCSTrustedDevice trustedDevice;

    public void setErrorState(SiCSErrorState errorState) {
        this.errorState = errorState;
    }

    public SiCSErrorState getErrorState() {
        return errorState;
    }

    /**
     * Starts true, so a new iteration counts as continuing until setShouldContinue(false) is
     * called.
     */
    private boolean shouldContinue = true;

    public void setState(TransferStep state) {
        this.state = state;
    }

    public TransferStep getState() {
        return state;
    }

    public void setShouldContinue(boolean shouldContinue) {
        this.shouldContinue = shouldContinue;
    }

    public boolean isShouldContinue() {
        return this.shouldContinue;
    }
    public void setMedia(Map<ContentType2, FileBatch> media) {
        this.media = media;
    }
    public Map<ContentType2, FileBatch> getMedia() {
        return this.media;
    }

    public CloudIterationResult getResult() {
        return result;
    }

    public void setResult(CloudIterationResult result) {
        this.result = result;
    }

    public SiCSTrustedDevice getTrustedDevice() {
        return trustedDevice;
    }

    public void setTrustedDevice(SiCSTrustedDevice trustedDevice) {
        this.trustedDevice = trustedDevice;
    }


    @Override
    public String toString() {
        // The labels here use ICloud names that differ from the class and field names, so log
        // searches must match these labels rather than the field names.
        return "ICloudIteration> SiCSInput = " + input + ", ICloudIterationState = " + state +
                ", shouldContinue = " + shouldContinue + ", ICloudIterationResult = " + result +
                ", ICloudMedia = " + media;
    }
}
