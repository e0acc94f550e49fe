package com.velnenor.libxtadditionals;

/**
 * Permission group.
 */
public final class Manifest$permission {
    /**
     * Name of the permission for receiving data.
     */
    public static final String RECEIVE_DATA =
            "com.velnenor.libxtadditionals.home.permission.RECEIVE_DATA";
}
