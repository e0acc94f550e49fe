/*
 * Runnable that shows a short toast with a permission message, centered on screen and built from
 * the application context. The toast's text is also centered horizontally.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.xperiatransfermobile.R;

class ShowPermissionToast implements Runnable {
    private final TransitionActivity activity;

    ShowPermissionToast(TransitionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast toast = Toast.makeText(activity.getApplicationContext(),
                R.string.permission_xperia_transfer_mobile_toast_text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);

        // Center text
        LinearLayout toastLayout = (LinearLayout) toast.getView();
        // This assumes the toast's default view is a LinearLayout whose first child is the message
        // TextView. Otherwise these casts throw a ClassCastException.
        TextView toastTextView = (TextView) toastLayout.getChildAt(0);
        toastTextView.setGravity(Gravity.CENTER_HORIZONTAL);

        toast.show();
    }

}
