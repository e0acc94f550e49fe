/*
 * Registers two icon URI patterns on the inherited static matcher, so the base home-icon provider
 * can resolve icon requests for this authority.
 */
package com.velnenor.xperiatransfermobile;

import com.velnenor.libxtadditionals.home.HomeIconProviderBase;

/**
 * Content provider used to provide shortcut icon.
 */
public class ShortcutIconProvider extends HomeIconProviderBase {
    static {
        // Match code 1 is the bare icons path; code 2 is icons followed by one numeric segment,
        // since # matches digits only.
        sUriMatcher.addURI("com.velnenor.xperiatransfermobile.ShortcutIconProvider", "icons", 1);
        sUriMatcher.addURI("com.velnenor.xperiatransfermobile.ShortcutIconProvider", "icons/#", 2);
    }
}
