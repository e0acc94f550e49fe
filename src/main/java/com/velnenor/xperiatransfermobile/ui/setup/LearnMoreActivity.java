/*
 * Shows the Learn More layout and sets help anchor 5; it adds nothing else to TransitionActivity.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.os.Bundle;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;

/**
 * Activity to display Learn More info.
 */
public class LearnMoreActivity extends TransitionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.learn_more_activity);
        setHelpAnchor(this, 5);
    }

}
