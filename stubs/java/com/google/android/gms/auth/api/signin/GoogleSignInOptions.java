/* Stand-in for Google Play services sign-in (not available off Google Play); called members only. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false, false);

    final String serverClientId;
    final boolean forceRefreshToken;
    final boolean requestEmail;

    GoogleSignInOptions(String serverClientId, boolean forceRefreshToken, boolean requestEmail) {
        this.serverClientId = serverClientId;
        this.forceRefreshToken = forceRefreshToken;
        this.requestEmail = requestEmail;
    }

    public static final class Builder {
        private String serverClientId;
        private boolean forceRefreshToken;
        private boolean requestEmail;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            forceRefreshToken = options.forceRefreshToken;
            requestEmail = options.requestEmail;
        }

        /**
         * Unlike Play services, which rejects an empty ID or a second, different one, this stub
         * stores any value given, null included.
         */
        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
            this.serverClientId = serverClientId;
            this.forceRefreshToken = forceCodeForRefreshToken;
            return this;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, forceRefreshToken, requestEmail);
        }
    }
}
