/*
 * Groups runtime permissions by feature, answers whether they are granted, and maps content
 * categories to the permissions they need. Every grant check goes through isPermissionGranted,
 * which reports API 15 and below as granted. verifyPermissions and the content helpers build on
 * it. ContentType2 values are converted to Content by enum name before lookup in
 * getPermissionForContent, and the list helpers use the result to mark items enabled or denied. A
 * static list of PermissionGAHelper entries is filled before a request, relabelled after the
 * answer, then sent and cleared.
 */
package com.velnenor.xperiatransfermobile.util;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.velnenor.xperiatransfermobile.content.Content;
import com.velnenor.xperiatransfermobile.content.ContentInformation;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.TransferView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PermissionUtil {
    /**
     * Checked as a whole by isContentPermissionGranted. Media content in getPermissionForContent
     * needs READ_EXTERNAL_STORAGE, which is not in this list.
     */
    private static final String[] CONTENT_PERMISSIONS = {
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG
    };

    public static final String[] USB_CONNECTION_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] READ_PHONE_PERMISSION = {
            Manifest.permission.READ_PHONE_STATE
    };

    public static final String[] ACCESS_LOCATION_PERMISSION = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    public static final String[] WRITE_EXTERNAL_STORAGE_PERMISSION = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] EXTERNAL_STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static final String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA
    };

    public static final String[] CONTACTS_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };

    /**
     * Request codes let a permission result callback tell requests apart; the seven values 1000 to
     * 1006 are distinct.
     */
    public static final int READ_PHONE_STATE_PERMISSION_REQUEST_CODE = 1001;
    public static final int ACCESS_LOCATION_PERMISSION_REQUEST_CODE = 1002;
    public static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 1003;
    public static final int USB_CONNECTION_PERMISSION_REQUEST_CODE = 1004;
    public static final int DOWNLOAD_CONTENT_PERMISSION_REQUEST_CODE = 1005;
    public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 1006;
    public static final int CONTENT_PERMISSION_REQUEST_CODE = 1000;


    /**
     * Static state shared by all callers: createPermissionsForAnalytics replaces it,
     * updatePermissionsAnalyticsEventLabel relabels it and sendPermissionAnalytics empties it.
     */
    private static List<PermissionGAHelper> googleAnalyticsPermissions = new ArrayList<>();

    public static boolean isPermissionGranted(Context context, String permission) {
        // At or below ICE_CREAM_SANDWICH_MR1 this returns true without asking; otherwise the
        // double negation is just checkSelfPermission == PERMISSION_GRANTED.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return true;
        } else {
            return !(ContextCompat.checkSelfPermission(context, permission)
                            != PackageManager.PERMISSION_GRANTED);
        }
    }

    public static boolean verifyPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return true;
        }
        // On newer builds an empty array returns false, not true. On API 15 and below, true is
        // returned first, even for an empty array.
        if (permissions.length < 1) {
            return false;
        }
        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the same rules to results from a request callback: an empty array counts as not
     * granted, and the first non-granted entry ends the loop.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return true;
        }
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static String[] getNotGrantedPermissions(Context context, String[] permissions) {
        List<String> notGrantedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission)) {
                notGrantedPermissions.add(permission);
            }
        }
        // Keeps the input order; an empty result means every permission is granted.
        return notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]);
    }

    public static String[] getNotGrantedPermissionsFromResult(String[] permissions, int[] grantResults) {
        List<String> notGrantedPermissions = new ArrayList<>();
        // permissions and grantResults are read at matching indexes, so grantResults must be at
        // least as long as permissions or this throws ArrayIndexOutOfBoundsException. Only
        // PERMISSION_DENIED entries are collected.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                notGrantedPermissions.add(permissions[i]);
            }
        }
        return notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]);
    }

    public static boolean arePermissionsDeniedForContent(Context context, Content content) {
        String[] permissions = getPermissionForContent(content);
        // A category that needs no permissions is never reported as denied.
        if (permissions.length == 0) {
            return false;
        }

        return !PermissionUtil.verifyPermissions(context, permissions);
    }

    public static String[] getPermissionForContent(Content content) {
        String[] permissions = null;
        // Switching on a null Content throws NullPointerException. CONTACTS and EMAIL_ACCOUNTS
        // share the contact pair, the five media kinds need only READ_EXTERNAL_STORAGE, and any
        // unlisted value yields an empty array that callers read as nothing required.
        switch (content) {
            case CALENDAR:
                permissions = new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
                break;
            case CONTACTS:
            case EMAIL_ACCOUNTS:
                permissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
                break;
            case CALL_LOG:
                permissions = new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG};
                break;
            case CONVERSATIONS:
                permissions = new String[]{Manifest.permission.READ_SMS};
                break;
            case PHOTOS:
            case MUSIC:
            case VIDEO:
            case DOCUMENTS:
            case APPLICATION_DATA:
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                break;
            case CONTACTS_AND_CALL_LOG:
                permissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG};
                break;
            default:
                permissions = new String[0];
                break;
        }
        return permissions;
    }

    public static boolean isPhonePermissionGranted(Context context) {
        return isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean isLocationPermissionGranted(Context context) {
        return isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean isContentPermissionGranted(Context context) {
        return verifyPermissions(context, getContentPermissions());
    }

    public static boolean isUsbConnectionPermissionGranted(Context context) {
        return verifyPermissions(context, getUsbConnectionPermissions());
    }

    public static boolean isWriteExternalStoragePermissionGranted(Context context) {
        return isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean isExternalStoragePermissionGranted(Context context) {
        return verifyPermissions(context, EXTERNAL_STORAGE_PERMISSIONS);
    }

    public static boolean isCameraPermissionGranted(Context context) {
        return verifyPermissions(context, CAMERA_PERMISSIONS);
    }

    public static String[] getCameraPermissions() {
        return CAMERA_PERMISSIONS;
    }

    public static String[] getContactsPermissions() {
        return CONTACTS_PERMISSIONS;
    }

    public static String[] getPhonePermission() {
        return READ_PHONE_PERMISSION;
    }

    public static String[] getAccessLocationPermission() {
        return ACCESS_LOCATION_PERMISSION;
    }

    public static String[] getContentPermissions() {
        return CONTENT_PERMISSIONS;
    }

    public static String[] getUsbConnectionPermissions() {
        return USB_CONNECTION_PERMISSIONS;
    }

    public static String[] getWriteExternalStoragePermission() {
        return WRITE_EXTERNAL_STORAGE_PERMISSION;
    }

    public static String[] getExternalStoragePermissions() {
        return EXTERNAL_STORAGE_PERMISSIONS;
    }

    public static void setContentPermissions(Context context, List<ContentInformation> contentInformationList) {
        // Each item's denied flag is overwritten from its current content type, whether or not it
        // was set before.
        for (ContentInformation contentInfo : contentInformationList) {
            contentInfo.setPermissionDenied(arePermissionsDeniedForContent(context, contentInfo.getContentType()));
        }
    }

    public static void sendPermissionAnalytics() {
        // Events go out only when Analytics is enabled, but the list is cleared either way, so
        // entries gathered while it is disabled are dropped. Each event uses the First/Second
        // category, the permission name and the granted/denied label.
        if (Analytics.isEnabled()) {
            for (PermissionGAHelper info : googleAnalyticsPermissions) {
                Analytics.getInstance().sendEvent(info.getCategoryLabel(), info.getPermission(), info.getEventLabel());
            }
        }
        googleAnalyticsPermissions.clear();
    }

    /**
     * Call this before requesting. A true shouldShowRequestPermissionRationale means the user has
     * turned the permission down before, so the entry is labelled "Second". The grant state at
     * this moment becomes the first event label.
     */
    public static void createPermissionsForAnalytics(Activity activity, String[] permissions) {
        googleAnalyticsPermissions = new ArrayList<>();
        for (String permission : permissions) {
            boolean isSecondRequest = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            googleAnalyticsPermissions.add(new PermissionGAHelper(permission, isSecondRequest,
                    isPermissionGranted(activity.getBaseContext(), permission)));
        }
    }

    public static void updatePermissionsAnalyticsEventLabel(Context context) {
        // Call after the request result so each entry's label reflects the state the user left.
        for (PermissionGAHelper info : googleAnalyticsPermissions) {
            info.setEventLabel(isPermissionGranted(context, info.getPermission()));
        }
    }

    public static int getAccessLocationPermissionRequestCode() {
        return ACCESS_LOCATION_PERMISSION_REQUEST_CODE;
    }

    public static int getContentPermissionRequestCode() {
        return CONTENT_PERMISSION_REQUEST_CODE;
    }

    public static int getExternalStorageRequestCode() {
        return EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE;
    }

    public static int getPhonePermissionRequestCode() {
        return READ_PHONE_STATE_PERMISSION_REQUEST_CODE;
    }

    public static int getUsbConnectionPermissionRequestCode() {
        return USB_CONNECTION_PERMISSION_REQUEST_CODE;
    }

    public static int getWriteExternalStorageRequestCode() {
        return WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE;
    }

    /**
     * Helper Class for Google Analytics
     */
    private static class PermissionGAHelper {
        private final String categoryLabel;
        private final String permission;
        private String eventLabel;

        public PermissionGAHelper(String permission, boolean isSecondRequest, boolean isGranted) {
            this.permission = permission;
            // Category and event label strings are fixed here and sent unchanged as analytics
            // fields.
            this.categoryLabel = isSecondRequest ? "PermissionRequest: Second" : "PermissionRequest: First";
            this.eventLabel = isGranted ? "granted" : "denied";
        }

        public void setEventLabel(boolean granted) {
            this.eventLabel = granted ? "granted" : "denied";
        }

        public String getPermission() {
            return permission;
        }

        public String getCategoryLabel() {
            return categoryLabel;
        }

        public String getEventLabel() {
            return eventLabel;
        }
    }

    public static int getIconIdForPermission(Context context, String permission) {
        PackageManager packageManager = context.getPackageManager();
        int resourceId = -1;
        try {
            // The argument is passed to getPermissionGroupInfo, so it must name a permission
            // group; -1 is returned when the name is unknown.
            PermissionGroupInfo info = packageManager.getPermissionGroupInfo(permission, PackageManager.GET_META_DATA);
            resourceId = info.icon;
        } catch (PackageManager.NameNotFoundException e) {
            TransferLog.e("Error getting meta data from permission.");
        }
        return resourceId;
    }

    public static String[] getRequiredPermissionForContentList(List<? extends TransferView> contentList) {
        // A HashSet removes duplicates, so CONTACTS plus EMAIL_ACCOUNTS yields two names, not
        // four. The order of the returned array is not defined.
        Set<String> permissionList = new HashSet<>();
        for (TransferView content : contentList) {
            String[] permissions = getPermissionForContent(content.getContentType());
            for (String permission : permissions) {
                permissionList.add(permission);
            }
        }

        return permissionList.toArray(new String[permissionList.size()]);
    }

    public static boolean arePermissionsAllowedAndUpdateContent(List<? extends TransferView> contentList, Context context) {
        // Becomes true when any item needs no permissions or any single permission is granted. It
        // stays false only for an empty list, or when every item needs permissions and none is
        // granted.
        boolean showDialog = false;
        for (TransferView information : contentList) {
            // Update the content's state; it is enabled only when all of its permissions are granted
            String[] permissions = PermissionUtil.getPermissionForContent(information.getContentType());
            if (permissions.length != 0) {
                boolean isEnabled = true;
                for (String permission : permissions) {
                    boolean isPermissionGranted = false;
                    if (PermissionUtil.isPermissionGranted(context, permission)) {
                        isPermissionGranted = true;
                        showDialog = true;
                    }
                    // Example: for CALENDAR with READ_CALENDAR granted and WRITE_CALENDAR denied,
                    // the item is disabled yet showDialog is already true. Items with no
                    // permissions keep their enabled state.
                    isEnabled &= isPermissionGranted;
                }
                information.setEnabled(isEnabled);
            } else {
                showDialog = true;
            }
        }
        return showDialog;
    }

    /**
     * Check if the app have the usage access for android O
     *
     * @param context Environment information related to application
     * @return true if it has sufficient permissions
     */
    public static boolean isUsageAccessGranted(@NonNull Context context) {
        // This depends on the app's target SDK, not the device's. When the app op reports
        // MODE_DEFAULT, the result falls back to the PACKAGE_USAGE_STATS permission check.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName());
            return (mode == AppOpsManager.MODE_ALLOWED || (AppOpsManager.MODE_DEFAULT == mode && context.checkCallingOrSelfPermission
                (Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED));
        } else {
            return true;
        }
    }

    public static String[] getPermissionForContent(ContentType2 type) {
        try {
            // Matches by constant name; a ContentType2 with no Content of the same name maps to no
            // permissions instead of throwing.
            return getPermissionForContent(Content.valueOf(type.name()));
        } catch (IllegalArgumentException e) {
            return new String[0];
        }
    }

    public static boolean arePermissionsDeniedForContent(Context context, ContentType2 type) {
        String[] permissions = getPermissionForContent(type);
        // Needing no permissions means not denied; otherwise any missing one means denied.
        return permissions.length != 0 && !verifyPermissions(context, permissions);
    }

    public static boolean needsSettingsChange(List<? extends TransferView> contentList, Context context) {
        // Returns true at the first item with a denied permission; an empty list gives false.
        for (TransferView content : contentList) {
            if (arePermissionsDeniedForContent(context, content.getContentType())) {
                return true;
            }
        }
        return false;
    }

    public static ContentItem.ItemState getPermissionState(Context context, ContentType2 type) {
        // Items with missing permissions start in INITIAL; all others are put straight in
        // EXTRACTION_DONE.
        return arePermissionsDeniedForContent(context, type) ? ContentItem.ItemState.INITIAL
                : ContentItem.ItemState.EXTRACTION_DONE;
    }
}
