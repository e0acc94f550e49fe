/* Stand-in for Google Play services sign-in (not available off Google Play); called members only. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

/**
 * The sign-in intent carries the account named by the settings "gms.signin.account" and
 * "gms.signin.authcode" (system properties); the sign-in screen answers with it unchanged.
 */
public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_ACCOUNT = "account";
    static final String EXTRA_AUTH_CODE = "serverAuthCode";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra(EXTRA_ACCOUNT, System.getProperty("gms.signin.account", "user@example.com"));
        if (options.serverClientId != null) {
            intent.putExtra(EXTRA_AUTH_CODE, System.getProperty("gms.signin.authcode", "local-auth-code"));
        }
        return intent;
    }

    /** Signs the account that signed in earlier in again without a screen, with a fresh code. */
    public Task<GoogleSignInAccount> silentSignIn() {
        String account = context.getSharedPreferences(GoogleSignIn.STORE, Context.MODE_PRIVATE)
                .getString("account", null);
        if (account == null) {
            return Task.forException(new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
        return GoogleSignIn.getSignedInAccountFromIntent(getSignInIntent().putExtra(EXTRA_ACCOUNT, account));
    }

    public Task<Void> signOut() {
        context.getSharedPreferences(GoogleSignIn.STORE, Context.MODE_PRIVATE).edit().clear().commit();
        return Task.forResult(null);
    }
}
