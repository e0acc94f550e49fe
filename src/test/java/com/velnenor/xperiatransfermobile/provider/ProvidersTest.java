package com.velnenor.xperiatransfermobile.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.libxtadditionals.home.ShortcutIconDbOpenHelper;
import com.velnenor.xperiatransfermobile.ShortcutIconProvider;
import com.velnenor.xperiatransfermobile.XtmContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    @Test
    public void statusProviderAnswersOneRowInTheAskedOrder() {
        Robolectric.setupContentProvider(XtmContentProvider.class, XtmContract.AUTHORITY);
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                XtmContract.CONTENT_URI,
                new String[]{"available_transfer_types", "version", "sd_card_backup_found"},
                null, null, null);
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        // Wi-Fi Direct, LAN, WPS display and WPS are all available: 1 | 2 | 4 | 8.
        assertEquals(15, c.getInt(0));
        assertEquals(1, c.getInt(1));
        assertEquals("false", c.getString(2));
        c.close();
    }

    @Test
    public void shortcutIconProviderServesAStoredIcon() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ShortcutIconProvider.class,
                "com.velnenor.xperiatransfermobile.ShortcutIconProvider");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        ContentValues row = new ContentValues();
        row.put(ShortcutIconDbOpenHelper.ICON_COLUMN, png);
        long id = new ShortcutIconDbOpenHelper(app).getWritableDatabase()
                .insert(ShortcutIconDbOpenHelper.ICON_TABLE, null, row);

        Cursor c = app.getContentResolver().query(Uri.parse(
                "content://com.velnenor.xperiatransfermobile.ShortcutIconProvider/icons/" + id),
                new String[]{ShortcutIconDbOpenHelper.ICON_COLUMN}, null, null, null);
        assertTrue(c.moveToFirst());
        assertArrayEquals(png, c.getBlob(0));
        c.close();
    }
}
