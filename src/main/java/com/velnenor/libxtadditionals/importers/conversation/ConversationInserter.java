/*
 * Writes the result of ConversationParser into the telephony provider. SMS and MMS are merged into
 * one list and sorted by Child's natural order. The attachments archive is unpacked only when
 * there is at least one MMS. Each message is then inserted in turn with progress sent to the
 * listener, and the unpacked files are removed at the end. The AsyncTask is only polled for
 * cancellation between messages.
 */
package com.velnenor.libxtadditionals.importers.conversation;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Telephony;

import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.TransferredContent;
import com.velnenor.libxtadditionals.importers.ProviderImportListener;
import com.velnenor.libxtadditionals.importers.conversation.data.ParsedConversations;
import com.velnenor.libxtadditionals.importers.decompress.TarDecompress;
import com.velnenor.libxtadditionals.importers.keys.ConversationMmsKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Writes parsed conversations into the telephony provider, oldest message first. MMS part files
 * come from the attachments archive (a tar file), unpacked for the time of the insert.
 */
class ConversationInserter {

    /**
     * Address type written on every address row of an incoming MMS; outgoing ones get
     * ConversationMmsKeys.MMS_ADDR_DEFAULT_ADDR_TYPE.
     */
    private static final int MMS_ADDRESS_TYPE_FROM = 137;

    private final Context mContext;
    private final ContentResolver mContentResolver;
    private final Integer mContentId;
    private final ProviderImportListener mListener;
    /**
     * May be null, in which case the import cannot be cancelled.
     */
    private final AsyncTask<?, ?, ?> mTask;

    ConversationInserter(Context context, Integer contentId, ProviderImportListener listener,
            AsyncTask<?, ?, ?> task) {
        mContext = context;
        mContentResolver = context.getContentResolver();
        mContentId = contentId;
        mListener = listener;
        mTask = task;
    }

    void insertConversations(ParsedConversations conversations, String attachmentsFilePath) {
        List<Child> messages = new ArrayList<Child>(conversations.smsList);
        messages.addAll(conversations.mmsMap.values());
        Collections.sort(messages);
        File attachmentsDir = unpackAttachments(attachmentsFilePath, conversations);
        int done = 0;
        for (Child message : messages) {
            // Cancellation stops before the next message. Rows already inserted stay, and the
            // unpacked files are still removed below.
            if (mTask != null && mTask.isCancelled()) {
                break;
            }
            // A runtime failure in one message is logged and skipped so the rest still go in, and
            // the failed message still counts toward progress.
            try {
                if (message instanceof SmsChild) {
                    insertSms((SmsChild) message);
                } else {
                    insertMms((MmsChild) message, attachmentsDir);
                }
            } catch (RuntimeException e) {
                LibLog.e("Failed to insert message", e);
            }
            ++done;
            if (mListener != null) {
                // Progress is a percentage of the sorted list: with 4 messages it goes 25, 50, 75,
                // 100. The body only runs for a non-empty list, so size is never zero here.
                mListener.updateProgress(mContentId, done * 100f / messages.size());
            }
        }
        // A null directory means nothing was unpacked, so nothing is deleted.
        if (attachmentsDir != null) {
            try {
                TarDecompress.deleteUnpackedContent();
            } catch (IOException e) {
                LibLog.e("Failed to delete unpacked attachments", e);
            }
        }
    }

    private File unpackAttachments(String attachmentsFilePath, ParsedConversations conversations) {
        // No archive path, or no MMS at all, means no part files are needed.
        if (attachmentsFilePath == null || conversations.mmsMap.isEmpty()) {
            return null;
        }
        File archive = new File(attachmentsFilePath);
        if (!archive.isFile()) {
            return null;
        }
        try {
            List<File> files = TarDecompress.untar(mContext, archive);
            // The directory is taken as the archive's name with ".tar" removed, under the files
            // directory: "parts.tar" gives files/parts. An archive that yields no files counts as
            // no directory.
            return files.isEmpty() ? null : new File(mContext.getFilesDir(),
                    archive.getName().replace(".tar", ""));
        } catch (IOException e) {
            LibLog.e("Failed to unpack attachments", e);
            return null;
        }
    }

    private void insertSms(SmsChild sms) {
        mContentResolver.insert(Telephony.Sms.CONTENT_URI, sms.getContentValues());
        TransferredContent.addImportedMessage(sms.mText, sms.mAddress);
    }

    private void insertMms(MmsChild mms, File attachmentsDir) {
        List<String> addresses = mms.mConversationThread.getAddressStrings();
        // The thread id comes from the set of the thread's addresses, so a repeated number counts
        // once.
        long threadId = Telephony.Threads.getOrCreateThreadId(mContext, new HashSet<String>(addresses));
        Uri mmsUri = mContentResolver.insert(Uri.parse(ConversationMmsKeys.MMS_URI),
                mms.getContentValues(threadId));
        // Without a row URI from the provider, no addresses or parts are written for this MMS.
        if (mmsUri == null) {
            return;
        }
        String base = mmsUri.toString();
        for (String address : addresses) {
            ContentValues values = new ContentValues();
            values.put("address", address);
            values.put("charset", ConversationMmsKeys.MMS_DEFAULT_CHARSET);
            values.put("type", mms.isIncoming() ? MMS_ADDRESS_TYPE_FROM
                    : ConversationMmsKeys.MMS_ADDR_DEFAULT_ADDR_TYPE);
            mContentResolver.insert(Uri.parse(base + ConversationMmsKeys.MMS_PART_ADDR_SUFFIX), values);
        }
        for (MmsPart part : mms.mMmsParts) {
            Uri partUri = mContentResolver.insert(Uri.parse(base + ConversationMmsKeys.MMS_PART_URI_SUFFIX),
                    part.getContentValues());
            // Data is written only for a part that names a file, and only when an attachments
            // directory exists; otherwise the part row has just its content values.
            if (partUri != null && part.hasFile() && attachmentsDir != null) {
                writePartData(partUri, new File(attachmentsDir, part.mFilePath));
            }
        }
    }

    private void writePartData(Uri partUri, File file) {
        // A missing file is logged and the part row is left without data.
        if (!file.isFile()) {
            LibLog.e("Missing MMS attachment " + file.getName());
            return;
        }
        try (InputStream in = new FileInputStream(file);
             OutputStream out = mContentResolver.openOutputStream(partUri)) {
            if (out == null) {
                return;
            }
            byte[] buffer = new byte[4096];
            int read;
            // Copies in 4096-byte chunks until read returns -1 at end of file.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            LibLog.e("Failed to write MMS attachment " + file.getName(), e);
        }
    }
}
