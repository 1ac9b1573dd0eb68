/*
 * Connects WebView chrome events to the activity. It routes file pickers through an activity
 * result and denies every web geolocation request, so page location goes through the bridge
 * instead.
 */
package app.web;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import my.solvezo.kehadiran.MainActivity;

public final class ChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        ValueCallback<Uri[]> previous = activity.filePathCallback;
        // Any chooser still pending is answered with null so the earlier request resolves as
        // cancelled before it is replaced.
        if (previous != null) previous.onReceiveValue(null);
        activity.filePathCallback = filePathCallback;
        try {
            // The request code identifies this chooser's result when it returns to the activity.
            activity.startActivityForResult(fileChooserParams.createIntent(), MainActivity.REQUEST_FILE_CHOOSER);
            return true;
        } catch (ActivityNotFoundException e) {
            // If no app can pick files, the callback is cleared, and returning false tells WebView
            // that no chooser was shown.
            activity.filePathCallback = null;
            return false;
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Denied, and not retained, so the prompt appears again on the next request.
        callback.invoke(origin, false, false);
    }
}
