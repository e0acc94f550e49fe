/*
 * Turns a Google sign-in result Intent into a server auth code off the main thread and reports the
 * outcome to a RequestAccessDataListener. getGoogleClient builds a sign-in client whose options
 * ask for a server auth code and the account email. requestGoogleToken hands the result Intent to
 * a GoogleTokenFetcher. That task registers a connectivity listener in onPreExecute.
 * doInBackground reads the signed-in account, saves its email in preferences and maps any failure
 * to a CloudAccessState. onPostExecute removes the listener and calls exactly one listener method
 * on the main thread.
 */
package com.velnenor.xperiatransfermobile.communication.cloudaccess;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.ConnectionResult;
import com.velnenor.xperiatransfermobile.communication.ConnectivityListener;
import com.velnenor.xperiatransfermobile.util.TransferLog;
import com.velnenor.xperiatransfermobile.util.XTPreferences;

public class GoogleSignInUtils {

    private static final String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";

    /**
     * The data argument is cast to Intent in doInBackground, so it must be the sign-in result
     * Intent. The thread pool executor lets several fetches run side by side instead of queueing
     * on the default serial executor.
     */
    public static void requestGoogleToken(Context context, Object data, RequestAccessDataListener listener) {
        new GoogleTokenFetcher(context, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    public static GoogleSignInClient getGoogleClient(Context context) {
        // Passing true as the second argument forces a fresh server auth code that can also be
        // exchanged for a refresh token, not just an access token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(SERVER_CLIENT_ID, true)
                .requestEmail()
                .build();
        return GoogleSignIn.getClient(context, gso);
    }

    /**
     * Takes the sign-in Intent as its single parameter and produces a CloudAccessState. Only an OK
     * result carries a usable auth code.
     */
    static class GoogleTokenFetcher extends AsyncTask<Object, Void, CloudAccessState> {

        private Context mContext;
        private RequestAccessDataListener mListener;
        /**
         * Set only on the success path. It is read in onPostExecute when the state is OK and stays
         * null otherwise.
         */
        private String mAuthCode;

        public GoogleTokenFetcher(Context context, RequestAccessDataListener listener) {
            mContext = context;
            mListener = listener;
        }

        boolean mIsConnected = false;
        private ConnectivityListener mConnectionListener = new ConnectivityListener() {
           @Override
           public void onConnectionChanged(ConnectionResult connectionMonitorResult) {
               mIsConnected = (connectionMonitorResult == ConnectionResult.RESULT_INTERNET_AVAILABLE_VIA_MOBILE
                       || connectionMonitorResult == ConnectionResult.RESULT_INTERNET_AVAILABLE_VIA_WIFI);
           }
        };

        @Override
        protected void onPreExecute() {
           super.onPreExecute();
           // Registered on the main thread before the background work starts and removed in
           // onPostExecute, so the listener lives only for this fetch.
           ConnectionMonitor.getInstance(mContext).addListener(mConnectionListener);
        }

        @Override
        protected CloudAccessState doInBackground(Object... args) {
            CloudAccessState cloudState;
            try {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent((Intent)args[0]);
                // getResult throws the ApiException carrying the sign-in status code when sign-in
                // failed. It throws IllegalStateException when the task has not completed; that
                // case is mapped to GENERIC_ERROR below.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                String authCode = account.getServerAuthCode();
                String accountName = account.getEmail();
                // The email is persisted as soon as the account is read, before the OK state is
                // chosen.
                XTPreferences.setAccountName(mContext, accountName);
                // OK is a shared enum constant, so the attachment is held globally and the latest
                // successful fetch overwrites it. This task keeps its own auth code for
                // onPostExecute.
                mAuthCode = authCode;
                cloudState = CloudAccessState.OK;
                cloudState.setAttachment(authCode);
            } catch (IllegalStateException ise) {
                TransferLog.e("Failed to get a Google token.", ise);
                cloudState = CloudAccessState.GENERIC_ERROR;
            } catch (ApiException e) {
                TransferLog.e("Failed to get a Google token.", e);
                // Only three status codes get their own state: cancelled maps to USER_CANCELLED,
                // failed to ACCOUNT_ERROR, network error to NETWORK_ERROR. Any other code, for
                // example an internal error, falls to GENERIC_ERROR.
                switch (e.getStatusCode()) {
                    case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                        cloudState = CloudAccessState.USER_CANCELLED;
                        break;
                    case GoogleSignInStatusCodes.SIGN_IN_FAILED:
                        cloudState = CloudAccessState.ACCOUNT_ERROR;
                        break;
                    case CommonStatusCodes.NETWORK_ERROR:
                        cloudState = CloudAccessState.NETWORK_ERROR;
                        break;
                    default:
                        cloudState = CloudAccessState.GENERIC_ERROR;
                        break;
                }
            }
            return cloudState;
        }

        @Override
        protected void onPostExecute(CloudAccessState state) {
           super.onPostExecute(state);
           ConnectionMonitor.getInstance(mContext).removeListeners(mConnectionListener);
           // Only OK passes on the server auth code this task fetched. Every other state
           // goes to onFailed.
           switch (state) {
              case OK:
                 mListener.onAccessDataReceived(mAuthCode);
                 break;
              default:
                 mListener.onFailed(state);
                 break;
           }
        }
     }
}
