package com.velnenor.xperiatransfermobile.ui.dialog;

import android.content.DialogInterface;

class PersonalDataOkListener
        implements android.content.DialogInterface.OnClickListener {

    final PersonalDataDialog dialog;

    PersonalDataOkListener(PersonalDataDialog personaldatadialog) {
        super();
        dialog = personaldatadialog;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int unused) {
    }
}
