package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velnenor.xperiatransfermobile.R;

import java.util.List;
import java.util.Locale;

/**
 * {@link CustomizationManager} is utility class for customization related functions:
 * <ul>
 * <li>Isolate device specific customization into this manager class. Don't add
 * device specific code like this one "if (Build.BRAND.equals("docomo")) {..}"
 * in activity class. Instead, add new method to
 * this CustomizationManager and delegate call if necessary. </li>
 * <li>This isolation is
 * useful for a central entry point for catching customer specific requirements.
 * </li>
 * <li>If you intent to add an active/passive listener -> Use delegation
 * pattern.</li>
 * </ul>
 */
public class CustomizationManager {

    private static final String DOCOMO = "docomo";

    private static final int CHINA_MCC_CODE = 460;

    private static final String KDDI = "kddi";

    /**
     * Return True if this is DOCOMO model. False otherwise.
     */
    public static boolean isDocomoModel() {
        return isDocomoModel(Build.BRAND);
    }

    public static boolean isKddiModel() {
        return isKddiModel(Build.BRAND);
    }

    /**
     * Used above.
     */
    public static boolean isDocomoModel(final String brand) {
        // The brand must not be null. Lowercasing with Locale.US keeps the comparison independent
        // of the device language.
        return brand.toLowerCase(Locale.US).equals(DOCOMO);
    }

    public static boolean isKddiModel(final String brand) {
        return brand.toLowerCase(Locale.US).equals(KDDI);
    }

    public static boolean isWiFiTransferMethodSupported() {
        return DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.JELLY_BEAN);
    }

    /**
     * Always the opposite of isWiFiTransferMethodSupported: below Jelly Bean, only PC transfer is
     * left.
     */
    public static boolean isOnlyPCTransferSupported() {
        return !DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.JELLY_BEAN);
    }

    /**
     * Check if xtcloud should be disabled. xtcloud sign in is disabled for non
     * whitelisted CTA devices and for some carrier branded devices.
     *
     * @param context
     * @return true if the device is 'Non Whitelisted CTA' or 'Carrier branded devices'.
     * False otherwise
     */
    public static boolean shouldXtCloudBeDisabled(Context context) {
        // Any single condition is enough to disable it, and it is always disabled below KitKat.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ||
                DeviceManager.isCtaDevice(context) ||
                !context.getResources().getBoolean(R.bool.allow_xperia_transfer_online_backup) ||
                isChinaSimInserted(context);
    }

    public static boolean shouldUseBaiduStore(Context context) {
        return DeviceManager.isCtaDevice(context) ||
                context.getResources().getBoolean(R.bool.show_baidu_store_texts) ||
                isChinaSimInserted(context);
    }

    public static boolean shouldShowCTADataDisclaimer(Context context) {
        return (DeviceManager.isCtaDevice(context) || isChinaSimInserted(context)) &&
                !XTPreferences.getHasCtaDataDisclaimerBeenAllowed(context);
    }

    public static boolean isRestrictedRegion(Context context) {
        return DeviceManager.isCtaDevice(context) || isChinaSimInserted(context);
    }

    private static boolean isChinaSimInserted(Context context) {
        // This reads the flag stored by setIsChinaSimCardInserted. It gives no live SIM state and
        // is only as current as that method's last run.
        return XTPreferences.getIsChinaSimCardInserted(context);
    }

    /**
     * Stores whether a China SIM is present. TelephonyManager is tried first, then
     * SubscriptionManager. Every path that does not return early ends by writing false, so an
     * earlier true never lingers.
     */
    public static void setIsChinaSimCardInserted(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // TelephonyManager SIM operator is only read if sim state is ready (SIM_STATE_READY)
            if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
                TransferLog.d("SIM state is not ready");
            } else {
                String networkOperator = tm.getSimOperator();
                //length check to prevent substring exception with MCC-only invalid MCC codes,
                // MCC+one digit + inline spaces
                if (networkOperator.length() == 5 || networkOperator.length() == 6) {
                    String mcc = networkOperator.substring(0, 3); //first 3 digits of SIM
                    if (!TextUtils.isEmpty(mcc) && mcc.equals(Integer.toString(CHINA_MCC_CODE))) {
                        TransferLog.i("Found China SIM MCC via TelephonyManager, mcc = " + mcc);
                        XTPreferences.setIsChinaSimCardInserted(context, true);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading the SIM is only logged, and the SubscriptionManager check
            // still runs.
            TransferLog.w("Unexpected exception reading SIM info:" + e.getMessage());
        }

        // If we get here TelephonyManager didn't find a China SIM. Look for it using SubscriptionManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            if (subscriptionInfoList != null) {
                for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
                    int subno = subscriptionInfo.getSimSlotIndex();
                    // A subscription with MCC 460 counts only when it is not roaming on that
                    // subscription.
                    if (subscriptionInfo.getMcc() == CHINA_MCC_CODE && !subscriptionManager.isNetworkRoaming(subscriptionInfo.getSubscriptionId())) {
                        TransferLog.i("Found China MCC via SubscriptionInfo, mcc = " + subscriptionInfo.getMcc() + ", sim slot = " + subno);
                        XTPreferences.setIsChinaSimCardInserted(context, true);
                        return;
                    }
                }
            }
        }
        // We didn't find a China SIM so set preference to false
        XTPreferences.setIsChinaSimCardInserted(context, false);
    }
}
