package com.velnenor.xperiatransfermobile.ui.custom;

import android.app.DialogFragment;

/**
 * Shows the dialog fragment under the given tag. If showing fails and restoring is requested, the
 * fragment is kept among the activity's pending dialogs to show.
 */
class ShowFragmentTask implements Runnable {
    private final TransitionActivity activity;
    private final String tag;
    private final DialogFragment fragment;
    private final boolean restoreOnFailure;

    ShowFragmentTask(TransitionActivity activity, String tag, DialogFragment fragment, boolean restoreOnFailure) {
        this.activity = activity;
        this.tag = tag;
        this.fragment = fragment;
        this.restoreOnFailure = restoreOnFailure;
    }

    @Override
    public void run() {
        try {
            // Clears a queued hide for this tag first, so a show and a hide are not both pending
            // for it.
            activity.pendingHideDialogs.remove(tag);
            fragment.show(activity.getFragmentManager(), tag);
            // Set only after show returns without throwing.
            activity.currentDialogTag = tag;
        } catch (RuntimeException e) {
            // On failure the fragment is kept under its tag only when requested; otherwise this
            // show is dropped.
            if (restoreOnFailure) {
                activity.pendingShowDialogs.put(tag, fragment);
            }
        }
    }

}
