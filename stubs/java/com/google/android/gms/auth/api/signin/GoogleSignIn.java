/* Stand-in for Google Play services sign-in (not available off Google Play); called members only. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/** Like the service, it keeps the signed-in account in the app's own data, until signOut. */
public final class GoogleSignIn {
    static final String STORE = "gms.signin";
    private static Context app;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        app = context.getApplicationContext();
        return new GoogleSignInClient(context, options);
    }

    /** An intent without an account (for example a cancelled sign-in) fails with SIGN_IN_CANCELLED. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String account = data == null ? null : data.getStringExtra(GoogleSignInClient.EXTRA_ACCOUNT);
        if (account == null) {
            return Task.forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        if (app != null) {
            app.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit().putString("account", account).commit();
        }
        return Task.forResult(new GoogleSignInAccount(account,
                data.getStringExtra(GoogleSignInClient.EXTRA_AUTH_CODE)));
    }
}
