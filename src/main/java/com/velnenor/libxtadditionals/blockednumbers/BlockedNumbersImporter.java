package com.velnenor.libxtadditionals.blockednumbers;

import android.net.Uri;

import com.velnenor.libxtadditionals.DataRow;
import com.velnenor.libxtadditionals.DatabaseContentImporter;
import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.LibOperationListener;

import java.util.List;

import org.w3c.dom.Document;

/**
 * Class used to import the previously parsed blocked numbers entries.
 */
public class BlockedNumbersImporter extends DatabaseContentImporter {

    private List<DataRow> mBlockedNumbers;

    /**
     * Creates a new {@link BlockedNumbersImporter} instance used to import blocked numbers.
     *
     * @param encryption The {@link Encryption} object used in the process of importing the blocked
     *            numbers.
     * @param operationListener The {@link LibOperationListener} used to notify changes on the state
     *            of the import.
     * @see Encryption Encryption
     * @see LibOperationListener LibOperationListener
     */
    public BlockedNumbersImporter(Encryption encryption, LibOperationListener operationListener) {
        super(encryption, operationListener);
    }

    @Override
    protected void getDataTables(Document xmldoc) {
        mBlockedNumbers = getDataRows(xmldoc, BlockedNumbersDataTable.BLOCKED);
    }

    @Override
    protected void startImport() {

        // Only a null list fails the import. An empty list skips the loop and finishes with
        // success.
        if (mBlockedNumbers == null) {
            LibLog.e("List of blocked numbers is empty.");
            importFinished(false);
            return;
        }

        // Existing rows are read once, before the loop. Rows inserted below are not added to
        // dbRows, so duplicates within the imported list are not matched against each other.
        List<DataRow> dbRows = getExistingRows(BlockedNumbersDataTable.BLOCKED);

        for (DataRow row : mBlockedNumbers) {

            // Cancellation is checked before each row. Rows already inserted stay in the provider
            // when the import stops.
            if (mIsCancelled) {
                LibLog.d("Import of blocked numbers is cancelled");
                importCancelled();
                return;
            }

            if (!isExistingRow(row, dbRows, BlockedNumbersDataTable.BLOCKED)) {
                insert(row, BlockedNumbersDataTable.BLOCKED);
            }

            // Progress advances by one for every row, whether it was inserted or skipped as
            // existing.
            mImportListener.onOperationProgress(1);
        }

        LibLog.i("Import of blocked numbers is completed.");
        importFinished(true);
    }

    /**
     * Returns {@link BlockedNumbersUtil#getBlockedNumbersUriForTable(String)} to the caller.
     */
    @Override
    protected Uri getUriForTable(String table) {
        return BlockedNumbersUtil.getBlockedNumbersUriForTable(table);
    }
}
