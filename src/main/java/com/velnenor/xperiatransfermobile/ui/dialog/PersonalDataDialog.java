/*
 * Personal data dialog whose body is a bulleted list built from two string resources, with an OK
 * button wired to PersonalDataOkListener.
 */
package com.velnenor.xperiatransfermobile.ui.dialog;

import android.app.Activity;

import com.velnenor.xperiatransfermobile.R;

public class PersonalDataDialog
        extends DialogBase {

    public PersonalDataDialog configure(Activity activity) {
        int itemRes[] = new int[2];
        itemRes[0] = R.string.personal_data_dialog_account;
        itemRes[1] = R.string.personal_data_dialog_content;
        StringBuilder builder = new StringBuilder();
        int i = 0;
        // One bullet line per item, trailing newline removed afterwards
        for(int j = itemRes.length; i < j; i++)
            builder.append((new StringBuilder()).append("\u2022 ").append(activity.getString(itemRes[i])).append("\n").toString());

        // This drops the final newline: items A and B give "• A\n• B\n", which is trimmed to "•
        // A\n• B". The list needs at least one item, since an empty builder would call
        // deleteCharAt(-1).
        builder.deleteCharAt(-1 + builder.length());
        inflateContent(activity);
        setTitleRes(R.string.personal_data_dialog_title);
        setText(builder.toString());
        setPositiveButton(android.R.string.ok, new PersonalDataOkListener(this));
        return this;
    }
}
