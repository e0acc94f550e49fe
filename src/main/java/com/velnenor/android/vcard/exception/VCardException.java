/*
 * Root checked exception here, optionally carrying a detail message.
 */
package com.velnenor.android.vcard.exception;

public class VCardException extends Exception
{

    public VCardException()
    {

    }

    public VCardException(String message)
    {
        super(message);
    }
}
