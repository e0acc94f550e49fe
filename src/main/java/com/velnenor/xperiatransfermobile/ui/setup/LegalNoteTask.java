package com.velnenor.xperiatransfermobile.ui.setup;

import android.os.AsyncTask;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.communication.cloud.CloudTransfer;

/**
 * Task to update the legal note about number of days the data will exist on cloud.
 */
class LegalNoteTask extends AsyncTask<Void, Void, Integer> {

    final GoogleSignInActivity activity;

    final TextView legalNoteView;

    /**
     * Constructs the LegalNoteTask instance.
     * @param activity Reference to {@code GoogleSignInActivity}.
     * @param legalNoteview The view that needs to be updated.
     */
    LegalNoteTask(GoogleSignInActivity activity, TextView legalNoteview) {
        super();
        this.activity = activity;
        this.legalNoteView = legalNoteview;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Runs off the UI thread. The day count from CloudTransfer is handed to onPostExecute on
        // the UI thread.
        return CloudTransfer.getDaysBeforeDelete(activity);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The text is only replaced when the number of days differs from 30
        if (result != 30) {
            // The day count fills the format argument of the legal note string. For example, a
            // result of 14 is inserted as the number of days.
            legalNoteView.setText(activity.getString(R.string.google_sign_in_legal_note, result));
        }
    }

}
