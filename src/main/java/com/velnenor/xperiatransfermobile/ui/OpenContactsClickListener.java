/*
 * Opens the contacts list with an ACTION_VIEW intent on the contacts content URI.
 */
package com.velnenor.xperiatransfermobile.ui;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/**
 * Opens the contacts application.
 */
class OpenContactsClickListener implements View.OnClickListener {

    final FinishActivity activity;

    OpenContactsClickListener(FinishActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                ContactsContract.Contacts.CONTENT_URI);
        // The resolve check means the click does nothing when no app can handle the intent.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }
}
