/*
 * Stand-in for the vCard library's VCardEntryConstructor: hands each entry that the parser
 * builds to its handlers, for the given account.
 */
package com.velnenor.android.vcard;

import android.accounts.Account;

import java.util.ArrayList;
import java.util.List;

public class VCardEntryConstructor {

    private final int mVCardType;
    private final Account mAccount;
    private final List<VCardEntryCommitter> mHandlers = new ArrayList<VCardEntryCommitter>();

    public VCardEntryConstructor(int vcardType, Account account) {
        mVCardType = vcardType;
        mAccount = account;
    }

    public void addEntryHandler(VCardEntryCommitter handler) {
        handler.mAccount = mAccount;
        mHandlers.add(handler);
    }

    void onEntryEnded(VCardEntry entry) {
        for (VCardEntryCommitter handler : mHandlers) {
            handler.onEntryCreated(entry);
        }
    }
}
