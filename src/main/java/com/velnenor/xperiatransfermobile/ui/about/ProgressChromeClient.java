/*
 * Forwards WebView load progress to the activity's window progress bar.
 */
package com.velnenor.xperiatransfermobile.ui.about;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ProgressChromeClient extends WebChromeClient {

    final WebViewActivity activity;

    ProgressChromeClient(WebViewActivity webViewActivity) {
        super();
        activity = webViewActivity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The WebView reports 0 to 100 while Activity.setProgress takes 0 to 10000, so 45 becomes
        // 4500.
        activity.setProgress(newProgress * 100);
    }
}
