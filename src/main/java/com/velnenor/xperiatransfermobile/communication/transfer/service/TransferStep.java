/*
 * Stages of a cloud transfer, kept as CloudIteration state and passed with listener progress,
 * including cancelled and error endings.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

public enum TransferStep {
    INITIAL,
    LOGIN,
    SELECT_TRUSTED_DEVICE,
    ENTER_AUTENTICATION_CODE,
    SELECT_TARGET_DIRECTORY,
    SELECT_DEVICE,
    DOWNLOAD_MANIFEST_FILES,
    MANIFEST_FILES_DOWNLOADED,
    DOWNLOAD_ADDITIONAL_FILES,
    ADDITIONAL_FILES_DOWNLOADED,
    CANCELLED,
    ERROR
}
