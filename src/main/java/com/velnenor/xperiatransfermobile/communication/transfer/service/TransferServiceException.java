/*
 * Checked exception type with no message, cause or fields.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

public class TransferServiceException extends Exception {}
