/*
 * Checked exception under VCardInvalidLineException, created with or without a detail message.
 */
package com.velnenor.android.vcard.exception;

public class VCardInvalidCommentLineException extends VCardInvalidLineException
{
    public VCardInvalidCommentLineException()
    {

    }

    public VCardInvalidCommentLineException(String message)
    {
        super(message);
    }
}
