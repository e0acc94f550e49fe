package com.velnenor.libxtadditionals.importers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.velnenor.a.a.b;
import com.velnenor.a.a.d;
import com.velnenor.libxtadditionals.TransferredContent;

/**
 * Handler of vcard entries.
 */
public class VCardEntryHandler extends d {

    private ContentResolver mContentResolver;
    private static final boolean SHOULD_MERGE_CONTACTS = true;
    /**
     * The placeholders are bound in order: the number to data1 (Phone.NUMBER), then the display
     * name. Both must match exactly.
     */
    private static final String CONTACT_SELECTION = "((data1 =? ) AND (display_name =? ))";

    public VCardEntryHandler(ContentResolver resolver) {
        super(resolver);
        mContentResolver = resolver;
    }

    @Override
    public void onEntryCreated(b vCard) {
        // The entry is recorded before the superclass handles it.
        TransferredContent.addImportedContact(vCard);
        super.onEntryCreated(vCard);

    }

    /**
     * Returns true as soon as one element of vCard.d() matches an existing row under the entry's
     * name. If the collection is empty, it returns false.
     */
    private boolean shouldImportVcardInDatabase(b vCard) {
        String vName = vCard.g();
        for (b.o phone : vCard.d()) {
            String number = phone.c();
            if (isContactPresentInDatabase(number, vName)) {
                return true;
            }
        }
        return false;
    }

    public boolean isContactPresentInDatabase(String number, String displayName) {
        Cursor c = null;
        try {
            c = mContentResolver
                    .query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, CONTACT_SELECTION, new String[] { number,
                            displayName }, null);
            // A null cursor counts as no match. The cursor is always closed in the finally block.
            return c != null && c.getCount() > 0;
        } finally {
            if (c != null)
                c.close();
        }
    }
}
