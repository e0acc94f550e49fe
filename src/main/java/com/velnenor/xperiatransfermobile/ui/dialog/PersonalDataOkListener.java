/*
 * OK handler for PersonalDataDialog whose onClick body is empty, so the tap adds no work of its
 * own.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

class PersonalDataOkListener
        implements android.content.DialogInterface.OnClickListener {

    final PersonalDataDialog dialog;

    PersonalDataOkListener(PersonalDataDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int unused) {
    }
}
