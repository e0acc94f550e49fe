/*
 * Declares an empty package-private class with no members.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.app;

class IosSyncStub {
}
