/*
 * Replaces the parent's source-based congratulations image with the cloud illustration and help
 * anchor 10; all else is inherited.
 */
package com.velnenor.xperiatransfermobile.ui;

import android.widget.ImageView;

import com.velnenor.xperiatransfermobile.R;

/**
* Finish screen for transfers from iCloud.
*/
public class ICloudFinishActivity extends FinishActivity {

    @Override
    protected void showCongratsImage() {
        setHelpAnchor(this, 10);
        ImageView imageView = (ImageView) findViewById(R.id.image_congrats);
        imageView.setImageResource(R.drawable.ill_cloud_congrats);
    }
}
