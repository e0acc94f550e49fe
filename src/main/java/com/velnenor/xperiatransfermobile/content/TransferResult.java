/*
 * Transfer outcome values; code using ordinals depends on this declaration order.
 */
package com.velnenor.xperiatransfermobile.content;

public enum TransferResult {
    SUCCESS /* success is 0*/,
    FAILED_GENERIC,
    FAILED_NOT_ENOUGH_SPACE,
    FAILED_CONTENT_TOO_LARGE,
    FAILED_NOT_DATA,
    INVALID_ACCESS_TOKEN
}
