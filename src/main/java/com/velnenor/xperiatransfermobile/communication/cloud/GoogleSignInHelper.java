/*
 * Runs Google sign-in off the main thread and reports the outcome through an AuthCallback. signIn
 * starts a SignInTask on the thread pool; the task registers a connectivity listener first, then
 * in the background either reads the account from a sign-in result Intent or signs in silently. It
 * waits for that result, saves the account email and keeps the server auth code. Back on the main
 * thread the listener is removed and the callback gets either the code or a mapped AuthResult
 * error.
 */
package com.velnenor.xperiatransfermobile.communication.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.util.concurrent.ExecutionException;

/**
 * Helper class for accessing Google APIs.
 */
public class GoogleSignInHelper {

    /**
     * One-shot task whose returned AuthResult decides in onPostExecute whether the callback's
     * onSuccess or onError runs.
     */
    static class SignInTask extends AsyncTask<Object, Object, AuthResult> {

        private Context context;
        private AuthCallback callback;
        /**
         * Created with this task so the listener can write connected; it is added in onPreExecute
         * and removed in onSignInResult.
         */
        private ConnectivityListener connectionListener = new SignInConnectionListener(this);
        /**
         * Starts false until the first connectivity update arrives.
         */
        boolean connected = false;
        /**
         * Server auth code set in the background and read on the main thread when the callback
         * fires.
         */
        private String idToken;

        public SignInTask(Context context, AuthCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the listener is in place for the
            // whole sign-in.
            ConnectionMonitor.getInstance(context).addListener(connectionListener);
        }

        @Override
        protected AuthResult doInBackground(Object... params) {
            return signInWithIntent(params);
        }

        /**
         * params[0] is the sign-in result Intent, or the saved account name, which signs in
         * silently for a fresh code. An IllegalStateException leaves the default GENERIC_ERROR in place.
         */
        protected AuthResult signInWithIntent(Object... params) {
            AuthResult authResult = AuthResult.GENERIC_ERROR;
            try {
                // Anything other than an Intent takes the silent sign-in path, and the value
                // itself is not used there.
                Task<GoogleSignInAccount> signInTask = params[0] instanceof Intent ? GoogleSignIn.getSignedInAccountFromIntent((Intent) params[0])
                        : getSignInClient(context).silentSignIn();
                try {
                    // Blocks this background thread until the sign-in task completes.
                    Tasks.await(signInTask);
                } catch (ExecutionException ignored) {
                    // The failure is read from the task below.
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag; the task may still be unfinished at this point.
                    Thread.currentThread().interrupt();
                }
                // Rethrows a failed task's ApiException so its status code can be mapped below; a
                // successful task returns the account.
                GoogleSignInAccount acct = signInTask.getResult(ApiException.class);
                idToken = acct.getServerAuthCode();
                AppPreferences.setAccountName(context, acct.getEmail());
                authResult = AuthResult.OK;
                // The code travels on OK's value as well as in idToken; the callback uses idToken.
                authResult.setValue(idToken);
            } catch (IllegalStateException ise) {
                TransferLogger.error("Failed to get a Google token.", ise);
            } catch (ApiException e) {
                TransferLogger.error("Failed to get a Google token.", e);
                // Three status codes get specific results, for example SIGN_IN_CANCELLED becomes
                // USER_CANCELLED; any other code gives GENERIC_ERROR.
                switch (e.getStatusCode()) {
                    case GoogleSignInStatusCodes.NETWORK_ERROR:
                        authResult = AuthResult.NETWORK_ERROR;
                        break;
                    case GoogleSignInStatusCodes.SIGN_IN_FAILED:
                        authResult = AuthResult.ACCOUNT_ERROR;
                        break;
                    case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                        authResult = AuthResult.USER_CANCELLED;
                        break;
                    default:
                        authResult = AuthResult.GENERIC_ERROR;
                        break;
                }
            }
            return authResult;
        }

        /**
         * Removes the listener first, then calls onSuccess with idToken for OK or onError with the
         * result for anything else.
         */
        protected void onSignInResult(AuthResult authResult) {
            super.onPostExecute(authResult);
            ConnectionMonitor.getInstance(context).removeListeners(connectionListener);
            switch (authResult) {
                case OK:
                    callback.onSuccess(idToken);
                    break;
                default:
                    callback.onError(authResult);
                    break;
            }
        }

        @Override
        protected void onPostExecute(AuthResult authResult) {
            onSignInResult(authResult);
        }
    }

    /**
     * Each call starts a new task on the shared thread pool, so several sign-ins can run at once;
     * signInIntent becomes params[0].
     */
    public static void signIn(Context context, Object signInIntent, AuthCallback callback) {
        SignInTask task = new SignInTask(context, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, signInIntent);
    }

    /**
     * Builds new options on every call, asking for the email and a server auth code, with the flag
     * set to request a code that can be exchanged for a refresh token.
     */
    public static GoogleSignInClient getSignInClient(Context activity) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", true)
                .requestEmail().build();

        return GoogleSignIn.getClient(activity, gso);
    }
}
