package com.velnenor.xperiatransfermobile;

/** Permissions related to XTM. */
public final class Manifest{
  public static final class permission {
    /** Only intended for XTM ContentProvider read. */
    public static final String READ = "com.velnenor.xperiatransfermobile.permission.provider.READ";

    /**
     * Permission names are matched as exact strings. This one sits under a different prefix from
     * READ.
     */
    public static final String RECEIVE_DATA = "com.velnenor.xperiatransfermobile.home.permission.RECEIVE_DATA";

  }
}
