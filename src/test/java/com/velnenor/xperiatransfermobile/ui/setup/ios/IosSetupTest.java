package com.velnenor.xperiatransfermobile.ui.setup.ios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.EditText;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.transfer.service.ICloudConnectionService;
import com.velnenor.xperiatransfermobile.ui.dialog.ProgressDialog;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class IosSetupTest {

    private static Intent next(Activity activity, Class<?> wanted) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && wanted.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Only the maker's own phones receive from an iPhone: take the first make the app accepts. */
    private static void beReceivingDevice() {
        for (DeviceManager.Manufacturer make : DeviceManager.Manufacturer.values()) {
            ShadowBuild.setManufacturer(make.name().toLowerCase());
            if (!DeviceManager.isSenderOnly()) {
                return;
            }
        }
    }

    @Test
    public void cableChoiceOpensPairing() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IOSSelectSourceActivity select = Robolectric.buildActivity(IOSSelectSourceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        select.findViewById(R.id.device_mode_ios).findViewById(R.id.button_layout).performClick();
        assertNotNull(next(select, PairingActivity.class));
        assertEquals(1, AppPreferences.getTransferType(select));
    }

    @Test
    public void pairingAsksForTheChargerOnLowBattery() {
        beReceivingDevice();
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100));
        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class).setup().get();
        // No iPhone yet: the cable animation asks to connect one.
        assertNotNull(pairing.findViewById(R.id.usb_cable_pair_animation));
        pairing.onNextClick(null);
        assertNotNull(next(pairing, ConnectChargerActivity.class));
    }

    @Test
    public void iCloudSignInHandsTheAccountToTheConnectionService() {
        ICloudSignInActivity signIn = Robolectric.buildActivity(ICloudSignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.username)).setText("user@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("secret");
        signIn.onNext(null);
        Intent service = shadowOf(signIn).getNextStartedService();
        assertEquals(ICloudConnectionService.class.getName(), service.getComponent().getClassName());
        // The sign-in waits on the service, which talks to iCloud.
        assertTrue(signIn.getCurrentDialog() instanceof ProgressDialog);
    }
}
