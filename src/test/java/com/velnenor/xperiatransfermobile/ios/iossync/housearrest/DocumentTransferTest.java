/*
 * Checks DocumentTransfer.isAppSupported against app entries built as Playlist objects with a
 * bundle id and a display name. An ordinary id passes. An id under the Apple or a cloud-storage
 * prefix in any letter case, an empty id and a null entry are all refused.
 */
package com.velnenor.xperiatransfermobile.ios.iossync.housearrest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnenor.xperiatransfermobile.ios.playlists.Playlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Which apps of the iPhone's app list have their documents copied over house arrest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DocumentTransferTest {

    @Test
    public void skipsAppleAndCloudStorageAppsWhateverTheirCase() {
        assertTrue(DocumentTransfer.isAppSupported(new Playlist("com.example.notes", "Notes", null)));
        assertFalse(DocumentTransfer.isAppSupported(new Playlist("com.apple.Pages", "Pages", null)));
        // The id is all upper case, so the prefix test must ignore case to refuse it.
        assertFalse(DocumentTransfer.isAppSupported(new Playlist("COM.GETDROPBOX.DROPBOX", "Dropbox", null)));
        assertFalse(DocumentTransfer.isAppSupported(new Playlist("", "Nameless", null)));
        assertFalse(DocumentTransfer.isAppSupported(null));
    }
}
