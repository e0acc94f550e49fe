/*
 * Tells the user the device is unsupported and offers a web page with more information or an email
 * containing a link to share.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.about.WebViewActivity;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;

public class UnsupportedDevicesActivity extends TransitionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unsupported_devices);
        setHelpAnchor(this, 1);
    }

    public void onReadMore(View view) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("INTENT_EXTRA_WEBVIEW_URL", getString(R.string.sony_mobile_xc_url));
        startActivity(intent);
    }

    /**
     * A mailto URI with an empty address leaves the recipient to the user. The body is filled in
     * with the applications URL and rendered from HTML, and a chooser then lets the user pick an
     * email app.
     */
    public void onSendLink(View view) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.refer_to_pcc_support_web_email_subject));
        intent.putExtra(Intent.EXTRA_TEXT,
            Html.fromHtml(getString(R.string.refer_to_pcc_support_web_email_body, getString(R.string.sony_pc_applications_url))));
        startActivity(Intent.createChooser(intent, getString(R.string.send_button)));
    }
}
