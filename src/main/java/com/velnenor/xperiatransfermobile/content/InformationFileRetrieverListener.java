/*
 * Callback contract for reading an information file: expiration info, metadata as string pairs, or
 * metadata failure.
 */
package com.velnenor.xperiatransfermobile.content;

import com.velnenor.xperiatransfermobile.communication.cloudaccess.ExpirationInfo;

import java.util.Map;

public interface InformationFileRetrieverListener {

    void onFileRetrieved(ExpirationInfo expirationInfo);
    void onMetadataRetrieved(Map<String, String> map);
    void onMetadataRetrieveFailed();

}
