/*
 * Names four iCloud media kinds: music, photos, videos and documents.
 */
package com.velnenor.xperiatransfermobile.communication.transfer.service;

public enum ICloudMedia {
    MUSIC,
    PHOTOS,
    VIDEOS,
    DOCUMENTS
}
