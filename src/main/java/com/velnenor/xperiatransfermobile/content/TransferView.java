/*
 * A view that shows loading, can be enabled or disabled, and reports its content type.
 */
package com.velnenor.xperiatransfermobile.content;

public interface TransferView {
    void setLoading(boolean visible);

    void setEnabled(boolean enabled);

    ContentType2 getContentType();
}
