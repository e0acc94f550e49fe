/*
 * Turns the conversations XML into a ParsedConversations in one pass, then links the pieces.
 * parseData walks the root's child elements and gives each an id, from its attribute or from a
 * running index. It builds addresses, threads, SMS, MMS and MMS parts, dropping SMS already on the
 * device at once. resolveAddresses then links threads and addresses. It drops MMS without a thread
 * or timestamp, and those the device already holds, found by querying the MMS provider by date and
 * comparing addresses.
 */
package com.velnenor.libxtadditionals.importers.conversation;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.importers.conversation.data.ParsedConversations;
import com.velnenor.libxtadditionals.importers.keys.ConversationKeys;
import com.velnenor.libxtadditionals.importers.keys.ConversationMmsKeys;
import com.velnenor.libxtadditionals.importers.parser.XmlParserHelper;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the conversations XML (root "collection" with address, thread, sms, mms and mmspart
 * elements, each with an id attribute; threads come before the messages that name them) and
 * leaves out the messages that already are on the device.
 */
class ConversationParser {

    private static final Uri SMS_URI = Uri.parse("content://sms");

    private final ContentResolver mContentResolver;

    ConversationParser(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    ParsedConversations parseData(XmlPullParser parser) throws IOException, XmlPullParserException {
        ParsedConversations result = new ParsedConversations();
        // A null parser yields an empty result rather than an error.
        if (parser == null) {
            return result;
        }
        parser.require(XmlPullParser.START_TAG, XmlParserHelper.NS, XmlParserHelper.ROOT_ELEMENT);
        // Counts every child element and serves as the id when the id attribute is missing or
        // unreadable. It advances even when the attribute is present, so the fourth element gets
        // 3.
        long index = 0;
        // Ends at the root's end tag; each child must be read through its own end tag, as
        // ConversationThread and MmsPart do.
        while (parser.next() != XmlPullParser.END_TAG
                && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            long id = readId(parser, index++);
            switch (parser.getName()) {
                case ConversationKeys.TAG_ADDRESS:
                    result.addresses.put(id, new Address(id, parser));
                    break;
                case ConversationKeys.TAG_THREAD:
                    result.threads.put(id, new ConversationThread(id, parser));
                    break;
                case ConversationKeys.TAG_SMS:
                    SmsChild sms = new SmsChild(id, parser);
                    // SMS are checked against the device while parsing, since the check needs only
                    // the message's own fields.
                    if (!isSmsOnDevice(sms)) {
                        result.smsList.add(sms);
                    }
                    break;
                case ConversationKeys.TAG_MMS:
                    result.mmsMap.put(id, new MmsChild(id, result.threads, parser));
                    break;
                case ConversationKeys.TAG_MMSPART:
                    MmsPart part = new MmsPart(id, parser);
                    // A part is kept only if its MMS was parsed before it; parts of unknown or
                    // later MMS are dropped. The cast is needed because mmsMap holds Child values.
                    MmsChild mms = (MmsChild) result.mmsMap.get(part.mMessageId);
                    if (mms != null) {
                        mms.mMmsParts.add(part);
                    }
                    break;
                default:
                    XmlParserHelper.skip(parser);
                    break;
            }
        }
        // Linking happens after the whole document is read, so address elements may appear
        // anywhere in it.
        resolveAddresses(result);
        return result;
    }

    private static long readId(XmlPullParser parser, long fallback) {
        String id = parser.getAttributeValue(XmlParserHelper.NS, ConversationKeys.ATTRIBUTE_ID);
        try {
            // The attribute is trimmed, so " 42 " gives 42, while a non-numeric value such as "x1"
            // falls back to the index.
            return id != null ? Long.parseLong(id.trim()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Gives each thread its addresses and each MMS the addresses of its thread. An MMS whose
     * thread is unknown, or that is on the device already, is dropped.
     */
    private void resolveAddresses(ParsedConversations result) {
        for (ConversationThread thread : result.threads.values()) {
            // Address ids with no parsed address are skipped. Found ones are linked both ways,
            // thread to address and address to thread.
            for (Long addressId : thread.mAddressIds) {
                Address address = result.addresses.get(addressId);
                if (address != null) {
                    thread.mRealAddresses.add(address);
                    address.mThreads.add(thread);
                }
            }
        }
        // An iterator lets entries be removed while walking the map.
        java.util.Iterator<Child> it = result.mmsMap.values().iterator();
        while (it.hasNext()) {
            MmsChild mms = (MmsChild) it.next();
            if (mms.mConversationThread == null || mms.mTimestamp == null) {
                LibLog.e("Dropping MMS " + mms.mId + " without thread or timestamp");
                it.remove();
                continue;
            }
            // The MMS takes its thread's addresses before the device check, which compares
            // addresses.
            mms.attachRealAddress();
            if (isMmsOnDevice(mms)) {
                it.remove();
            }
        }
    }

    private boolean isSmsOnDevice(SmsChild sms) {
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(SMS_URI, new String[] {"_id"},
                    "address = ? AND date = ? AND body = ?",
                    new String[] {sms.mAddress, sms.mTimestamp, sms.mText}, null);
            // A match needs the same address, date and body. A failed query counts as no match, so
            // the SMS is imported.
            return cursor != null && cursor.getCount() > 0;
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Device MMS rows store the date in seconds; one with the same date and a shared address is
     * the same message.
     */
    private boolean isMmsOnDevice(MmsChild parsed) {
        Cursor cursor = null;
        try {
            // Milliseconds become seconds by integer division: "12345678" gives "12345". An
            // unparsable timestamp throws NumberFormatException, which is caught below as no
            // match.
            String seconds = String.valueOf(Long.parseLong(parsed.mTimestamp) / 1000);
            cursor = mContentResolver.query(Uri.parse(ConversationMmsKeys.MMS_URI),
                    new String[] {"_id", "date"}, "date = ?", new String[] {seconds}, null);
            while (cursor != null && cursor.moveToNext()) {
                MmsChild existing = new MmsChild();
                existing.mId = cursor.getLong(0);
                existing.mTimestamp = cursor.getString(1);
                readDeviceAddresses(existing);
                // Each device MMS with that date gets its addresses loaded and is compared with
                // the parsed one; the first match ends the search.
                if (existing.equalsWithParsed(parsed)) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void readDeviceAddresses(MmsChild existing) {
        // Address rows are read from the device MMS row's URI plus the address suffix. A null
        // cursor leaves the address list empty.
        Cursor cursor = mContentResolver.query(Uri.parse(ConversationMmsKeys.MMS_URI + existing.mId
                + ConversationMmsKeys.MMS_PART_ADDR_SUFFIX), new String[] {"address"}, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                Address address = new Address();
                address.mAddress = cursor.getString(0);
                existing.mAddresses.add(address);
            }
        } finally {
            cursor.close();
        }
    }
}
