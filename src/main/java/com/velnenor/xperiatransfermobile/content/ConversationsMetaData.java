/*
 * Holds the SMS and MMS counts for conversations content and reports it as empty when neither kind
 * has any messages.
 */
package com.velnenor.xperiatransfermobile.content;

public class ConversationsMetaData implements ContentMetaData {
    private long mMmsCount;
    private long mSmsCount;

    public long getMmsCount() {
        return mMmsCount;
    }

    public long getSmsCount() {
        return mSmsCount;
    }

    public void setMmsCount(long mmsCount) {
        mMmsCount = mmsCount;
    }

    public void setSmsCount(long smsCount) {
        mSmsCount = smsCount;
    }

    @Override
    public boolean isEmpty() {
        // The bitwise OR is zero only when both counts are zero.
        return (mSmsCount | mMmsCount) == 0;
    }
}
