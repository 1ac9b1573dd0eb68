/*
 * Tracks page loads for the activity. It marks whether the current page is trusted, which the
 * bridge methods check, sets the ready flag, and flushes cookies and sends the push token once a
 * page finishes. It also shows the error panel only for main-frame failures and sends untrusted
 * navigations outside the WebView.
 */
package app.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import my.solvezo.kehadiran.MainActivity;
import security.SecurityUtils;

public final class PageClient extends WebViewClient {
    public final MainActivity activity;

    public PageClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        // This runs at the start of every page load, including redirects, so trust follows the
        // current URL before its scripts run.
        activity.trustedPage = SecurityUtils.isTrustedUrl(Uri.parse(url));
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        activity.bridgeReady = true;
        // Flushing writes session cookies to persistent storage so a login survives a restart.
        CookieManager.getInstance().flush();
        activity.sendPushToken();
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // Failures of sub-resources such as images or scripts do not show the error panel.
        if (webResourceRequest.isForMainFrame()) {
            activity.errorPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri uri = webResourceRequest.getUrl();
        if (SecurityUtils.isTrustedUrl(uri)) {
            // Returning false keeps trusted links in the WebView. Returning true below cancels the
            // load after handing the link off.
            return false;
        }
        activity.openExternal(uri);
        return true;
    }
}
