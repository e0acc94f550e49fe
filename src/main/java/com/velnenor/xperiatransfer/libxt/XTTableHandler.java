package com.velnenor.xperiatransfer.libxt;

/**
 * Called from native code with each row of a merged table.
 */
public interface XTTableHandler {
    int handleRow(XTRow row);
}
