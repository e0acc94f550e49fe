/*
 * Checked VCardNotSupportedException subtype, built with or without a message.
 */
package com.velnenor.android.vcard.exception;

public class VCardNestedException extends VCardNotSupportedException
{
    public VCardNestedException()
    {

    }

    public VCardNestedException(String message)
    {
        super(message);
    }
}
