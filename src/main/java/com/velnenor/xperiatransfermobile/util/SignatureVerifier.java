/*
 * Classifies the APK's signing certificates against three reference signatures read through
 * PropertiesUtil. The first result is cached in a static field and returned for every later call.
 * Each boolean helper below is derived from getApkSignatureType.
 */
package com.velnenor.xperiatransfermobile.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class SignatureVerifier {

    /**
     * This is null until the first call. It is then set on every path, including a failed package
     * lookup, so UNKNOWN gets cached as well.
     */
    private static Signatures cachedType = null;

    public static Signatures getApkSignatureType(Context context) {
        if (cachedType != null) {
            return cachedType;
        }
        PropertiesUtil props = PropertiesUtil.getInstance();
        Signatures retType = Signatures.UNKNOWN;
        try {
            PackageManager pm = context.getPackageManager();
            Signature sigs[] = pm.getPackageInfo(
                    context.getApplicationInfo().packageName, PackageManager.GET_SIGNATURES).signatures;
            // A null array is treated as empty, which leaves UNKNOWN. Every signature must match
            // one of the references, and the first one that matches none sets UNKNOWN and stops
            // the loop. Otherwise the last signature's match wins. Example: if the first signature
            // matches property_11 and the second matches nothing, the result is UNKNOWN.
            for (Signature s : sigs != null ? sigs : new Signature[0]) {
                if (s.equals(new Signature(props.getProperty("property_11", context)))) {
                    retType = Signatures.SOMC_PLATFORM_LIVE;
                } else if (s.equals(new Signature(props.getProperty("property_10", context)))) {
                    retType = Signatures.SOMC_PLATFORM_TEST;
                } else if (s.equals(new Signature(props.getProperty("property_12", context)))) {
                    retType = Signatures.ANDROID_PLATFORM_TEST;
                } else {
                    retType = Signatures.UNKNOWN;
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // In this case retType stays UNKNOWN and is cached below.
            TransferLogger.debug("Could not find package");
        }
        TransferLogger.verbose("Apk signature = " + retType);
        cachedType = retType;
        return retType;
    }


    /**
     * This is true for either test-signed type, whichever platform signed the APK.
     */
    public static boolean isTestBuild(Context context) {
        Signatures sigType = getApkSignatureType(context);
        return sigType == Signatures.SOMC_PLATFORM_TEST
                || sigType == Signatures.ANDROID_PLATFORM_TEST;
    }

    public static boolean isSomcPlatform(Context context) {
        Signatures sigType = getApkSignatureType(context);
        return sigType == Signatures.SOMC_PLATFORM_LIVE
                || sigType == Signatures.SOMC_PLATFORM_TEST;
    }

    public static boolean isLiveBuild(Context context) {
        return getApkSignatureType(context) == Signatures.SOMC_PLATFORM_LIVE;
    }

    public static boolean isKnownSignature(Context context) {
        return getApkSignatureType(context) != Signatures.UNKNOWN;
    }

}
