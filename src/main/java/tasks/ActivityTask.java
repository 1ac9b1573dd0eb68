/*
 * Runnable for work on the UI thread, chosen by action code: 10 sends the push token, 11 finishes
 * a found workspace (form unlocked, setup hidden, attendance page loaded) and any other value shows
 * the lookup error and unlocks the form.
 */
package tasks;

import android.view.View;

import my.solvezo.kehadiran.MainActivity;
import my.solvezo.kehadiran.R;

public final class ActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public ActivityTask(int action, MainActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (this.action) {
            case 10:
                activity.sendPushToken();
                return;
            case 11:
                activity.setLoading(false);
                activity.errorText.setVisibility(View.GONE);
                activity.setupPanel.setVisibility(View.GONE);
                activity.webView.loadUrl(activity.getAttendanceUrl());
                return;
            default:
                activity.errorText.setText(R.string.setup_dns_error);
                activity.errorText.setVisibility(View.VISIBLE);
                activity.setLoading(false);
        }
    }
}
