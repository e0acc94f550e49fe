/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.velnenor.xperiatransfermobile.content.receiver.contentimport.backuprestore;

class Placeholder {
}
