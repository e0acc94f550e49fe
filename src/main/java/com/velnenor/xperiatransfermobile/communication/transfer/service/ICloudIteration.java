package com.velnenor.xperiatransfermobile.communication.transfer.service;

import com.velnenor.xperiatransfer.libsics.SiCSErrorState;
import com.velnenor.xperiatransfer.libsics.SiCSInput;
import com.velnenor.xperiatransfer.libsics.SiCSTrustedDevice;
import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.receiver.ios.ICloudMediaHolder;

import java.util.Map;

/**
 * Mutable state for one step of the iCloud flow, handed to
 * ICloudConnectionServiceListener.onActionNeeded. Every field starts null except the continue
 * flag, which starts true, so a new iteration continues unless told otherwise.
 */
public class ICloudIteration {

    /**
     * {@link SiCSInput}
     */
    private SiCSInput mInput;

    /**
     * {@link ICloudIterationState}
     */
    private ICloudIterationState mState;

    /**
     * Error after iteration
     */
    private SiCSErrorState mError;

    /**
     * Trusted device
     */
    private SiCSTrustedDevice mTrustedDevice;

    /**
     * Tells if the transfer should continue or not
     */
    private boolean mShouldContinue = true;


    /**
     * {@link ICloudIterationResult}
     */
    private ICloudIterationResult mResult;

    /**
     * Media found per content type; null until setMediaInformation is called.
     */
    private Map<Content, ICloudMediaHolder> mICloudMedia;


    /**
     * Sets the {@link SiCSInput}
     *
     * @param input
     *            {@link SiCSInput}
     */
    public void setSiCSInput(SiCSInput input) {
        mInput = input;
    }

    /**
     * Gets the {@link SiCSInput}
     *
     * @return {@link SiCSInput}
     */
    public SiCSInput getSiCSInput() {
        return mInput;
    }

    /**
     * Sets the transfer error
     *
     * @param error
     *            {@link SiCSErrorState}
     */
    public void setError(SiCSErrorState error) {
        mError = error;
    }

    /**
     * Gets the transfer error
     *
     * @return {@link SiCSErrorState}
     */
    public SiCSErrorState getError() {
        return mError;
    }

    /**
     * Sets the {@link ICloudIterationState}
     *
     * @param state
     *            {@link ICloudIterationState}
     */
    public void setIterationState(ICloudIterationState state) {
        mState = state;
    }

    /**
     * Gets the {@link ICloudIterationState}
     *
     * @return {@link ICloudIterationState}
     */
    public ICloudIterationState getIterationState() {
        return mState;
    }

    /**
     * Sets if the transfer should continue or not
     *
     * @param shouldContinue
     *            true/false
     */
    public void setShouldContinue(boolean shouldContinue) {
        mShouldContinue = shouldContinue;
    }

    /**
     * Gets if the transfer should continue or not
     *
     * @return true/false
     */
    public boolean getShouldContinue() {
        return mShouldContinue;
    }

    /**
     * Keeps the caller's map reference, so later changes to that map are seen through
     * getMediaInformation.
     */
    public void setMediaInformation(Map<Content, ICloudMediaHolder> medias) {
        mICloudMedia = medias;
    }

    /**
     * Returns the stored map itself, or null if none was set; changing it changes this iteration's
     * state.
     */
    public Map<Content, ICloudMediaHolder> getMediaInformation() {
        return mICloudMedia;
    }

    /**
     * Gets the {@link ICloudIterationResult}
     *
     * @return {@link ICloudIterationResult}
     */
    public ICloudIterationResult getIterationResult() {
        return mResult;
    }

    public void setIterationResult(ICloudIterationResult result) {
        mResult = result;
    }

    /**
     * Gets the trusted device.
     *
     * @return the trusted Device
     */
    public SiCSTrustedDevice getTrustedDevice() {
        return mTrustedDevice;
    }

    /**
     * Sets the Trusted Device.
     *
     * @param device
     *            the set Trusted Device.
     */
    public void setTrustedDevice(SiCSTrustedDevice device) {
        mTrustedDevice = device;
    }


    @Override
    public String toString() {
        // The error and the trusted device are left out of this text.
        return "ICloudIteration> SiCSInput = " + mInput + ", ICloudIterationState = " + mState
                + ", shouldContinue = " + mShouldContinue
                + ", ICloudIterationResult = " + mResult
                + ", ICloudMedia = " + mICloudMedia;
    }


}
