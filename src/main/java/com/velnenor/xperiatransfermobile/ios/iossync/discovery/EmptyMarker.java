/*
 * Declares a package-private class with no members or behavior.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.discovery;

class EmptyMarker {
}
