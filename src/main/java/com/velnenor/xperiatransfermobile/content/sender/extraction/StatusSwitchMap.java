/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction;

class StatusSwitchMap {
}
