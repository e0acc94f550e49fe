/*
 * Shows a promotional layout and offers a link that opens WebViewActivity at a URL taken from a
 * string resource.
 */
package com.velnenor.xperiatransfermobile.ui.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ui.about.WebViewActivity;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;

public class XtdPromoActivity extends TransitionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xtd_promo);
    }

    /**
     * The clicked view is ignored; the URL is passed under the INTENT_EXTRA_WEBVIEW_URL extra key.
     */
    public void onReadMore(View v) {
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("INTENT_EXTRA_WEBVIEW_URL",
                getString(R.string.sony_mobile_xt_url));
        startActivity(i);
    }
}
