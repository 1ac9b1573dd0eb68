/*
 * One click listener that serves three buttons, chosen by its action code: 0 retries the page, 1
 * resets the workspace, and any other value submits it.
 */
package app.web;

import android.net.Uri;
import android.view.View;

import my.solvezo.kehadiran.MainActivity;
import security.SecurityUtils;

public final class ClickHandler implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ClickHandler(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (this.action) {
            case 0:
                activity.errorPanel.setVisibility(View.GONE);
                // getUrl is null before any page has loaded. In that case, or when the current
                // page is untrusted, the retry loads the attendance URL instead.
                String url = activity.webView.getUrl();
                activity.webView.loadUrl(url == null || !SecurityUtils.isTrustedUrl(Uri.parse(url))
                        ? activity.getAttendanceUrl()
                        : url);
                return;
            case 1:
                activity.resetWorkspace();
                return;
            default:
                activity.submitWorkspace();
        }
    }
}
