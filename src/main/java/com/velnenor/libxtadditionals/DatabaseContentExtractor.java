package com.velnenor.libxtadditionals;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.xperiatransfer.libxt.ContentExtractor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract base class for content extractors that read and parse data from providers
 * and store the information in xml format.
 */
public abstract class DatabaseContentExtractor extends ContentExtractor {

    /**
     * Name of the single document element; every row element is appended directly beneath it.
     */
    private static final String XML_ROOT = "root";

    private Document mDoc;

    private Encryption mEncryption;

    private String mFileName;

    /**
     * Set by cancel() and checked between extraction stages and again before the output is
     * written.
     */
    private volatile boolean mIsCancelled = false;

    private String mOutputPath;

    /**
     * Extractors registered through mergeWith share this extractor's document. Their rows go under
     * the same root and add to the row count, so one output file holds all the data.
     */
    private List<DatabaseContentExtractor> mMergedExtractors;

    /**
     * Constructor
     *
     * @param contentType The content type
     * @param xmlFileName The file name of the data that is extracted to
     */
    protected DatabaseContentExtractor(ContentType contentType, String xmlFileName) {
        super(contentType);
        mFileName = xmlFileName;
        mMergedExtractors = new ArrayList<>();
    }

    /**
     * Set the output path for the extracted file
     *
     * @param outputDir The output dir
     * @param encryptionType The encryption type
     * @param encryptionKey The encryption key
     */
    @Override
    public void setOutputPath(String outputDir, EncryptionType encryptionType, byte[]
            encryptionKey) {
        // Must be called before extractContent, because the output file is opened at this path.
        mOutputPath = outputDir + "/" + mFileName;

        // A null type and NoEncryption both leave mEncryption unset, which writes plain XML.
        if (encryptionType != null && encryptionType != EncryptionType.NoEncryption) {
            mEncryption = new Encryption(encryptionKey, false);
        }
    }

    /**
     * Cancel the ongoing extraction.
     */
    @Override
    public void cancel() {
        super.cancel();
        mIsCancelled = true;
    }

    @Override
    public Result extractContent(Context context) {
        Result result = new Result();

        if (!initXml()) {
            result.result = 1; // error
            return result;
        }

        // Each stage's outcome is folded into the running code with mergeResultCodes: 5 when
        // tables were extracted, 1 when not.
        boolean extractedMainContentTable = extractTables(context);
        if (extractedMainContentTable) {
            result.result = ResultUtil.mergeResultCodes(result.result, 5);
        } else {
            result.result = ResultUtil.mergeResultCodes(result.result, 1);
        }

        // A cancel overrides whatever code the earlier stages produced.
        if (mIsCancelled) {
            result.result = 4; // cancelled
            return result;
        }

        // Extract tables for all content extractors that have a merge directive.
        int extractMergedTableResult = extractMergedContentTables(context);
        result.result = ResultUtil.mergeResultCodes(result.result, extractMergedTableResult);

        if (mIsCancelled) {
            result.result = 4;
            return result;
        }

        // Rows of merged extractors count too. When the combined count is zero, code 3 is returned
        // and no file is written.
        int primaryRows = getRowCount();
        if (primaryRows == 0) {
            result.result = 3; // no data
            return result;
        }

        long[] checksumAndSize = writeXmlToFile();
        if (checksumAndSize == null) {
            // A null result means either a cancel during writing or a write failure; the flag
            // tells the two apart.
            result.result = mIsCancelled ?
                    4 : 1;
            return result;
        }

        // Index 0 is the CRC32, index 1 the byte count.
        result.addOutputFile(mOutputPath, checksumAndSize[0], checksumAndSize[1]);
        result.primaryRowCount = primaryRows;

        return result;
    }

    /**
     * Counts elements by tag name across the whole document. If two extractors share a primary row
     * tag, or a column carries that name, those elements are counted more than once.
     */
    private int getRowCount() {
        int numberRows = 0;
        NodeList nodeList = mDoc.getElementsByTagName(getPrimaryRowTag());
        numberRows += nodeList.getLength();
        for (DatabaseContentExtractor extractor : mMergedExtractors) {
            NodeList listFromExtractor = mDoc.getElementsByTagName(extractor.getPrimaryRowTag());
            numberRows += listFromExtractor.getLength();
        }

        return numberRows;
    }

    /**
     * Each merged extractor contributes 5 or 1; with an empty list this returns 3, which leaves
     * the main table's code unchanged when merged into it.
     */
    private int extractMergedContentTables(Context context) {
        int extractResult = 3;

        for (DatabaseContentExtractor extractor : mMergedExtractors) {
            boolean extractedTables = extractor.extractTables(context);
            if (extractedTables) {
                extractResult = ResultUtil.mergeResultCodes(extractResult, 5);
            } else {
                extractResult = ResultUtil.mergeResultCodes(extractResult, 1);
            }
        }

        return extractResult;
    }

    /**
     * Add a DataTable to an xml document.
     *
     * @param context The Context
     * @param table The table to be added to the xml document.
     * @return Boolean representing if the table was successfully extracted.
     */
    protected boolean extractTable(Context context, DataTable table) {
        // A cancelled run reports failure here; extractContent then replaces the code with 4.
        if (mIsCancelled) {
            return false;
        }

        String tableName = table.getTableName();
        Uri uri = getUriForTable(context, tableName);
        Cursor cursor = ProviderUtil.getTableCursor(context, uri);
        if (cursor == null) {
            LibLog.d("Failed to extract table data for " + tableName);
            return false;
        }

        // An empty table counts as success but adds no rows.
        if (cursor.getCount() == 0) {
            cursor.close();
            return true;
        }

        insertIntoXml(cursor, table);
        cursor.close();
        return true;
    }

    /**
     * Merge the output of another DatabaseContentExtractor into the output of this
     * DatabaseContentExtractor. This must be called before the extraction starts.
     *
     * @param extractor The extractor to be merged
     */
    protected void mergeWith(DatabaseContentExtractor extractor) {
        // Must come before extractContent, since initXml hands the new document to merged
        // extractors only at the start of each run.
        mMergedExtractors.add(extractor);
    }

    private void setDocument(Document doc) {
        mDoc = doc;
    }

    /**
     *  Method that initiates the XML document. Should be be invoked before each extraction
     */
    private boolean initXml() {
        // A new document is built for every run, so rows from an earlier extraction do not carry
        // over. The merged extractors are then pointed at it so their rows land in the same file.
        DocumentBuilderFactory dbf;
        dbf = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
            mDoc = documentBuilder.newDocument();
            Element mRoot = mDoc.createElement(XML_ROOT);
            mDoc.appendChild(mRoot);

            prepareMergedExtractors();
        } catch (ParserConfigurationException pce) {
            LibLog.e("Unable to create xml document", pce);
            return false;
        }

        return true;
    }

    private void prepareMergedExtractors() {
        for (DatabaseContentExtractor extractor : mMergedExtractors) {
            extractor.setDocument(mDoc);
        }
    }

    /**
     * Writes the {@link #mDoc} XML document out to the file indicated by
     * {@link #mOutputPath}, computing and returning its CRC32 and length.
     *
     * @return  A two-element {@code long} array
     *          containing the CRC32 and length, or {@code null} in case of failure
     */
    private long[] writeXmlToFile() {
        // Stream chain, outermost first: size counter, CRC32, optional cipher, 64 KiB buffer,
        // file. Checksum and size are taken before the cipher, so with encryption on they describe
        // the plain XML, not the bytes on disk.
        CheckedOutputStream cos = null;
        SizeCountOutputStream scos = null;
        FilterOutputStream bos = null;
        try {
            File file = new File(mOutputPath);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            bos = new BufferedOutputStream(new FileOutputStream(file), 65536);
            cos = new CheckedOutputStream(mEncryption != null
                    ? mEncryption.cipherOutputStream(bos) : bos, new CRC32());
            scos = new SizeCountOutputStream(cos);
            // The file was already created or truncated by FileOutputStream. A cancel here closes
            // it and leaves it in place.
            if (mIsCancelled) {
                scos.close();
                return null;
            }
            transformer.transform(new DOMSource(mDoc), new StreamResult(scos));
            return new long[] { cos.getChecksum().getValue(),
                    scos.getWrittenSize() };
        } catch (FileNotFoundException e) {
            LibLog.e("Unable to create xml file.", e);
        } catch (TransformerException | IOException e) {
            LibLog.e("Unable to write xml file.", e);
        } catch (GeneralSecurityException e) {
            LibLog.e("Failed to encrypt xml data.", e);
        } finally {
            // Runs on success and failure alike. close sits in its own finally, so it still
            // happens when flush throws.
            if (scos != null) {
                try {
                    scos.flush();
                } catch (IOException e) {
                    LibLog.e("Failed to flush output stream.", e);
                } finally {
                    try {
                        scos.close();
                    } catch (IOException e) {
                        LibLog.e("Failed to close output stream.", e);
                    }
                }
            } else if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    LibLog.e("Failed to close output stream.", e);
                }
            }
        }
        return null;
    }

    /**
     * Insert the data from a cursor into the xmldocument.
     *
     * @param cursor The cursor with data.
     * @param table The table from which the cursor was extracted. It's used for 'borrowing' the
     *            name of the table for adding it to the XML output.
     */
    private void insertIntoXml(Cursor cursor, DataTable table) {
        // Each row passes through mapToTheLibXTMapping and becomes an element named after its
        // table.
        while (cursor.moveToNext()) {
            DataRow row = getDataRow(cursor, table);
            DataRow transformedRow = mapToTheLibXTMapping(row);
            insertRowIntoXml(table.getTableName(), transformedRow);
        }
    }

    /**
     * Adds a DataRow to the xml document
     *
     * @param rowParent The node name of the added node.
     * @param row The row with data to be added to the xml document.
     */
    protected void insertRowIntoXml(String rowParent, DataRow row) {
        Node rowNode = getRowNode(rowParent, row);
        mDoc.getFirstChild().appendChild(rowNode);
    }

    private DataRow getDataRow(Cursor cursor, DataTable table) {
        DataRow row = new DataRow();
        for (String columnName : table.getColumns()) {
            int index = cursor.getColumnIndex(columnName);
            // Columns the cursor lacks (index -1) or whose value is null are left out, so they
            // yield no element rather than an empty one.
            if (index != -1 && cursor.getString(index) != null) {
                row.put(columnName, cursor.getString(index));
            }
        }

        return row;
    }


    private Node getRowNode(String parent, DataRow row) {
        // Table and column names become element names, so createElement throws a DOMException for
        // any name that is not a valid XML name.
        Node parentNode = mDoc.createElement(parent);
        for (Map.Entry<String, String> e : row.entrySet()) {
            if (e.getValue() != null) {
                Node node = getValueNode(e.getKey(), e.getValue());
                parentNode.appendChild(node);
            }
        }

        return parentNode;
    }

    private Node getValueNode(String columnName, String value) {
        Node node = mDoc.createElement(columnName);
        node.setTextContent(value);

        return node;
    }

    /**
     * Identity by default; subclasses override it to rename or convert values before the row is
     * written.
     */
    protected DataRow mapToTheLibXTMapping(DataRow row) {
        return row;
    }

    /**
     * Returns the URI that identifies the table, possibly using the given {@link Context}.
     *
     * @param context The context used for acquiring the {@link android.content.ContentProvider}
     * to get the {@link Uri} for a table.
     * @param tableName The name of the table that we wish to extract.
     * @return The URI for the specified table.
     */
    protected abstract Uri getUriForTable(Context context, String tableName);

    /**
     * Returns the name of the primary row tag.
     *
     * @return The name of the primary row tag.
     */
    protected abstract String getPrimaryRowTag();

    /**
     * Extract the tables this extractor is responsible for.
     *
     * @param context The context
     * @return true if the extraction was successful, false otherwise
     */
    protected abstract boolean extractTables(Context context);
}
