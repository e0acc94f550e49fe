/*
 * WebView callbacks for WebViewActivity. A load error becomes a short toast, and PDF and mailto
 * links go to an outside app when one can take them. Once a page finishes, the activity's progress
 * bar is hidden.
 */
package com.velnenor.xperiatransfermobile.ui.about;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velnenor.xperiatransfermobile.R;

class ExternalLinkWebViewClient extends WebViewClient {

    final WebViewActivity activity;
    ExternalLinkWebViewClient(WebViewActivity webViewActivity) {
        super();
        activity = webViewActivity;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
        // The message is the failure text resource, one space, then the error description from the
        // WebView.
        Toast.makeText(activity, (new StringBuilder())
                .append(activity.getResources().getString(R.string.failed_to_open_web_page))
                .append(" ").append(description)
                .toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = String.valueOf(request.getUrl());
        // The match is case sensitive, so a link ending in ".PDF" stays in the WebView.
        if (url.endsWith(".pdf") || url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // The link is handed off only when some activity resolves the intent; otherwise the
            // code falls through to false and the WebView loads the link itself.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.findViewById(R.id.webview_progress_bar).setVisibility(View.GONE);
    }
}
