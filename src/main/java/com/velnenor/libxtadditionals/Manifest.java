package com.velnenor.libxtadditionals;

/**
 * Library identifiers for Xperia Transfer Additionals.
 */
public final class Manifest {

}
