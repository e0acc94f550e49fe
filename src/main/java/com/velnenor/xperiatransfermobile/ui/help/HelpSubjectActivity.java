/*
 * Opens one help page chosen by the HELP_ANCHOR intent extra and maps that anchor to a HelpTopic
 * for the IddReporter help event. Some anchors only set a layout. Others set the parent layout and
 * register a pre-draw listener that scrolls to a section once views have positions.
 * setupDownloadText records the layout and picks the sign-in text by layout and a store
 * customization flag. When titleColored is true, onResume recolours the title according to the
 * device's role.
 */
package com.velnenor.xperiatransfermobile.ui.help;

import com.velnenor.xperiatransfermobile.util.CustomizationManager;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.custom.HelpItemView;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys.HelpTopic;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys.IddEvent;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

public class HelpSubjectActivity extends TransitionActivity {

    /**
     * Read in onResume to decide whether the title gets recoloured.
     */
    private boolean titleColored;

    /**
     * The layout resource most recently passed to setupDownloadText.
     */
    private int currentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Without the extra the anchor is 0, the description page.
        showHelpTopic(intent.getIntExtra("HELP_ANCHOR", 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (titleColored) {
            TextView title = (TextView) findViewById(R.id.transition_title);
            // Sender-only devices get the sender colour, and all others get the receiver colour.
            if (DeviceManager.isSenderOnly()) {
                title.setTextColor(getResources().getColor(R.color.sender_main_color));
            } else {
                title.setTextColor(getResources().getColor(R.color.receiver_main_color));
            }
        }
    }

    /**
     * Anchors 0, 1, 2, 6 and 11 open a page at its top. The others open a parent page and scroll
     * to a section. Anchors without a case, such as 3 and 12, open the description page and are
     * reported as GENERIC_DESCRIPTION.
     */
    private void showHelpTopic(final int anchor) {
        HelpTopic topic;
        switch (anchor) {
            case 0:
                topic = HelpTopic.GENERIC_DESCRIPTION;
                setContentView(R.layout.help_description);
                break;
            case 1:
                topic = HelpTopic.GENERIC_COMPATIBILITY;
                setContentView(R.layout.help_compatibility);
                break;
            case 2:
                topic = HelpTopic.ANDROID_BEFORE_STARTING;
                setContentView(R.layout.help_android);
                // Top-of-page platform anchors still call setupDownloadText so that the download
                // item text matches this layout.
                setupDownloadText(R.layout.help_android);
                break;
            case 4:
                topic = HelpTopic.ANDROID_CONNECT_BY_WIFI;
                showLayout(R.layout.help_android, R.id.android_connect_by_wifi);
                break;
            case 5:
                topic = HelpTopic.ANDROID_TRANSFER_CONTENT;
                showLayout(R.layout.help_android, R.id.android_transfer_content);
                break;
            case 6:
                topic = HelpTopic.IOS_BEFORE_STARTING;
                setContentView(R.layout.help_ios);
                setupDownloadText(R.layout.help_ios);
                break;
            case 7:
                topic = HelpTopic.IOS_CONNECT_AND_PAIR;
                showLayout(R.layout.help_ios, R.id.ios_connect_and_pairing);
                break;
            case 8:
                topic = HelpTopic.IOS_CONNECT_BY_WIFI;
                showLayout(R.layout.help_ios, R.id.ios_connect_wifi);
                break;
            case 9:
                topic = HelpTopic.IOS_COLLECTING_DATA;
                showLayout(R.layout.help_ios, R.id.ios_collecting_data);
                break;
            case 10:
                topic = HelpTopic.IOS_TRANSFER_CONTENT;
                showLayout(R.layout.help_ios, R.id.ios_transfer_content);
                break;
            case 11:
                topic = HelpTopic.WP_BEFORE_STARTING;
                setContentView(R.layout.help_wp);
                setupDownloadText(R.layout.help_wp);
                break;
            case 13:
                topic = HelpTopic.WP_TRANSFER_CONTENT;
                showLayout(R.layout.help_wp, R.id.wp_transfer_content);
                break;
            default:
                topic = HelpTopic.GENERIC_DESCRIPTION;
                setContentView(R.layout.help_description);
                break;
        }
        // Every branch assigns topic, so the report always names one. It is set on IddReporter
        // before the event is prepared.
        IddReporter.setHelpTopic(topic);
        IddReporter.prepareEvent(IddEvent.XTM_HELP_MENU);
    }

    private void showLayout(final int layout, final int target) {
        setContentView(layout);
        // Scrolling is arranged only when the scroll view and the target section both exist in
        // this layout; otherwise the page opens at its top.
        final ScrollView scrollView = (ScrollView) findViewById(R.id.help_scroll_view);
        final TextView textView = (TextView) findViewById(target);
        if (scrollView != null && textView != null) {
            scrollToView(scrollView, textView);
        }
        // Runs after setContentView because it looks up views in the new layout.
        setupDownloadText(layout);
    }

    private void setupDownloadText(final int layout) {
        currentLayout = layout;
        // Any layout passed here must contain help_transfer_download_app, because the result is
        // used without a null check.
        final TextView text = ((HelpItemView) findViewById(R.id.help_transfer_download_app))
                .getBodyText();
        // This flag switches each platform page to its store-specific sign-in text.
        final boolean isBaidu = CustomizationManager.shouldUseBaiduStore(this);
        switch (layout) {
            case R.layout.help_android:
                if (isBaidu) {
                    text.setText(R.string.help_transfer_android_sign_in_text_baidu);
                    ((HelpItemView) findViewById(R.id.help_transfer_xtd)).setVisibility(View.GONE);
                } else {
                    text.setText(R.string.help_transfer_android_sign_in_text);
                }
                break;
            case R.layout.help_ios:
                if (isBaidu) {
                    text.setText(R.string.help_transfer_ios_sign_in_text_baidu);
                } else {
                    text.setText(R.string.help_transfer_ios_sign_in_text);
                }
                break;
            case R.layout.help_wp:
                if (isBaidu) {
                    text.setText(R.string.help_transfer_wp_sign_in_text_baidu);
                } else {
                    text.setText(R.string.help_transfer_wp_sign_in_text);
                }
                break;
            // Layouts other than the three platform pages leave the text unchanged.
            default:
                break;
        }
    }

    private void scrollToView(final ScrollView scrollView, final TextView textView) {
        final ViewTreeObserver observer = scrollView.getViewTreeObserver();
        // Scrolling waits for a pre-draw pass because the target's getTop is only meaningful after
        // layout.
        observer.addOnPreDrawListener(new ScrollPreDrawListener(this, scrollView, textView));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // No items are added, so the options menu stays empty.
        return true;
    }
}
