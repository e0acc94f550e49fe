/*
 * Receives the key map from CloudKeyLoader, which is null when fetching failed.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

import java.util.Map;

public interface CloudKeysListener
{
    void onKeys(Map<String, String> keys);
}
