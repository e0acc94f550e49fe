/*
 * Checked VCardException subtype with an optional detail message.
 */
package com.velnenor.android.vcard.exception;

public class VCardInvalidLineException extends VCardException
{

	public VCardInvalidLineException()
	{

	}

	public VCardInvalidLineException(String message)
	{
		super(message);
	}
}
