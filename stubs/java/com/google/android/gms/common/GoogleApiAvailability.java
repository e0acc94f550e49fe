/* Stand-in for Google Play services availability (not available off Google Play); called members only. */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

/** Play services are reported present (0) unless the setting "gms.available" is "false". */
public class GoogleApiAvailability {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return "false".equals(System.getProperty("gms.available")) ? SERVICE_MISSING : SUCCESS;
    }

    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        return GooglePlayServicesUtil.getErrorDialog(errorCode, activity, requestCode) != null;
    }
}
