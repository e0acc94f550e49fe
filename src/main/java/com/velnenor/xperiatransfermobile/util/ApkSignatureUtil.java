package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * Utility class to check the Signature of the Application.
 */
public class ApkSignatureUtil {

    /**
     * Holds the first result of getSignature for the life of the process. Later calls return it
     * without asking the package manager again, whatever context they pass.
     */
    private static Signatures sCachedSignature;

    /**
     * @param context The current context.
     * @return The check signature type.
     */
    public static Signatures getSignature(Context context) {
        if(sCachedSignature != null) {
            return sCachedSignature;
        }

        PropertiesUtil properties = PropertiesUtil.getInstance();
        Signatures signature = Signatures.UNKNOWN;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getApplicationInfo().packageName, PackageManager.GET_SIGNATURES);
            // Every certificate must match one of the three known signatures. The first that
            // matches none sets UNKNOWN and stops the loop. Otherwise the last certificate decides
            // the result, and an empty array leaves UNKNOWN.
            for (Signature s : packageInfo.signatures != null ? packageInfo.signatures : new Signature[0]) {
                if (s.equals(new Signature(properties.getProperty("property_11",
                        context)))) {
                    signature = Signatures.SOMC_PLATFORM_LIVE;
                    continue;
                } else if (s.equals(new Signature(properties.getProperty("property_10",
                        context)))) {
                    signature = Signatures.SOMC_PLATFORM_TEST;
                    continue;
                } else if (s.equals(new Signature(properties.getProperty(
                        "property_12",
                        context)))) {
                    signature = Signatures.ANDROID_PLATFORM_TEST;
                    continue;
                } else {
                    signature = Signatures.UNKNOWN;
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The result stays UNKNOWN here and is still cached below.
            TransferLog.d("Could not find package");
        }
        TransferLog.v("Apk signature = " + signature);
        // UNKNOWN is cached too, so a failed lookup is never retried.
        sCachedSignature = signature;
        return signature;
    }

    /**
     * @param context The current context.
     * @return True if the app is signed with one of the test keys.
     */
    public static boolean isDevelopmentSigned(Context context) {
        Signatures signature = getSignature(context);
        return signature == Signatures.SOMC_PLATFORM_TEST
                || signature == Signatures.ANDROID_PLATFORM_TEST;
    }

    /**
     * @param context The current context.
     * @return True if the app is signed with the platform live or test key.
     */
    public static boolean isSonyXperiaSigned(Context context) {
        Signatures signature = getSignature(context);
        return signature == Signatures.SOMC_PLATFORM_LIVE
                || signature == Signatures.SOMC_PLATFORM_TEST;
    }

    /**
     * @param context The current context.
     * @return True if the app is signed with the platform live key.
     */
    public static boolean isSonyXperiaSignedLive(Context context) {
        Signatures signature = getSignature(context);

        return signature == Signatures.SOMC_PLATFORM_LIVE;
    }

    /**
     * @param context The current context.
     * @return False if the signature was UNKNOWN.
     */
    public static boolean isUnModified(Context context) {
        // True for any of the three known signatures, live or test.
        return getSignature(context) != Signatures.UNKNOWN;
    }
}
