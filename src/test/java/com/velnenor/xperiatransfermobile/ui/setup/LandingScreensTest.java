/*
 * Checks two entry screens. The landing screen is opened by an intent naming the old device and
 * confirms its type, and the unsupported-devices page offers reading more or sending a link. After
 * each click the test reads the next started activity from the shadow, which hands out started
 * intents one at a time in order.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.about.WebViewActivity;
import com.velnenor.xperiatransfermobile.ui.setup.ios.IOSSelectSourceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LandingScreensTest {

    @Test
    public void landingConfirmsTheIphoneAndGoesOn() {
        // Mounted storage and the storage and camera permissions are set before the landing screen
        // is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntentLandingScreenActivity.class)
                .putExtra("com.velnenor.xperiatransfermobile.intent.extra.OLD_DEVICE", 3);
        IntentLandingScreenActivity landing = Robolectric.buildActivity(IntentLandingScreenActivity.class, intent)
                .setup().get();
        assertEquals(landing.getString(R.string.device_type_ios),
                ((TextView) landing.findViewById(R.id.device_type)).getText().toString());
        assertTrue(landing.findViewById(R.id.next_button).isEnabled());

        landing.findViewById(R.id.next_button).performClick();
        assertEquals(IOSSelectSourceActivity.class.getName(),
                shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        // Each getNextStartedActivity consumes one intent, so this check sees only the
        // wrong-device click's intent and not the earlier one.
        landing.findViewById(R.id.wrong_device_button).performClick();
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unsupportedDevicesPageOffersReadingAndMailing() {
        UnsupportedDevicesActivity page = Robolectric.buildActivity(UnsupportedDevicesActivity.class).setup().get();
        page.findViewById(R.id.read_more_button).performClick();
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        page.findViewById(R.id.send_link_button).performClick();
        // The send-link button must start a chooser whose wrapped EXTRA_INTENT uses ACTION_SENDTO,
        // so only apps handling that action are offered.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SENDTO,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
