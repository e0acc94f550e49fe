package com.velnenor.xperiatransfermobile.util;

/**
 * This enum is used to indicate which signature this application was built with.
 */
public enum Signatures {
    /**
     * Platform key signature, live key.
     */
    SOMC_PLATFORM_LIVE,
    /**
     * Platform key signature, older/development key.
     */
    SOMC_PLATFORM_TEST,
    /**
     * Android platform key signature.
     */
    ANDROID_PLATFORM_TEST,
    /**
     * Unknown signature, i.e. not any above.
     */
    UNKNOWN
}
