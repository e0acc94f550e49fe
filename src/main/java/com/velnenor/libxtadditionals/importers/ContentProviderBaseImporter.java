package com.velnenor.libxtadditionals.importers;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibEncryptionHelper;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.TransferUtils;
import com.velnenor.xperiatransfer.libxt.v2.ContentSink;
import com.velnenor.xperiatransfer.libxt.v2.ContentSource;
import com.velnenor.xperiatransfer.libxt.v2.ContentType;
import com.velnenor.xperiatransfer.libxt.v2.XT2;
import com.velnenor.xperiatransfer.libxt.v2.XTSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A base importer class that contains the
 * methods that the other importers extend in order to import content.
 */

public abstract class ContentProviderBaseImporter extends AsyncTask<Void, Void, Boolean> {

    private ProviderImportListener mListener;
    protected ContentResolver mContentResolver;
    private Integer mContentId;
    protected Context mContext;
    protected Encryption mEncryption;
    protected byte[] mIV;
    protected String mCurrentContentFilePath;
    private boolean mCompressed;
    private InputStream mIosInputStream;

    /**
     * Parts of error messages that are ignored when they occur during a Windows Phone transfer.
     */
    protected static final String WINDOWS_PHONE_DECRYPT_END_TAG_ERROR = "position:END_TAG ";
    /**
     * Both constants are matched as substrings of exception messages in importContent, not as
     * whole messages.
     */
    protected static final String WINDOWS_PHONE_DECRYPT_CIPHER_ERROR = "Error while finalizing cipher";

    public ContentProviderBaseImporter(Integer contentId,
                                       Context context,
                                       Encryption encryption,
                                       byte[] iv,
                                       final String contentFilePath, boolean compressed) {
        mContentId = contentId;
        mContext = context;
        mEncryption = encryption;
        // The IV is copied so that later changes to the caller's array cannot alter the IV used
        // for decryption.
        mIV = iv == null ? null : iv.clone();
        mCurrentContentFilePath = contentFilePath;
        mCompressed = compressed;
        mContentResolver = context.getContentResolver();
    }

    /**
     * Add the importListener to this importer.
     *
     * @param listener ProviderImportListener to listen to the progress of importing.
     */

    public void addImportListener(ProviderImportListener listener) {
        mListener = listener;
    }

    /**
     * Converts the iOS backup into an xml file and returns a parser positioned at its first tag.
     * @return the parser, or null if the xml file could not be opened or parsed.
     */

    protected XmlPullParser prepareIosParser() {
        // Runs the conversion that writes the XML file at getFilePath(). The sink from
        // createIosXmlOutput must write to that same path, because the file is read back from it
        // below.
        ContentSource contentSource = XT2.LoadiOSBackup(mCurrentContentFilePath);
        ContentSink sink = createIosXmlOutput();
        XTSession xtSession = new XTSession();
        ContentType contentType = getContentType();
        xtSession.setInput(contentSource, contentType);
        xtSession.setOutput(sink, contentType);
        xtSession.run();
        XmlPullParser parser = null;
        File xmlFile = new File(getFilePath());
        try {
            InputStream inputStream = new FileInputStream(xmlFile);
            mIosInputStream = inputStream;

            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            // Skips the prolog and whitespace so that restore starts on the root element's start
            // tag.
            parser.nextTag();
        } catch (XmlPullParserException | IOException e) {
            LibLog.e("Error while preparing iOS parser: ", e);
        }
        // This is null when opening or parsing failed. The IPHONE branch of importContent passes
        // it to restore unchanged.
        return parser;
    }

    public ProviderImportListener getImportListener() {
        return mListener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Errors are logged and reported to the listener as a failed import instead of being
        // thrown out of the task.
        try {
            return importContent();
        } catch (IOException | XmlPullParserException e) {
            LibLog.e("Error importing content from "+ mCurrentContentFilePath, e);
        }
        return false;
    }


    @Override
    protected void onPostExecute(Boolean success) {
        // addImportListener must have been called before the task finishes or is cancelled,
        // because mListener is used without a null check.
        mListener.onImportFinished(mContentId, success);
    }

    @Override
    protected void onCancelled() {
        mListener.onImportCancelled(mContentId);
    }

    /**
     * Imports the content file in the way the current transfer type requires.
     * During a Windows Phone transfer, read errors caused by finalizing the cipher or by an
     * unexpected end tag are ignored and the import counts as successful.
     *
     * @return the result of the restore, true if such an ignored error occurred,
     * false if decryption failed or the transfer type is not defined
     *
     * @throws IOException
     * @throws XmlPullParserException
     */

    protected boolean importContent() throws IOException, XmlPullParserException {
        boolean didImport = false;

        InputStream stream = null;

        try {
            TransferUtils.TransferType transferType = TransferUtils.getTransferType();
            switch (transferType) {
                case IPHONE: {
                    XmlPullParser parser = prepareIosParser();
                    stream = mIosInputStream;
                    mIosInputStream = null;
                    didImport = restore(parser);
                    break;
                }
                case WINDOWS_PHONE: {
                    // The file is decrypted while it is being read, so cipher errors appear as
                    // IOException during parsing inside restore. This is why the catch below
                    // inspects the messages.
                    FileInputStream fis = new FileInputStream(mCurrentContentFilePath);
                    stream = mEncryption.cipherInputStream(fis);
                    XmlPullParser parser = createParser(stream);
                    didImport = restore(parser);
                    break;
                }
                case SDCARD:
                case ANDROID: {
                    // The whole file is decrypted first, and decompressed when mCompressed is set,
                    // into a file that is then parsed as plain XML.
                    File decompressedArchive = new File(LibEncryptionHelper.decrypt(mContext, mCurrentContentFilePath, mEncryption.getEncryptionKey(),
                                                                           mIV, mCompressed));
                    stream = new FileInputStream(decompressedArchive);
                    XmlPullParser parser = createParser(stream);
                    didImport = restore(parser);
                    break;
                }
                default: {
                    LibLog.e("Transfer type not defined");
                    // Returning here still runs the finally block. stream is still null at that
                    // point, so nothing is closed.
                    return false;
                }
            }
        } catch (GeneralSecurityException e) {
            // A decryption failure leaves didImport false and is not rethrown.
            LibLog.e("Failed to decrypt the xml file.", e);
        } catch (IOException | XmlPullParserException e) {
            // On a Windows Phone transfer, an error whose message contains either fragment counts
            // as a completed import. Every other I/O or parse error is logged and rethrown.
            if(!TransferUtils.isWindowsPhoneTransfer() || e.getMessage() == null || !(e.getMessage().contains(WINDOWS_PHONE_DECRYPT_CIPHER_ERROR)
                    || e.getMessage().contains(WINDOWS_PHONE_DECRYPT_END_TAG_ERROR))) {
                LibLog.e("Error parsing and restoring file: ", e);
                throw e;
            }
            didImport = true;
        } catch (Throwable e) {
            LibLog.e("Error parsing and restoring file: ", e);
            // Anything not caught above is logged and propagated unchanged.
            throw e;
        } finally {
            // Only stream is closed here. In the IPHONE branch it holds the converted XML file's stream.
            if (stream != null) stream.close();
        }

        return didImport;
    }

    protected XmlPullParser createParser(InputStream stream) throws IOException, XmlPullParserException {
        // Namespaces are off and the encoding is null, so the parser detects the encoding from the
        // stream. nextTag throws if the first non-whitespace content is not a tag.
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(stream, null);
        parser.nextTag();
        return parser;
    }

    /**
     * The parser is positioned on the root start tag. In an IPHONE transfer it may be null.
     */
    public abstract boolean restore(XmlPullParser parser) throws IOException, XmlPullParserException;

    public Integer getContentId() {
        return mContentId;
    }

    protected abstract ContentSink createIosXmlOutput();

    protected abstract ContentType getContentType();

    /**
     * prepareIosParser reads the converted XML from this path.
     */
    protected abstract String getFilePath();
}
