/*
 * Single check that ContentItem calls on its type-specific extra, zeroing its progress count when
 * the extra reports valid.
 */
package com.velnenor.xperiatransfermobile.content;

public interface Validatable {
    public boolean isValid();
}
