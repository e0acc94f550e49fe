/*
 * Contract for a content item: its content type, a selected-for-transfer flag and a
 * permission-denied flag.
 */
package com.velnenor.xperiatransfermobile.content;

public interface IContentInformation {
    Content getContentType();

    void setSelectedForTransfer(boolean selectedForTransfer);

    boolean isPermissionDenied();

    void setPermissionDenied(boolean isPermissionDenied);

}
