package com.velnenor.xperiatransfer.libxt.v2;

/**
 * Receives each contact of a contact callback output, filled into the StructuredContactData that
 * was handed to the native side.
 */
public interface ContactCallback {
	void onContact(StructuredContactData contactData);
}
