/*
 * Holds the SMS and MMS counts that TransferEstimator reads from a conversations item to weigh it;
 * isValid is true only while both counts are zero.
 */
package com.velnenor.xperiatransfermobile.content;

public class ConversationStats implements Validatable {
    private long smsCount;
    private long mmsCount;

    public long getSmsCount() {
        return smsCount;
    }

    public long getMmsCount() {
        return mmsCount;
    }

    public void setSmsCount(long smsCount) {
        this.smsCount = smsCount;
    }

    public void setMmsCount(long mmsCount) {
        this.mmsCount = mmsCount;
    }

    @Override
    public boolean isValid() {
        return mmsCount == 0 && smsCount == 0;
    }
}
