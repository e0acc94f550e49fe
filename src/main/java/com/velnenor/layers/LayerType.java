package com.velnenor.layers;

/**
 * Enum used as identifier for class Layers.
 */
public enum LayerType {
    /**
     * Each value stands for exactly one class, which the casts on getType rely on.
     */
    BACKGROUND,
    ARTISTIC
}
