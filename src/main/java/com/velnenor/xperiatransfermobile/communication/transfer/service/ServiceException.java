/*
 * Checked exception that adds nothing to Exception; only the no-argument constructor exists.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

public class ServiceException extends Exception {

}
