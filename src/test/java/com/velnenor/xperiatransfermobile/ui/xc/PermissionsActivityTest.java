/*
 * Opens the permissions screen by an explicit component name, with a content-type list, and checks
 * the single permission request it makes during setup. It then feeds back a result for every
 * requested permission and expects the screen to finish and send a completion broadcast.
 */
package com.velnenor.xperiatransfermobile.ui.xc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PermissionsActivityTest {

    @Test
    public void asksForThePermissionsAndReportsWhenDone() {
        // Started by the backup agent by its component name, asking for contacts as well.
        Intent intent = new Intent().setComponent(new ComponentName("com.velnenor.xperiatransfermobile",
                "com.velnenor.xperiatransfermobile.ui.xc.PermissionsActivity"))
                .putExtra("contentTypesStr", "contacts");
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
        // The request made during setup must include storage and phone-state, alongside whatever
        // the contacts type adds.
        List<String> asked = java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertTrue(asked.contains(Manifest.permission.READ_PHONE_STATE));

        // A new int array is all zeros, which is PERMISSION_GRANTED for every requested
        // permission.
        activity.onRequestPermissionsResult(123, asked.toArray(new String[0]),
                new int[asked.size()]);
        assertTrue(activity.isFinishing());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The completion is read from the last broadcast the application sent.
        assertEquals("permissionsActivityCompleted", sent.get(sent.size() - 1).getAction());
    }
}
