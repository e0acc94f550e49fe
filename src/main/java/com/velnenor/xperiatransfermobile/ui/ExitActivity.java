package com.velnenor.xperiatransfermobile.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

/**
 * This activity is used to exit the application on versions before L.
 */
public class ExitActivity extends TransitionActivity {

    /**
     * On Create of the ExitActivity.
     *
     * @param savedInstanceState saved state
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From L on, this activity only logs a warning and stays open. Before L it finishes at
        // once, leaving nothing on screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TransferLogger.warn("You should not use ExitActivity on L or newer versions of Android "
                    + "use onFinish() in TransitionActivity");
        } else {
            finish();
        }
    }

    /**
     * Starts the ExitActivity to exit the application.
     *
     * @param activity TransitionActivity
     */
    public static void exitApplication(final TransitionActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TransferLogger.warn("You should not call exitApplication() on L or newer "
                    + "versions of Android use onFinish() in TransitionActivity");
        } else {
            Intent intent = new Intent(activity, ExitActivity.class);
            // NEW_TASK with CLEAR_TASK removes every other activity of the task.
            // EXCLUDE_FROM_RECENTS keeps the emptied task out of recents.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("extra_skip_animation", true);
            activity.startActivity(intent);
        }
    }
}
