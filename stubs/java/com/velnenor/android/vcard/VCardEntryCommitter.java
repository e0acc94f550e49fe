/*
 * Stand-in for the vCard library's VCardEntryCommitter: writes each created entry into the
 * contacts provider as one raw contact with its name, phone, e-mail and photo data rows.
 */
package com.velnenor.android.vcard;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;

public class VCardEntryCommitter {

    private final ContentResolver mContentResolver;

    /** Set by VCardEntryConstructor before entries are handed over. */
    android.accounts.Account mAccount;

    public VCardEntryCommitter(ContentResolver resolver) {
        mContentResolver = resolver;
    }

    public void onEntryCreated(VCardEntry entry) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, mAccount != null ? mAccount.type : null)
                .withValue(RawContacts.ACCOUNT_NAME, mAccount != null ? mAccount.name : null)
                .build());
        VCardEntry.NameData name = entry.getNameData();
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, entry.getDisplayName())
                .withValue(StructuredName.GIVEN_NAME, name.getGiven())
                .withValue(StructuredName.FAMILY_NAME, name.getFamily())
                .withValue(StructuredName.MIDDLE_NAME, name.getMiddle())
                .withValue(StructuredName.PREFIX, name.getPrefix())
                .withValue(StructuredName.SUFFIX, name.getSuffix())
                .build());
        for (VCardEntry.PhoneData phone : entry.getPhoneList()) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone.getNumber())
                    .withValue(Phone.TYPE, Phone.TYPE_CUSTOM)
                    .withValue(Phone.LABEL, phone.getLabel())
                    .build());
        }
        for (VCardEntry.EmailData email : entry.getEmailList()) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, email.getAddress())
                    .withValue(Email.TYPE, Email.TYPE_CUSTOM)
                    .withValue(Email.LABEL, email.getLabel())
                    .build());
        }
        for (VCardEntry.PhotoData photo : entry.getPhotoList()) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                    .withValue(Photo.PHOTO, photo.getBytes())
                    .build());
        }
        try {
            mContentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.e("vcard", "Failed to insert contact", e);
        }
    }
}
