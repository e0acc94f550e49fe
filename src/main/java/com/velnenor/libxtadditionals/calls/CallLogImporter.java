/*
 * Imports call log rows from a backup into the device's call log provider, and also imports
 * blocked numbers when that provider is reachable. getXmlData yields the XML document,
 * getDataTables pulls the call rows from it, and startImport writes them, so startImport depends
 * on getDataTables having run first. For an iPhone transfer the document comes from converting the
 * iOS backup into legacy XML. Each backup row is skipped when an equal row already exists in the
 * provider.
 */
package com.velnenor.libxtadditionals.calls;

import android.content.Context;
import android.net.Uri;

import com.velnenor.libxtadditionals.DataRow;
import com.velnenor.libxtadditionals.DatabaseContentImporter;
import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.LibOperationListener;
import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.libxtadditionals.TransferUtils;
import com.velnenor.libxtadditionals.blockednumbers.BlockedNumbersImporter;
import com.velnenor.libxtadditionals.blockednumbers.BlockedNumbersUtil;
import com.velnenor.xperiatransfer.libxt.v2.ContentSink;
import com.velnenor.xperiatransfer.libxt.v2.ContentSource;
import com.velnenor.xperiatransfer.libxt.v2.ContentType;
import com.velnenor.xperiatransfer.libxt.v2.XT2;
import com.velnenor.xperiatransfer.libxt.v2.XTSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Class used to import the previously parsed call logs entries.
 */
public class CallLogImporter extends DatabaseContentImporter {

    /**
     * Stays null until getDataTables runs; startImport treats null as a failed import.
     */
    private List<DataRow> mCalls;

    /**
     * Creates a new {@link CallLogImporter} instance.
     *
     * @param context The {@link Context} of the caller.
     * @param encryption The {@link Encryption} object used in the process of importing the call log
     *            entries.
     * @param importListener The {@link LibOperationListener} used to notify changes on the state of
     *            the import.
     * @see Encryption Encryption
     * @see LibOperationListener LibOperationListener
     */
    public CallLogImporter(Context context, Encryption encryption,
            LibOperationListener importListener) {
        super(encryption, importListener);

        // The blocked-numbers importer shares this encryption and listener, and is merged in only
        // when that provider is accessible for this context; otherwise only calls are imported.
        if (BlockedNumbersUtil.isBlockedNumbersProviderAccessible(context)) {
            BlockedNumbersImporter blockedNumbersImporter = new BlockedNumbersImporter(encryption,
                    importListener);
            mergeWith(blockedNumbersImporter);
        }
    }

    @Override
    protected void getDataTables(Document xmldoc) {
        mCalls = getDataRows(xmldoc, CallLogDataTable.CALL_LOG);
    }

    @Override
    protected void startImport() {
        if (mCalls == null) {
            LibLog.e("List of Calls is empty.");
            importFinished(false);
            return;
        }

        // Rows already in the provider, read once before the loop and used for every duplicate
        // check.
        List<DataRow> dbRows = getExistingRows(CallLogDataTable.CALL_LOG);

        for (DataRow row : mCalls) {

            // Checked before each row, so rows inserted earlier stay in place and importFinished
            // is not called on cancel.
            if (mIsCancelled) {
                LibLog.d("Import of Call Log is cancelled");
                importCancelled();
                return;
            }

            if (!isExistingRow(row, dbRows, CallLogDataTable.CALL_LOG)) {
                insert(row, CallLogDataTable.CALL_LOG);
            }

            // Progress advances by one for every backup row, whether it was inserted or skipped as
            // existing.
            mImportListener.onOperationProgress(1);
        }

        LibLog.i("Import of Call log is completed.");
        importFinished(true);

    }

    @Override
    protected Document getXmlData(OperationContent content) {
        Document document = null;
        InputStream inputStream = null;

        // The content's file path is used as a directory: the iOS backup there is converted into
        // call_log.xml in that same directory, and the file is then parsed.
        if (TransferUtils.isIPhoneTransfer()) {
            ContentSource source;
            try {
                final String filePath = content.getFilePath();
                source = XT2.LoadiOSBackup(filePath);
                LibLog.i("CallLog: " + source.getContentCount(ContentType.CallLog));

                String outputFile = filePath + File.separator + CallLogUtil.CALL_LOG_FILE_NAME;
                ContentSink output = XT2.CreateLegacyXMLOutput(outputFile);

                XTSession session = new XTSession();
                session.setInput(source, ContentType.CallLog);
                session.setOutput(output, ContentType.CallLog);
                // run writes the XML file that is opened just below, so it must finish before the
                // stream is created.
                session.run();

                final File xmlFile = new File(outputFile);
                inputStream = new FileInputStream(xmlFile);

                // Parse and read failures are only logged, leaving document null for the caller.
                try {
                    DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance()
                            .newDocumentBuilder();
                    document = documentBuilder.parse(inputStream);
                } catch (SAXException | ParserConfigurationException e) {
                    LibLog.e("Failed to parse the xml file.", e);
                } catch (IOException e) {
                    LibLog.e("Failed to read the xml file.", e);
                }
            } catch (IOException e) {
                LibLog.e("Failed to read the xml file.", e);
            } finally {
                // Closes the stream on every path once it has been opened, including after a parse
                // failure.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LibLog.e("Failed to close input stream.", e);
                    }
                }
            }
        } else {
            document = super.getXmlData(content);
        }

        return document;
    }

    /**
     * Returns {@link CallLogUtil#getCallLogUriForTable(String)} to the caller.
     */
    @Override
    protected Uri getUriForTable(String table) {
        // The table name is ignored; every table maps to the call log content URI.
        return CallLogUtil.getCallLogUriForTable(table);
    }

    /**
     * Maps calls read from backup format to native CallLog provider format. {@inheritDoc}
     */
    @Override
    protected DataRow mapToTheLibXTMapping(DataRow dataRow) {
        // Renames address to number and timestamp to date, turns the duration from milliseconds
        // into whole seconds, and maps the type word to the provider's integer; for example
        // duration 65400 with type missed becomes 65 with MISSED_TYPE, while an empty duration
        // gives 0 and a null or unknown type gives INCOMING_TYPE.
        return CallLogUtil.prepareForImport(dataRow);
    }
}
