/*
 * Shows a web page whose address comes from the launching intent's EXTRA_WEBVIEW_URL extra, in a
 * WebView with JavaScript enabled, with custom page and browser clients and a progress bar on the
 * window.
 */
package com.velnenor.xperiatransfermobile.ui.about;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnenor.xperiatransfermobile.R;

public class AboutWebViewActivity extends Activity
{

    private WebViewClient webViewClient = new AboutWebViewClient(this);

    private WebChromeClient webChromeClient = new AboutWebChromeClient(this);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Window features must be requested before setContentView adds content; requesting one
        // afterwards throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.about_webview_activity);
        WebView webView = (WebView)findViewById(R.id.about_webview_activity_webview_id);

        // With no intent or no extras, nothing is loaded and neither client is attached, so the
        // view stays blank.
        if (intent != null)
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                String url = bundle.getString("EXTRA_WEBVIEW_URL");

                webView.setWebViewClient(webViewClient);
                webView.setWebChromeClient(webChromeClient);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(url);

            }
        }
    }
}
