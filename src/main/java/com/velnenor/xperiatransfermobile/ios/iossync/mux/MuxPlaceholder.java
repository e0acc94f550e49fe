/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.mux;

class MuxPlaceholder {
}
