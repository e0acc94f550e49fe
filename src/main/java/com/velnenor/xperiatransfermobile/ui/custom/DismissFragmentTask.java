/*
 * Runnable that removes a tag from the activity's pending-show map and dismisses that tag's dialog
 * fragment. If dismissing throws, the fragment goes into the pending-hide map instead.
 */
package com.velnenor.xperiatransfermobile.ui.custom;

import android.app.DialogFragment;
import android.text.TextUtils;

class DismissFragmentTask implements Runnable {
    private final TransitionActivity activity;
    private final String tag;
    private final DialogFragment fragment;

    DismissFragmentTask(TransitionActivity activity, String tag, DialogFragment fragment) {
        this.activity = activity;
        this.tag = tag;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            activity.pendingShowDialogs.remove(tag);
            fragment.dismiss();
        } catch (Exception e) {
            activity.pendingHideDialogs.put(tag, fragment);
        } finally {
            // The activity's current tag is cleared only if the fragment is no longer visible and
            // the tag matches this task's tag. The isEmpty check also covers a null current tag.
            if (!fragment.isVisible() && !TextUtils.isEmpty(activity.currentDialogTag)
                    && activity.currentDialogTag.equals(tag)) {
                activity.currentDialogTag = null;
            }
        }
    }

}
