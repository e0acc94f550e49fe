/*
 * Checked exception under VCardNotSupportedException, created with or without a detail message.
 */
package com.velnenor.android.vcard.exception;

public class VCardAgentNotSupportedException extends VCardNotSupportedException
{
    public VCardAgentNotSupportedException()
    {

    }

    public VCardAgentNotSupportedException(String message)
    {
        super(message);
    }
}
