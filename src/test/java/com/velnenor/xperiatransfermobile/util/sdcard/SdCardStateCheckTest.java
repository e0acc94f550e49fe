/*
 * Tests SdCardStateCheck. checkSdCardState reads the battery from the sticky
 * ACTION_BATTERY_CHANGED broadcast before it looks at the card. isExternalPermissionGranted
 * decides from a document tree URI whether it names a removable volume.
 */
package com.velnenor.xperiatransfermobile.util.sdcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * SD-card state: the battery check comes first, then the card itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SdCardStateCheckTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The scale is 100, so level is a percentage; plugged 0 means not charging.
     */
    private void battery(int level, int plugged) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    @Test
    public void lowBatteryIsReportedBeforeTheMissingCardUnlessCharging() {
        // At 5 percent and unplugged, the battery check answers before the card is looked at.
        battery(5, 0);
        assertEquals(SdCardStateCheck.SdCardState.BATTERY_LEVEL_LOW,
                SdCardStateCheck.checkSdCardState(context));

        // The same level on AC power passes the battery check, so the missing card is reported
        // instead.
        battery(5, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(SdCardStateCheck.SdCardState.NO_SD_CARD,
                SdCardStateCheck.checkSdCardState(context));

        // At 80 percent the battery passes even without a charger.
        battery(80, 0);
        assertEquals(SdCardStateCheck.SdCardState.NO_SD_CARD,
                SdCardStateCheck.checkSdCardState(context));
    }

    @Test
    public void onlyAChosenExternalVolumeCountsAsTheSdCard() {
        // A tree whose volume id is 1234-5678 counts as the card, primary does not, and null gives
        // false instead of throwing.
        assertTrue(SdCardStateCheck.isExternalPermissionGranted(
                "content://com.android.externalstorage.documents/tree/1234-5678%3A"));
        assertFalse(SdCardStateCheck.isExternalPermissionGranted(
                "content://com.android.externalstorage.documents/tree/primary%3A"));
        assertFalse(SdCardStateCheck.isExternalPermissionGranted(null));
    }
}
