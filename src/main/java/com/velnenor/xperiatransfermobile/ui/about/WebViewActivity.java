/*
 * Shows one web page in a WebView with progress feedback, taking the URL from the launching
 * intent's extras under "INTENT_EXTRA_WEBVIEW_URL". Both client objects are built in the
 * constructor, so they already exist when onCreate attaches them. ProgressChromeClient feeds
 * window progress and ExternalLinkWebViewClient hides the progress bar when the page is done.
 */
package com.velnenor.xperiatransfermobile.ui.about;

import com.velnenor.xperiatransfermobile.util.DeviceManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnenor.xperiatransfermobile.R;

public class WebViewActivity extends Activity {

    private WebViewClient webViewClient;
    private WebChromeClient chromeClient;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Window features must be requested before setContentView, or the platform throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_webview_with_progress);
        WebView webView = (WebView) findViewById(R.id.webview);
        // With no intent or no extras, nothing is loaded and the WebView stays empty.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String url = extras.getString("INTENT_EXTRA_WEBVIEW_URL");

                webView.setWebViewClient(webViewClient);
                webView.setWebChromeClient(chromeClient);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(url);
            }
        }

        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
            View decorView = getWindow().getDecorView();
            int systemUiVisibility = decorView.getSystemUiVisibility();

            // The OR keeps the flags already on the decor view and only adds the light navigation
            // bar.
            systemUiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            decorView.setSystemUiVisibility(systemUiVisibility);
        }
    }

    public WebViewActivity() {
        super();
        webViewClient = new ExternalLinkWebViewClient(this);
        chromeClient = new ProgressChromeClient(this);
    }
}
