package com.velnenor.libxtadditionals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Abstract base class for data importers in PCKG that is used for content that in xml data format needs to be written into a database.
 */
public abstract class DatabaseContentImporter {

    private final Encryption mEncryption;

    protected Context mContext;

    /**
     * Map of <tablename, columns> of each table that exists in database.
     */
    private Map<String, String[]> mExistingColumnsMap;

    protected LibOperationListener mImportListener;

    private byte[] mIv;

    private boolean mCompressed;

    protected volatile boolean mIsCancelled;

    protected OperationContent mImportContent;

    /**
     * This list will hold instances of other {@link DatabaseContentImporter}, that make use of the
     * mDoc.
     */
    List<DatabaseContentImporter> mMergedImporters;

    /**
     * When merged {@link DatabaseContentImporter}s are being used, this latch will be used to wait
     * until all these are done or failed.
     */
    CountDownLatch mMergedImporterLatch;

    /**
     * If the merged {@link DatabaseContentImporter} failed, this will be false.
     */
    boolean mMergedImportersSucceeded = true;

    Document mDoc;

    /**
     * Prepares this importer.
     *
     * @param encryption     The encryption.
     * @param importListener The importlistener to get updates from the import operation.
     */
    public DatabaseContentImporter(Encryption encryption, LibOperationListener importListener) {
        mEncryption = encryption;
        mImportListener = importListener;
        mExistingColumnsMap = new HashMap<>();
        mMergedImporters = new ArrayList<>();
    }

    private void setImportListener(LibOperationListener importListener) {
        mImportListener = importListener;
    }

    protected abstract void getDataTables(Document doc);

    protected abstract void startImport();

    protected abstract Uri getUriForTable(String tableName);

    /**
     * This method will be called so that the importer can take time to process data just before
     * it will be inserted into the database. Particularly useful if the backed up content is more
     * generic than what the library needs.
     *
     * @param row The data row that is about to be inserted into the database.
     * @return The data row with processed data or the same that was passed in as a parameter.
     */
    protected DataRow mapToTheLibXTMapping(DataRow row) {
        return row;
    }

    /**
     * Initiates the import from the inputstream in the import content.
     *
     * @param iv         The iv needed to decrypt the content. Set to null if not used.
     * @param compressed If the backup data is compressed or not
     */
    public void importContent(Context context, OperationContent importContent, byte[] iv,
                              boolean compressed) {
        mIv = iv;
        mCompressed = compressed;
        importContent(context, importContent);
    }

    /**
     * Cancels any ongoing import.
     */
    public void cancelImport() {
        mIsCancelled = true;
        for (DatabaseContentImporter importer : mMergedImporters) {
            importer.cancelImport();
        }
    }

    /**
     * Merges the passed in {@link DatabaseContentImporter} with this importer, so that both work
     * on the same xml document.<br />
     * Before the import of this importer is started, the importer passed in to this method will be run
     * and this importer waits until it is done or failed.
     *
     * @param importer The importer to merge with
     */
    protected void mergeWith(DatabaseContentImporter importer) {
        mMergedImporters.add(importer);
        importer.setImportListener(new LibOperationListener() {
            @Override
            public void onOperationDone(OperationContent content) {
                mMergedImporterLatch.countDown();
            }

            @Override
            public void onOperationFailed(OperationContent content) {
                mMergedImportersSucceeded = false;
                mMergedImporterLatch.countDown();
            }

            @Override
            public void onOperationCancelled() {
                mMergedImportersSucceeded = false;
                mMergedImporterLatch.countDown();
            }

            @Override
            public void onRestoreComplete() {
                mImportListener.onRestoreComplete();
            }

            @Override
            public void onOperationProgress(long createdEntries) {
                mImportListener.onOperationProgress(createdEntries);
            }
        });
    }

    /**
     * Initiates the import from the inputstream in the import content.
     */
    public void importContent(Context context, OperationContent importContent) {
        mContext = context;

        // Also set context to all merged importers
        for (DatabaseContentImporter importer : mMergedImporters) {
            importer.mContext = context;
        }

        mImportContent = importContent;
        parseXmlDataAndStart();
    }

    private void parseXmlDataAndStart() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mDoc = getXmlData(mImportContent);
                if (mDoc == null) {
                    importFinished(false);
                } else {
                    // One latch count per merged importer
                    mMergedImporterLatch = new CountDownLatch(mMergedImporters.size());
                    // Run the merged importers on mDoc
                    prepareAndRunMergedImporters();
                    // All merged importers have to be done to start this one
                    try {
                        mMergedImporterLatch.await();
                    } catch (InterruptedException e) {
                        mMergedImportersSucceeded = false;
                        LibLog.e(e.getMessage());
                    }
                    getDataTables(mDoc);
                    startImport();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    final void prepareAndRunMergedImporters() {
        for (final DatabaseContentImporter importer : mMergedImporters) {
            new AsyncTask<DatabaseContentImporter, Void, Void>() {
                @Override
                protected Void doInBackground(DatabaseContentImporter... params) {
                    params[0].getDataTables(mDoc);
                    params[0].startImport();
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, importer);
        }
    }

    /**
     * This method should be called from the importer when it is done with the import,
     * and the result will be sent to the listener.<br/>
     * The reason for the caller to report the result is to allow for asynchronous content import.
     *
     * @param successful Whether the import was successful or not.
     */
    public void importFinished(final boolean successful) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (successful && mMergedImportersSucceeded) {
                    mImportListener.onOperationDone(mImportContent);
                } else {
                    mImportListener.onOperationFailed(mImportContent);
                }
            }
        });
    }

    /**
     * Should be called after stopping to handle this cancellation.
     */
    protected void importCancelled() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mImportListener.onOperationCancelled();
            }
        });
    }

    /**
     * Converts xml file into DOM.
     */
    protected Document getXmlData(OperationContent importData) {
        InputStream decryptedStream = null;
        try {
            decryptedStream = LibEncryptionHelper.getInputStream(mContext, mEncryption, importData.getFilePath(), mIv, mCompressed);
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(decryptedStream);
        } catch (SAXException | ParserConfigurationException e) {
            LibLog.e("Failed to parse the xml file." , e);
        } catch (IOException e) {
            LibLog.e("Failed to read the xml file." , e);
        } catch (GeneralSecurityException e) {
            LibLog.e("Failed to decrypt the xml file." , e);
        } finally {
            try {
                if (decryptedStream != null) {
                    decryptedStream.close();
                }
            } catch (IOException e) {
                LibLog.e("Failed to close input stream.", e);
            }
        }
        return null;
    }

    /**
     * Parses dataTable from xml-file to List<Map<String,String> which corresponds to a table,an associative
     * array of column name/value which corresponds to a row. Row id currently is set to _id , as stored in the table.
     *
     * @param doc       The xml-file in DOM.
     * @param dataTable The DataTable that will be used as a template for which columns and table name to use.
     * @return The rows in a List<DataRow> with elements "row" which include the columns and their data
     */
    protected List<DataRow> getDataRows(Document doc, DataTable dataTable) {
        List<DataRow> dataRows = new ArrayList<>();
        Node tempNode;
        Node tempRowNode;
        NodeList tableNodes = doc.getElementsByTagName(dataTable.getTableName());
        for (int i = 0; i < tableNodes.getLength(); i++) {
            tempNode = tableNodes.item(i);
            NodeList tableRows = tempNode.getChildNodes();
            DataRow row = new DataRow();

            for (int j = 0; j < tableRows.getLength(); j++) {
                tempRowNode = tableRows.item(j);
                row.put(tempRowNode.getNodeName(), tempRowNode.getTextContent());
            }
            dataRows.add(mapToTheLibXTMapping(row));
        }
        return dataRows;
    }

    /**
     * Gets all rows from the given table.
     *
     * @param dataTable The table from whose name, the rows will be acquired
     * @return A list of DataRows representing the existing rows.
     */
    protected List<DataRow> getExistingRows(DataTable dataTable) {
        Cursor contentProviderCursor = null;
        List<DataRow> rows = new ArrayList<>();
        try {
            contentProviderCursor = mContext.getContentResolver().query(
                    getUriForTable(dataTable.getTableName()), getColumns(dataTable), null, null, null);
            if (contentProviderCursor != null) {
                while (contentProviderCursor.moveToNext()) {
                    rows.add(getDataRow(contentProviderCursor, dataTable));
                }
            }
        } finally {
            if (contentProviderCursor != null) {
                contentProviderCursor.close();
            }
        }
        return rows;
    }

    /**
     * Checks if any of the DataRow elements in aList is the same as the DataRow elements - but disregarding the id of the row.
     *
     * @param row       The row we use to determine if it exists in aList
     * @param aList     The rows to search.
     * @param dataTable The DataTable that will be used as a template for which columns and table name to use.
     * @return true if DataRow exists in aList by comparing the columns given from the DataTable.
     * false otherwise.
     */
    protected static boolean isExistingRow(DataRow row, List<DataRow> aList, DataTable dataTable) {
        String[] columns = dataTable.getColumns();
        for (DataRow listedRow : aList) {
            boolean isExisting = true;

            for (String column : columns) {
                if (!"_id".equals(column) && ((listedRow.get(column) == null) ? (row.get(column) != null) : !listedRow.get(column).equals(row.get(column))))
                {
                    // Columns do not match, so keep looking
                    isExisting = false;
                    break;
                }
            }

            if (isExisting) {
                // ... but if they do, the entire row already exists
                return true;
            }
        }

        // No matching rows found
        return false;
    }

    /**
     * Inserts a DataRow into the database with it's corresponding columns and values.
     * Skipping _id because its handled at insert in the database.
     *
     * @param dataRow   A row specified by columns and values.
     * @param dataTable The DataTable that will be used as a template for which columns and table name to use.
     */
    protected void insert(DataRow dataRow, DataTable dataTable) {
        ContentValues cv = new ContentValues();

        String[] columns = getColumns(dataTable);
        for (String column : columns) {
            if (!"_id".equals(column)) {
                cv.put(column, dataRow.get(column));
            }
        }

        mContext.getContentResolver().insert(getUriForTable(dataTable.getTableName()), cv);
    }

    /**
     * Update columns and values to the certain DataRow.
     *
     * @param map         A map of columns/values.
     * @param dataTable   The DataTable that will be used as a template for which columns and table name to use.
     * @param whereColumn The column we use to determine which row to replace.
     * @param whereValue  The value we use for determining which row to replace.
     */
    protected void update(Map<String, String> map, DataTable dataTable, String whereColumn, String whereValue) {
        ContentValues cv = new ContentValues();

        for (String column : map.keySet()) {
            cv.put(column, map.get(column));
        }

        mContext.getContentResolver().update(getUriForTable(dataTable.getTableName()), cv, whereColumn + " = ?",
                new String[]{String.valueOf(whereValue)});
    }

    /**
     * Finds a row from the provided list that has the element matching the whereval for the key whereColumn in the hash table.
     *
     * @param dataRows    List of rows.
     * @param whereColumn The column we use to determine which row to replace.
     * @param whereValue  The value we use for determining which row to replace.
     * @return A row which contains the key value attribute.
     */
    protected DataRow findRow(List<DataRow> dataRows, String whereColumn, String whereValue) {
        for (DataRow dataRow : dataRows) {
            if (dataRow.get(whereColumn) == null) {
                if (whereValue == null) {
                    return dataRow;
                }
            } else if (dataRow.get(whereColumn).equals(whereValue)) {
                return dataRow;
            }
        }
        return null;
    }

    /**
     * Finds a value specified by the parameters in what is stored in the database.
     *
     * @param dbTableName  The table to query.
     * @param whereColumn  The column we use to determine which row to retrieve the value from.
     * @param whereValue   The value we use for determining which row to retrieve the value from.
     * @param wantedColumn The name of the column where the value to retrieve is.
     * @return A value specified by the specified column from the row specified by the whereColumn whereValue specification.
     */
    protected String getProviderValue(String dbTableName, String whereColumn, String whereValue, String wantedColumn) {
        Cursor contentProviderCursor = null;
        try {
            contentProviderCursor = mContext.getContentResolver().query(getUriForTable(dbTableName), new String[]{wantedColumn},
                    whereColumn + " = ?", new String[]{String.valueOf(whereValue)}, null);
            if (contentProviderCursor != null) {
                if (contentProviderCursor.moveToNext()) {
                    return contentProviderCursor.getString(0);
                }
            }
        } finally {
            if (contentProviderCursor != null) {
                contentProviderCursor.close();
            }
        }
        return null;
    }

    /**
     * Returns a DataRow Hash table from a cursor result, by mapping the columns from the cursor to the KeyValues in the hash table.
     * Can be set to work with Uri which doesnt include "_id" in it select statement. Cursor index and column index is used to accomplish
     * getting columns from rows. If no columns are set to be retrieved from the cursor, all rows will be empty.
     *
     * @param contentProviderCursor Content provider cursor from which the columns will be retrieved.
     * @param dataTable             The DataTable that will be used as a template for which columns and table name to use.
     */
    private DataRow getDataRow(Cursor contentProviderCursor, DataTable dataTable) {
        DataRow row = new DataRow();
        String[] cols = getColumns(dataTable);

        for (int i = 0; i < cols.length; i++) {
            row.put(cols[i], contentProviderCursor.getString(i));
        }
        return row;
    }

    protected String[] getColumns(DataTable dataTable) {
        String[] columns = mExistingColumnsMap.get(dataTable.getTableName());
        if (columns == null) {
            columns = getExistingColumns(dataTable);
            mExistingColumnsMap.put(dataTable.getTableName(), columns);
        }
        return columns;
    }

    /**
     * Filters out the columns from the input array that exists in the db.
     *
     * @param dataTable The DataTable that will be used as a template for which columns and table name to use.
     * @return The existing columns in the db.
     */
    private String[] getExistingColumns(DataTable dataTable) {
        Uri uri = getUriForTable(dataTable.getTableName());
        Cursor cursor = ProviderUtil.getTableCursor(mContext, uri);
        String[] wantedColumns = dataTable.getColumns();
        if (cursor == null) {
            return wantedColumns;
        }

        List<String> existingColumns = new ArrayList<>();
        for (String wantedCol : wantedColumns) {
            if (cursor.getColumnIndex(wantedCol) != -1) {
                existingColumns.add(wantedCol);
            }
        }
        cursor.close();
        return existingColumns.toArray(new String[existingColumns.size()]);
    }
}
