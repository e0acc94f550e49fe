package com.velnenor.xperiatransfermobile.util;

/**
 * A SignatureUtil operation (signing / verification) listener interface.
 */
public interface SignatureOperationListener {

    /**
     * Called when the signature verification is done.
     * @param success {@code true} if the signature verification succeeded, {@code false} otherwise.
     */
    void onSignatureVerified(boolean success);

    /**
     * Called when the file signing is done.
     */
    void onSigningCompleted();
}
