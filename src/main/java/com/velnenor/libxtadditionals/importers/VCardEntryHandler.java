/*
 * Commits parsed vCard entries through the superclass committer, first recording each one with
 * TransferredContent, and offers lookups that check whether a phone number already exists in the
 * contacts provider under a given display name.
 */
package com.velnenor.libxtadditionals.importers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.velnenor.android.vcard.VCardEntry;
import com.velnenor.android.vcard.VCardEntryCommitter;
import com.velnenor.libxtadditionals.TransferredContent;

/**
 * Handler of vcard entries.
 */
public class VCardEntryHandler extends VCardEntryCommitter {

    private ContentResolver mContentResolver;
    private static final boolean SHOULD_MERGE_CONTACTS = true;
    /**
     * The two placeholders take the number and then the display name; on phone rows data1 holds
     * the number, so a match needs the same number and the same name.
     */
    private static final String CONTACT_SELECTION = "((data1 =? ) AND (display_name =? ))";

    public VCardEntryHandler(ContentResolver resolver) {
        super(resolver);
        mContentResolver = resolver;
    }

    @Override
    public void onEntryCreated(VCardEntry vCard) {
        // Recorded before super.onEntryCreated, so the entry is already listed even if committing
        // it fails afterwards.
        TransferredContent.addImportedContact(vCard);
        super.onEntryCreated(vCard);

    }

    /**
     * Returns true as soon as one element of vCard.getPhoneList() matches an existing row under the entry's
     * name. If the collection is empty, it returns false.
     */
    private boolean shouldImportVcardInDatabase(VCardEntry vCard) {
        String vName = vCard.getDisplayName();
        for (VCardEntry.PhoneData phone : vCard.getPhoneList()) {
            String number = phone.getNumber();
            if (isContactPresentInDatabase(number, vName)) {
                return true;
            }
        }
        return false;
    }

    public boolean isContactPresentInDatabase(String number, String displayName) {
        Cursor cursor = null;
        try {
            cursor = mContentResolver
                    .query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, CONTACT_SELECTION, new String[] { number,
                            displayName }, null);
            // A null cursor from the resolver counts as not present; the finally block closes the
            // cursor on every path.
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
