/*
 * Exercises PermissionUtil against permissions granted and denied through the Robolectric
 * application shadow. It covers the mapping from a content type to the runtime permissions it
 * needs, the checks built on that mapping, and the filter that keeps only ungranted permissions.
 * It also covers arePermissionsAllowedAndUpdateContent, which deselects items whose permissions
 * are missing. Each test sets its own grants and denials before the calls it checks.
 */
package com.velnenor.xperiatransfermobile.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Permission checks and requests for the content types.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PermissionUtilTest {

    /**
     * The shadow of this application is where grants and denials are set, and PermissionUtil's
     * checks see them through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deniedContentPermissionIsReportedAndClearsOnceGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        // CONVERSATIONS maps to READ_SMS alone, so this one denial is enough to block it.
        assertArrayEquals(new String[]{Manifest.permission.READ_SMS},
                PermissionUtil.getPermissionForContent(ContentType2.CONVERSATIONS));
        assertTrue(PermissionUtil.arePermissionsDeniedForContent(app, ContentType2.CONVERSATIONS));
        // The permission result is given as an item state: denied gives INITIAL, and granted gives
        // EXTRACTION_DONE.
        assertEquals(ContentItem.ItemState.INITIAL,
                PermissionUtil.getPermissionState(app, ContentType2.CONVERSATIONS));

        // Granting after the denial flips both results with no other step.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        assertFalse(PermissionUtil.arePermissionsDeniedForContent(app, ContentType2.CONVERSATIONS));
        assertEquals(ContentItem.ItemState.EXTRACTION_DONE,
                PermissionUtil.getPermissionState(app, ContentType2.CONVERSATIONS));
    }

    @Test
    public void typesWithoutPermissionsNeverNeedASettingsChange() {
        // WIFI_NETWORKS maps to an empty array, so a list holding only such items never asks for a
        // settings change.
        assertEquals(0, PermissionUtil.getPermissionForContent(ContentType2.WIFI_NETWORKS).length);
        List<ContentItem> items = Collections.singletonList(new ContentItem(ContentType2.WIFI_NETWORKS));
        assertFalse(PermissionUtil.needsSettingsChange(items, app));
    }

    @Test
    public void onlyMissingPermissionsAreRequestedAndDeniedItemsAreDeselected() {
        // Calendar gets both of its permissions and contacts gets neither, so the two items end up
        // on opposite sides.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        String[] wanted = {Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS};
        // Of the two wanted permissions only READ_CONTACTS is ungranted, so it is the only one
        // returned.
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS},
                PermissionUtil.getNotGrantedPermissions(app, wanted));

        ContentItem calendar = new ContentItem(ContentType2.CALENDAR);
        ContentItem contacts = new ContentItem(ContentType2.CONTACTS);
        // One item without its permissions (contacts) is enough to need a settings change.
        assertTrue(PermissionUtil.needsSettingsChange(Arrays.asList(calendar, contacts), app));
        // Some content still has its permissions, so the transfer can go on without the rest.
        assertTrue(PermissionUtil.arePermissionsAllowedAndUpdateContent(Arrays.asList(calendar, contacts), app));
        // The call leaves calendar selected and takes contacts off the transfer.
        assertTrue(calendar.isSelectedForTransfer());
        assertFalse(contacts.isSelectedForTransfer());
        // One DENIED entry makes the whole result false: {GRANTED, DENIED} gives false.
        assertFalse(PermissionUtil.verifyPermissions(new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void contentMissingOneOfItsPermissionsIsDeselected() {
        // READ is denied but WRITE is granted, so calendar misses one of its two permissions.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        ContentItem calendar = new ContentItem(ContentType2.CALENDAR);
        // Enabling the item first shows that the deselection comes from the permission check.
        calendar.setEnabled(true);
        PermissionUtil.arePermissionsAllowedAndUpdateContent(Collections.singletonList(calendar), app);
        assertFalse(calendar.isSelectedForTransfer());
    }
}
