/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

class CloudPlaceholder {
}
