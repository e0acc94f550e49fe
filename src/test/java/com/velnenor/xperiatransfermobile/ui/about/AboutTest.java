/*
 * Robolectric tests that build real activities and check two results. Clicking the second row of
 * the About list leaves an OpenSourceDialog in the fragment manager, tagged with its class name.
 * WebViewActivity loads the exact URL passed in its intent extra into its WebView.
 */
package com.velnenor.xperiatransfermobile.ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.dialog.OpenSourceDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The About list and the in-app web page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AboutTest {

    @Test
    public void aboutRowsShowTheLicencesDialog() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Position 1 is the second row, so this test only holds while that row is the one that
        // opens the licences dialog.
        shadowOf((ListView) about.findViewById(R.id.about_list)).performItemClick(1);
        // Showing a dialog fragment commits a transaction that runs later; flushing it here lets
        // the tag lookup find the fragment.
        about.getFragmentManager().executePendingTransactions();
        assertNotNull(about.getFragmentManager()
                .findFragmentByTag(OpenSourceDialog.class.getName()));
    }

    @Test
    public void theWebPageLoadsTheUrlItIsGiven() {
        String url = "http://localhost/help/terms_of_use";
        // The extra key is written as a literal, so it must match the key the activity reads, or
        // the view loads nothing and the assertion fails.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("INTENT_EXTRA_WEBVIEW_URL", url)).setup().get();
        WebView view = (WebView) web.findViewById(R.id.webview);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
    }
}
