/*
 * Handles file downloads that start inside the WebView. Links outside the trusted set are passed
 * to the activity to open externally. Trusted links are queued with the system DownloadManager,
 * which reuses the WebView's cookies and user agent, and the file name is shown in a toast.
 */
package app.web;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import my.solvezo.kehadiran.MainActivity;
import security.SecurityUtils;

public final class DownloadHandler implements DownloadListener {
    public final MainActivity activity;

    public DownloadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Uri sourceUri = Uri.parse(url);
        if (!SecurityUtils.isTrustedUrl(sourceUri)) {
            activity.openExternal(sourceUri);
            return;
        }
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        // Copying the WebView cookies for this URL and its user agent lets the server see the same
        // logged-in session. The system shows a notification when the download completes.
        DownloadManager.Request request = new DownloadManager.Request(sourceUri)
                .setMimeType(mimeType)
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                .addRequestHeader("User-Agent", userAgent)
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // On API 29 and above the file goes to the public Downloads folder. Earlier versions use
        // the app's own external Downloads directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        } else {
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName);
        }
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        Toast.makeText(activity, fileName, Toast.LENGTH_SHORT).show();
    }
}
