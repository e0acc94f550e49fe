package com.velnenor.xperiatransfer.libxt.v2;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StructuredContactData {

	/**
	 * Contains a recommendation for the filtering behavior
	 * @see StructuredContactData#getContactCreationBatch(Collection, MimetypeFilterType)
	 */
	public static enum MimetypeFilterType { ExcludeMatches, IncludeMatches }

	/** Container for contact creation data, see RawContacts definition */
	public static class ContactInfo {
		public String accountType;
		public String accountName;
		public boolean starred;
		public ContactInfo() {
			accountType = "";
			accountName = "";
			starred = false;
		}
	}

	/** Raw contact data, see RawContacts definition */
	public ContactInfo contactInfo;
	/** List of contact data entities, see Data definition */
	public List<ContactEntity> dataEntities;
	/** An optional high-resolution contact image */
	public ByteBuffer highresImage;

	public StructuredContactData() {
		contactInfo = new ContactInfo();
		dataEntities = new ArrayList<ContactEntity>();
		highresImage = null;
	}

	/**
	 * Returns first ContactEntity from the internal list with a matching MIMETYPE, returns null if no match is found
	 * @param mimetype
	 * @return
	 */
	public ContactEntity getFirstEntityOfType(String mimetype) {
		for (ContactEntity entity : dataEntities) {
			if (entity.mimetype.equals(mimetype)) return entity;
		}
		return null;
	}

	/**
	 * Returns an opBatch of newly created contacts. Caller is responsible for modifying details, account information
	 * for the insert operation or filter the batch for specific mimetypes, see contactFilter.
	 * Returns null if batch creation fails
	 *
	 * @param contactFilter Optional list of mimetypes to filter when creating the opBatch
	 * @param filterType The type of filter option to use when creating the opBatch
	 * @return ArrayList<ContentProviderOperation>
	 */
	public ArrayList<ContentProviderOperation> getContactCreationBatch(Collection<String> contactFilter, MimetypeFilterType filterType)
	{
		try {
			ArrayList<ContentProviderOperation> opBatch = new ArrayList<ContentProviderOperation>();

			// This raw contact insert must stay at index 0: every data insert below uses back
			// reference 0 to take its RAW_CONTACT_ID from it.
			opBatch.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
						.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, contactInfo.accountType)
						.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, contactInfo.accountName)
						.withValue(ContactsContract.RawContacts.STARRED, Long.valueOf(contactInfo.starred ? 1 : 0))
						.build());
			for (ContactEntity entity : dataEntities) {
				// With a null filter, ExcludeMatches keeps every entity and IncludeMatches keeps
				// none; a null filterType also keeps none.
				if (filterType == MimetypeFilterType.ExcludeMatches) {
					if (contactFilter != null && contactFilter.contains(entity.mimetype)) continue;
					entity.addInsertOperation(opBatch, 0, true);
				}
				else if (filterType == MimetypeFilterType.IncludeMatches) {
					if (contactFilter != null && contactFilter.contains(entity.mimetype)) {
						entity.addInsertOperation(opBatch, 0, true);
					}
				}
			}
			// A batch holding only the raw contact insert is treated as a failure, so a contact
			// with no usable data rows gives null.
			if (opBatch.size() > 1) {
				return opBatch;
			}
		} catch (Exception e) {
			// Ignored
		}
		return null;
	}

	/**
	 * Returns an opBatch that creates a new contact. Caller is responsible for modifying details, account information
	 * Returns null if batch creation fails
	 *
	 * @return ArrayList<ContentProviderOperation>
	 */
	public ArrayList<ContentProviderOperation> getContactCreationBatch() {
		return getContactCreationBatch(null, MimetypeFilterType.ExcludeMatches);
	}

	/** Reset all contact data */
	private void resetContact(String destContactType, String destContactName, int starred) {
		// A null account type or name keeps the current value; any nonzero starred counts as
		// starred.
		if (destContactType != null) contactInfo.accountType = destContactType;
		if (destContactName != null) contactInfo.accountName = destContactName;
		contactInfo.starred = (starred == 0) ? false : true;
		// Entities and the image are discarded, so ContactEntity objects returned earlier no
		// longer belong to this contact.
		dataEntities = null;
		dataEntities = new ArrayList<ContactEntity>();
		highresImage = null;
	}

	private ContactEntity addEntity(String mimetype) {
		if (mimetype != null && !mimetype.isEmpty()) {
			ContactEntity contactEntity = new ContactEntity();
			contactEntity.mimetype = mimetype;
			dataEntities.add(contactEntity);
			return contactEntity;
		}
		return null;
	}

	/**
	 * Keeps the caller's buffer itself, not a copy; a null or already-consumed buffer clears the
	 * image.
	 */
	private void setHighresImage(ByteBuffer imageData) {
		if (imageData != null && imageData.remaining() > 0) {
			highresImage = imageData;
		}
		else {
			highresImage = null;
		}
	}
}
