/*
 * Declares one no-argument callback, onTaskRemoved, for implementers to supply.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

public interface OnTaskRemovedListener {

    void onTaskRemoved();
}
