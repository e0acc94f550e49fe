/*
 * Exercises two content providers through Robolectric. The status provider is queried in-process,
 * then through its binder transport as if by another app, where the read permission alone decides
 * between an answer and a SecurityException. The icon provider serves a blob written straight into
 * its database. Each test registers the provider it needs itself. The cross-app test swaps in an
 * activity-manager shadow so that URI grants cannot let the query through.
 */
package com.velnenor.xperiatransfermobile.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IActivityManager;
import android.content.AttributionSource;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentProvider;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.permission.IPermissionChecker;

import com.velnenor.libxtadditionals.home.ShortcutIconDbOpenHelper;
import com.velnenor.xperiatransfermobile.ShortcutIconProvider;
import com.velnenor.xperiatransfermobile.XtmContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    @Test
    public void statusProviderAnswersOneRowInTheAskedOrder() {
        // Registers the provider under the contract's authority so the resolver query below
        // reaches it; the three reads that follow use the projection's order, not any fixed column
        // order of the provider.
        Robolectric.setupContentProvider(XtmContentProvider.class, XtmContract.AUTHORITY);
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                XtmContract.CONTENT_URI,
                new String[]{"available_transfer_types", "version", "sd_card_backup_found"},
                null, null, null);
        // A single status row is expected, and moveToFirst must succeed before any column is read.
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        // Wi-Fi Direct, LAN, WPS display and WPS are all available: 1 | 2 | 4 | 8.
        assertEquals(15, c.getInt(0));
        assertEquals(1, c.getInt(1));
        // The flag is read as a string, so the provider must return the text false rather than a
        // number.
        assertEquals("false", c.getString(2));
        c.close();
    }

    /** The platform's activity manager here holds no URI grants, so it refuses every URI permission check. */
    @Implements(ActivityManager.class)
    public static class ShadowNoUriGrants extends ShadowActivityManager {
        @Implementation
        protected static IActivityManager getService() {
            // Every other method of the proxy returns null; the proxy matches only on the method
            // name, so every overload of checkUriPermission is denied.
            return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                    new Class<?>[]{IActivityManager.class}, (proxy, method, args) ->
                            method.getName().equals("checkUriPermission") ? PackageManager.PERMISSION_DENIED : null);
        }
    }

    @Test
    @Config(shadows = ShadowNoUriGrants.class)
    public void statusProviderAnswersAnotherAppOnlyWithTheReadPermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Lets the permission checker start; for a permission without an app op it answers from the
        // permissions granted to the caller, not from this service.
        ShadowServiceManager.addBinderService(Context.PERMISSION_CHECKER_SERVICE, IPermissionChecker.class,
                ReflectionHelpers.createNullProxy(IPermissionChecker.class));
        // Another app's query reaches the provider, set up from the manifest, through its binder.
        IContentProvider transport = Robolectric.buildContentProvider(XtmContentProvider.class)
                .create().get().getIContentProvider();
        // A caller with the provider's own uid passes the platform's read check without any
        // permission, so the pid and uid are shifted by one to make the query come from another
        // app; the binder identity and the attribution source both carry these same ids.
        int otherPid = Process.myPid() + 1;
        int otherUid = Process.myUid() + 1;
        ShadowBinder.setCallingPid(otherPid);
        ShadowBinder.setCallingUid(otherUid);
        AttributionSource other = new AttributionSource.Builder(otherUid).setPid(otherPid)
                .setPackageName("com.example.other").build();
        String[] projection = {"version"};
        // Without the permission the transport must throw SecurityException; if the query returns
        // instead, fail ends the test.
        try {
            transport.query(other, XtmContract.CONTENT_URI, projection, null, null);
            fail("query without " + XtmContract.PERMISSION + " answered");
        } catch (SecurityException expected) {
        }
        // The permission is granted to exactly that pid and uid, so the same query through the
        // same transport now answers.
        shadowOf(app).grantPermissions(otherPid, otherUid, XtmContract.PERMISSION);
        Cursor c = transport.query(other, XtmContract.CONTENT_URI, projection, null, null);
        assertTrue(c.moveToFirst());
        // Column 0 is version because the projection names only that column.
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void shortcutIconProviderServesAStoredIcon() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ShortcutIconProvider.class,
                "com.velnenor.xperiatransfermobile.ShortcutIconProvider");
        // Any byte array would do here: the icon is compared byte for byte and never decoded.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        ContentValues row = new ContentValues();
        row.put(ShortcutIconDbOpenHelper.ICON_COLUMN, png);
        // The row is written straight into the helper's database, bypassing the provider, and
        // insert's row id becomes the last path segment of the query URI; for example, id 1 gives
        // .../icons/1.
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
