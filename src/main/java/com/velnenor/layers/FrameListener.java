package com.velnenor.layers;

/**
 * The layers here ignore indexes at or past their frame count.
 */
public interface FrameListener {

    /**
     * Asks the instance to display the frame at the given index.
     */
    void applyFrame(int index);
}
