/*
 * Wraps the library's Encryption so both constructors pass XTConstants.TEST_VERSION to the
 * superclass as its version argument.
 */
package com.velnenor.xperiatransfermobile.content.encryption;

import com.velnenor.xperiatransfermobile.util.XTConstants;

public class Encryption extends com.velnenor.libxtadditionals.Encryption {
    public Encryption() {
        super(XTConstants.TEST_VERSION);
    }

    /**
     * The caller's aes bytes go unchanged to the superclass, ahead of that same version argument.
     */
    public Encryption(byte[] aes) {
        super(aes, XTConstants.TEST_VERSION);
    }
}
