/*
 * Restores contacts from an XML collection in which each contact element wraps vCard text. The
 * contacts are inserted into the account that owns local phone contacts. restore chooses that
 * account once, walks the collection, and hands each non-empty vCard to parseValue. parseValue
 * builds a new parser, entry constructor and handler for that one card. A card that fails to parse
 * marks the restore unsuccessful but does not stop it.
 */
package com.velnenor.libxtadditionals.importers;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.velnenor.android.vcard.VCardEntryConstructor;
import com.velnenor.android.vcard.VCardParser;
import com.velnenor.android.vcard.exception.VCardException;
import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.importers.parser.XmlParserHelper;
import com.velnenor.xperiatransfer.libxt.v2.ContentSink;
import com.velnenor.xperiatransfer.libxt.v2.ContentType;
import com.velnenor.xperiatransfer.libxt.v2.XT2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactsImporter extends ContentProviderBaseImporter {

    private static final String CONTACTS_FILE_NAME = "contacts.xml";

    private final String LOG_TAG = ContactsImporter.class.getSimpleName();

    public ContactsImporter(
            final Integer contentId,
            final Context context,
            final Encryption encryption,
            final byte[] cipherState,
            final String transferId,
            final boolean isXteto) {
        super(contentId, context, encryption, cipherState, transferId, isXteto);
    }

    @Override
    protected ContentSink createIosXmlOutput() {
        return XT2.CreateLegacyXMLOutput(getFilePath());
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.Contacts;
    }

    @Override
    protected String getFilePath() {
        return mCurrentContentFilePath + File.separator + CONTACTS_FILE_NAME;
    }

    @Override
    public boolean restore(final XmlPullParser parser) throws IOException,
                                                              XmlPullParserException {

        // The account is looked up once and used for every contact in this restore.
        Account account = getLocalAccount();

        parser.require(XmlPullParser.START_TAG, XmlParserHelper.NS, "collection");
        boolean importSuccessful = true;

        while (parser.next() != XmlPullParser.END_TAG
                && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            // Cancellation is checked on each parser event of the outer loop but not inside a
            // contact, so a contact being read is finished first.
            if (isCancelled()) {
                LibLog.d("Contacts restore has been cancelled");
                return false;
            }
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String elementName = parser.getName();
            switch (elementName) {
                case "contact":
                    // Every child start tag of a contact is passed to readNode as vcard, so one
                    // contact element can hold several cards.
                    while (parser.next() != XmlPullParser.END_TAG
                            && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String vCard = XmlParserHelper.readNode(parser, "vcard");

                        // Empty cards are skipped without changing the result or reporting
                        // progress.
                        if (!vCard.isEmpty()) {
                            try {
                                parseValue(account, vCard);
                                getImportListener().updateProgress(getContentId(), 1.0F);
                            } catch (VCardException e) {
                                LibLog.e("Error parsing VCard!", e);
                                // The failure is remembered and the next card is still read. An
                                // IOException from parseValue is not caught here and ends the
                                // restore.
                                importSuccessful = false;
                            }
                        }
                    }
                    break;
                default:
                    XmlParserHelper.skip(parser);
                    break;
            }
        }
        return importSuccessful;
    }

    /**
     * Parses one vCard and passes the resulting entries to a VCardEntryHandler built on the
     * content resolver. The text is trimmed and encoded with the platform default charset, which
     * on Android is UTF-8.
     */
    private void parseValue(Account account, String vcard) throws VCardException, IOException {
        VCardEntryConstructor vEntry = new VCardEntryConstructor(-1073741824, account);
        VCardEntryHandler handler = new VCardEntryHandler(mContentResolver);

        VCardParser parser = new VCardParser();

        vEntry.addEntryHandler(handler);
        parser.addInterpreter(vEntry);
        parser.parse(new ByteArrayInputStream(vcard.trim().getBytes()));
    }

    /**
     * Returns the account of the first raw contact whose type is the fixed local-contacts account
     * type. When no such raw contact exists, or the query returns no cursor, it returns a fixed
     * Phone contacts account of that same type.
     */
    private Account getLocalAccount() {
        Account contactsPhone;
        Cursor cursor = mContentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{
                        ContactsContract.RawContacts.ACCOUNT_TYPE,
                        ContactsContract.RawContacts.ACCOUNT_NAME
                }, ContactsContract.RawContacts.ACCOUNT_TYPE + " =? ",
                new String[]{
                        "com.sonyericsson.localcontacts"
                }, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToNext();
            contactsPhone = new Account(cursor
                    .getString(cursor.getColumnIndex(
                            ContactsContract.RawContacts.ACCOUNT_NAME)),
                    cursor.getString(cursor
                            .getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE)));
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            contactsPhone = new Account("Phone contacts",
                    "com.sonyericsson.localcontacts");
        }

        return contactsPhone;
    }

}
