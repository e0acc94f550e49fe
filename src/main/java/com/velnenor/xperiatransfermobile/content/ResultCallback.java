/*
 * Receives a failed file, a per-file result map, and a final completion signal.
 */
package com.velnenor.xperiatransfermobile.content;

import com.velnenor.xperiatransfermobile.communication.cloud.FileDescriptor2;

import java.util.Map;

public interface ResultCallback {
    void onFailure(FileDescriptor2 file);
    void onResult(Map<String, String> file);
    void onDone();
}
