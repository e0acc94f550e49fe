/*
 * Broadcasts one-hand alignment events (unaligned, left, right) as an intent carrying an int state
 * extra, but only while a per-user system setting is nonzero. Each public notify method first
 * checks that setting for the current user, then hands its fixed state code to sendBroadcast. The
 * class keeps no state, so calls can come in any order.
 */
package com.velnenor.onehand;

import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.provider.Settings;

/**
 * Class for sending trigger events for one hand mode.
 */
public class OneHandTriggerEventNotifier {

    /**
     * Receivers match on this action string and read the state from EXTRA_ALIGNMENT_STATE, so both
     * strings must stay in step with whoever listens.
     */
    private static final String ACTION_ONEHAND_TRIGGER_EVENT =
            "com.velnenor.onehand.intent.action.ONEHAND_TRIGGER_EVENT";
    private static final String EXTRA_ALIGNMENT_STATE = "alignment_state";

    /**
     * The values -1, 0 and 1 are what receivers get in the extra: unaligned, left and right.
     */
    private static final int EXTRA_ALIGNMENT_STATE_UNALIGNED = -1;
    private static final int EXTRA_ALIGNMENT_STATE_LEFT = 0;
    private static final int EXTRA_ALIGNMENT_STATE_RIGHT = 1;

    public static void notifyUnalign(Context context) {
        if (isFeatureEnabled(context)) {
            sendBroadcast(context, EXTRA_ALIGNMENT_STATE_UNALIGNED);
        }
    }

    public static void notifyAlignLeft(Context context) {
        if (isFeatureEnabled(context)) {
            sendBroadcast(context, EXTRA_ALIGNMENT_STATE_LEFT);
        }
    }

    public static void notifyAlignRight(Context context) {
        if (isFeatureEnabled(context)) {
            sendBroadcast(context, EXTRA_ALIGNMENT_STATE_RIGHT);
        }
    }

    /**
     * The setting is read for the current user with a default of 0, so an unset key counts as
     * disabled and no broadcast is sent.
     */
    private static boolean isFeatureEnabled(Context context) {
        // Read settings value as current user
        final int onehandMode = Settings.System.getIntForUser(context.getContentResolver(),
                SETTINGS_FEATURE_ENABLED,
                0,
                UserHandle.USER_CURRENT);

        return onehandMode != 0;
    }

    private static void sendBroadcast(Context context, int alignmentState) {
        Intent intent = new Intent(ACTION_ONEHAND_TRIGGER_EVENT);
        intent.putExtra(EXTRA_ALIGNMENT_STATE, alignmentState);
        // The intent is always sent as the system user, even though the enable check was read for
        // the current user.
        context.sendBroadcastAsUser(intent, UserHandle.SYSTEM);
    }

    /**
     * The key of the system setting that gates every broadcast; any nonzero value enables the
     * feature.
     */
    private static final String SETTINGS_FEATURE_ENABLED = "com.velnenor.onehand.onehanded_mode";
}
