/*
 * Checked VCardException subtype, built with or without a detail message.
 */
package com.velnenor.android.vcard.exception;

public class VCardVersionException extends VCardException
{

    public VCardVersionException()
    {

    }

    public VCardVersionException(String message)
    {
        super(message);
    }
}
