/*
 * Holds one contact data row as a mimetype plus a map of named columns, and turns it into provider
 * operations. The map holds DataColumn values, each filling one typed slot. addInsertOperation
 * adds an insert tied to a raw contact, either by id or by a back reference to an earlier
 * operation in the same batch. getAssertQuery builds a check that no matching row exists yet. Both
 * read the shared mimetype and map, so these must be filled first.
 */
package com.velnenor.xperiatransfer.libxt.v2;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Holds data for a single contact ContactsContract.Data entity, joined to the contact via a
 * RAW_CONTACT_ID field referencing ContactsContract.RawContact entity.
 *
 */
public class ContactEntity
{
	/** MIMETYPE for this ContactsContract.Data entity, MUST be set before addInsertOperation() is called */
	public String mimetype;
	/** Container for contact data */
	public Map<String, DataColumn> dataColumns;

	/**
	 * With an empty mimetype and an empty map, addInsertOperation adds nothing until both are
	 * filled.
	 */
	public ContactEntity() {
		super();
		mimetype = "";
		dataColumns = new HashMap<String, ContactEntity.DataColumn>();
	}

	/** Container class for ContactEntity data */
	public static class DataColumn {
		public Long longValue;
		public Double doubleValue;
		public String stringValue;
		public byte blobValue[];

		public DataColumn() {
			longValue = null;
			doubleValue = null;
			stringValue = null;
			blobValue = null;
		}

		/**
		 * Slots are checked in a fixed order: long, double, string, then blob. The first non-null
		 * slot wins, and the add helpers set only one slot each.
		 */
		public Object getValueObject() {
			if (longValue != null) return longValue;
			if (doubleValue != null) return doubleValue;
			if (stringValue != null) return stringValue;
			if (blobValue != null) return blobValue;
			return null;
		}

		/**
		 * A blob-only column returns null here, so getAssertQuery leaves it out of the selection.
		 */
		public String asStringValue() {
			if (longValue != null) return longValue.toString();
			if (doubleValue != null) return doubleValue.toString();
			if (stringValue != null) return stringValue;
			return null;
		}
	}

	/** Constructs a ContentProviderOperation for insertion of this object into ContactsContract.Data */
	public void addInsertOperation(ArrayList<ContentProviderOperation> opsList, long associatedRawContactId,
				boolean associateWithBackReference)
	{
		// Any exception is swallowed, and the list gets no new operation because build and add
		// come last.
		try {
			if (mimetype.length() > 0 && dataColumns.size() > 0) {
				ContentProviderOperation.Builder insertOp = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				// A back reference treats the id as the index of an earlier operation in the same
				// batch. For example, 0 takes the id produced by the first operation. The value is
				// cast to int.
				if (associateWithBackReference) {
					insertOp.withValueBackReference(Data.RAW_CONTACT_ID, (int)associatedRawContactId);
				}
				else {
					insertOp.withValue(Data.RAW_CONTACT_ID, Long.valueOf(associatedRawContactId));
				}
				insertOp.withValue(Data.MIMETYPE, mimetype);
				for (Map.Entry<String, DataColumn> entry : dataColumns.entrySet()) {
					insertOp.withValue(entry.getKey(), entry.getValue().getValueObject());
				}
				opsList.add(insertOp.build());
			}
		}
		catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Expecting zero matching rows makes the whole batch fail if an identical row already exists.
	 * Returns null if building fails.
	 */
	public ArrayList<ContentProviderOperation> getAssertQuery() {
		try {
			ArrayList<ContentProviderOperation> opsList = null;
			ArrayList<String> selectionArgs = new ArrayList<String>();
			String selectionString = Data.MIMETYPE + " = ?";
			selectionArgs.add(mimetype);
			for (Map.Entry<String, DataColumn> entry : dataColumns.entrySet()) {
				String columnName = entry.getKey();
				String columnValue = entry.getValue().asStringValue();
				if (columnValue != null) {
					// For example, a mimetype with two string columns gives "mimetype = ? AND c1 =
					// ? AND c2 = ?" with three arguments in that order. Column names are joined in
					// as written, and map order decides clause order.
					selectionString += " AND " + columnName + " = ?";
					selectionArgs.add(columnValue);
				}
			}
			ContentProviderOperation.Builder assertOp = ContentProviderOperation.newAssertQuery(Data.CONTENT_URI);
			assertOp.withSelection(selectionString, selectionArgs.toArray(new String[selectionArgs.size()]));
			assertOp.withExpectedCount(0);
			opsList = new ArrayList<ContentProviderOperation>();
			opsList.add(assertOp.build());
			return opsList;
		} catch (Exception e) {
			// Ignored
		}
		return null;
	}

	/**
	 * Null or empty names and null values are dropped. A repeated name replaces the earlier value.
	 */
	private void addColumn(String columnName, DataColumn columnValue) {
		if (columnName != null && !columnName.isEmpty() && columnValue != null) {
			dataColumns.put(columnName, columnValue);
		}
	}

	private void addLong(String columnName, long longValue) {
		DataColumn dataColumn = new DataColumn();
		dataColumn.longValue = Long.valueOf(longValue);
		addColumn(columnName, dataColumn);
	}

	private void addDouble(String columnName, double doubleValue) {
		DataColumn dataColumn = new DataColumn();
		dataColumn.doubleValue = Double.valueOf(doubleValue);
		addColumn(columnName, dataColumn);
	}

	private void addString(String columnName, String stringValue) {
		if (stringValue != null) {
			DataColumn dataColumn = new DataColumn();
			dataColumn.stringValue = new String(stringValue);
			addColumn(columnName, dataColumn);
		}
	}

	private void addBlob(String columnName, byte blobValue[]) {
		// Null or empty blobs are not stored. The array is copied, so later changes by the caller
		// do not reach the stored value.
		if (blobValue != null && blobValue.length > 0) {
			DataColumn dataColumn = new DataColumn();
			dataColumn.blobValue = new byte[blobValue.length];
			System.arraycopy(blobValue, 0, dataColumn.blobValue, 0, blobValue.length);
			addColumn(columnName, dataColumn);
		}
	}
}
