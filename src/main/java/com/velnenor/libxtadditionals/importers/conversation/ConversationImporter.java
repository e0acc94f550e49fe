package com.velnenor.libxtadditionals.importers.conversation;

import android.content.Context;

import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibEncryptionHelper;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.TransferUtils;
import com.velnenor.libxtadditionals.importers.ContentProviderBaseImporter;
import com.velnenor.libxtadditionals.importers.conversation.data.ParsedConversations;
import com.velnenor.xperiatransfer.libxt.v2.ContentSink;
import com.velnenor.xperiatransfer.libxt.v2.ContentType;
import com.velnenor.xperiatransfer.libxt.v2.XT2;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Importer of conversation data in xml.
 */

public class ConversationImporter extends ContentProviderBaseImporter {

    private static final String CONVERSATIONS_FILE_NAME = "messages.xml";
    private static final String ATTACHMENTS_FILE_NAME = "attachments.xml";
    private File mAttachment;
    private boolean mIsAttachmentCompressed;

    /**
     * Create a new ConversationImporter instance.
     * @param contentId the Id of the content to be restored.
     * @param context the Context necessary to restore.
     * @param encryption the encryption object used to decrypt the xml file.
     * @param iv the Initialization vector to decrypt the xml file.
     * @param filePath the path to the backed up content.
     * @param compressed if the data is compressed or not.
     */

    public ConversationImporter(Integer contentId,
                                Context context,
                                Encryption encryption,
                                byte[] iv,
                                final String filePath, boolean compressed) {
        super(contentId, context, encryption, iv, filePath, compressed);
    }

    /**
     * Restore the Conversations together with their attachments.
     * @param parser an {@link XmlPullParser} parser that will read the Conversations from a backup xml file.
     * @return false if the restore was cancelled, true otherwise.
     * @throws IOException if there was an error with reading the file.
     * @throws XmlPullParserException if there was an error with parsing the xml file.
     */

    @Override
    public boolean restore(XmlPullParser parser) throws IOException, XmlPullParserException {
        ConversationParser conversationParser = new ConversationParser(mContext.getContentResolver());
        // All conversations are parsed before cancellation is checked, so a cancel during parsing
        // is seen only after parsing finishes.
        ParsedConversations conversations = conversationParser.parseData(parser);

        if (isCancelled()) {
            LibLog.d("Conversation restore has been cancelled");
            return false;
        }

        String attachmentsFilePath;

        // For iPhone, prepareIosParser has already set mAttachment to the converted file.
        // Otherwise setAttachment must be called before restore, and the archive is decrypted with
        // the same key and IV.
        if (TransferUtils.isIPhoneTransfer()) {
            attachmentsFilePath = mAttachment.getAbsolutePath();
        } else {
            attachmentsFilePath = LibEncryptionHelper.decryptArchiveFile(mContext, mAttachment,
                    mEncryption.getEncryptionKey(), mIV, mIsAttachmentCompressed);
        }
        ConversationInserter inserter = new ConversationInserter(mContext, getContentId(), getImportListener(), this);
        inserter.insertConversations(conversations, attachmentsFilePath);
        // Progress is reported as complete only after every conversation has been inserted.
        getImportListener().updateProgress(getContentId(), 100);
        return true;
    }

    @Override
    protected XmlPullParser prepareIosParser() {
        XmlPullParser parser = super.prepareIosParser();
        // The conversion in super writes attachments.xml beside messages.xml.
        mAttachment = new File(getAttachmentsFilePath());
        mIsAttachmentCompressed = true;
        return parser;
    }

    @Override
    protected ContentSink createIosXmlOutput() {
        return XT2.CreateLegacyXMLOutput(getFilePath(), getAttachmentsFilePath());
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.Messages;
    }

    @Override
    protected String getFilePath() {
        // For example, "/data/backup" becomes "/data/backup/messages.xml", so in this case the
        // content path is a directory.
        return mCurrentContentFilePath + File.separator + CONVERSATIONS_FILE_NAME;
    }

    private String getAttachmentsFilePath() {
        return mCurrentContentFilePath + File.separator + ATTACHMENTS_FILE_NAME;
    }

    public void setAttachment(File attachment) {
        mAttachment = attachment;
    }

    public File getAttachment() {
        return mAttachment;
    }

    public void setIsAttachmentCompressed(boolean attachmentIsCompressed) {
        mIsAttachmentCompressed = attachmentIsCompressed;
    }
}
