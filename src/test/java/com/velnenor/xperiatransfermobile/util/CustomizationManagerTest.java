package com.velnenor.xperiatransfermobile.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Region rules: a China SIM restricts the region, switches to the Baidu store and asks for the
 * traffic cost disclaimer until it is accepted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CustomizationManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void insertSim(String operator) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator(operator);
        CustomizationManager.setIsChinaSimCardInserted(context);
    }

    @Test
    public void chinaSimRestrictsTheRegionUntilTheDisclaimerIsAccepted() {
        insertSim("46001");
        assertTrue(CustomizationManager.isRestrictedRegion(context));
        assertTrue(CustomizationManager.shouldUseBaiduStore(context));
        assertTrue(CustomizationManager.shouldXtCloudBeDisabled(context));
        assertTrue(CustomizationManager.shouldShowCTADataDisclaimer(context));

        AppPreferences.setCtaDataDisclaimer(context, true);
        assertFalse(CustomizationManager.shouldShowCTADataDisclaimer(context));
        assertTrue(CustomizationManager.isRestrictedRegion(context));
    }

    @Test
    public void otherSimsLeaveTheRegionOpen() {
        insertSim("46001");
        // A new check with another SIM clears the earlier China flag.
        insertSim("24001");
        assertFalse(CustomizationManager.isRestrictedRegion(context));
        assertFalse(CustomizationManager.shouldUseBaiduStore(context));
        assertFalse(CustomizationManager.shouldShowCTADataDisclaimer(context));
        // Too short an operator code is not read as a China SIM either.
        insertSim("460");
        assertFalse(CustomizationManager.isRestrictedRegion(context));
    }
}
