/*
 * Opens the device's gallery app through a main selector intent for the gallery category.
 */
package com.velnenor.xperiatransfermobile.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.view.View;

/**
 * Opens the gallery application.
 */
class OpenGalleryClickListener implements View.OnClickListener {

    final FinishActivity activity;

    OpenGalleryClickListener(FinishActivity activity) {
        this.activity = activity;
    }

    /**
     * makeMainSelectorActivity needs API level 15, which the TargetApi annotation marks.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    @Override
    public void onClick(View v) {
        Intent galleryIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
                Intent.CATEGORY_APP_GALLERY);

        activity.startActivity(galleryIntent);
    }
}
