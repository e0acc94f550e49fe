/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.mux;

class UnusedPlaceholder {}
