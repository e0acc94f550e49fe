package com.velnenor.xperiatransfermobile.util;

/**
 * Build-time switches for optional behaviour.
 */
public class FeatureFlags {

    public static final boolean FLUSH_DATA = true;

    public static final boolean QR_SCREEN_TRACKING = false;
}
