/*
 * Routes taps on the about list by row position: rows 0 and 2 open web addresses read from string
 * resources through AboutActivity.openUrl, and row 1 shows the open source dialog.
 */
package com.velnenor.xperiatransfermobile.ui.about;

import android.view.View;
import android.widget.AdapterView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.dialog.OpenSourceDialog;

class AboutItemClickListener
        implements android.widget.AdapterView.OnItemClickListener {

    final AboutActivity activity;

    AboutItemClickListener(AboutActivity aboutActivity) {
        super();
        activity = aboutActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only positions 0 to 2 do anything; any other row is ignored, so a new row needs a new
        // case here.
        switch (position) {
            case 0:
                AboutActivity.openUrl(activity, activity.getString(R.string.terms_of_use_url));
                break;

            case 1:
                activity.showDialogFragment(new OpenSourceDialog().configure(activity));
                break;

            case 2:
                AboutActivity.openUrl(activity, activity.getString(R.string.ca_privacy_notice_url));
                break;
        }
    }
}
