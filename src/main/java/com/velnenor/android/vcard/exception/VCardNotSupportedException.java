/*
 * Checked VCardException subtype that two exceptions here extend, with optional message.
 */
package com.velnenor.android.vcard.exception;

public class VCardNotSupportedException extends VCardException
{
    public VCardNotSupportedException()
    {

    }

    public VCardNotSupportedException(String message)
    {
        super(message);
    }
}
