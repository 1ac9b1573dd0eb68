/*
 * Runnable for work on the UI thread, chosen by action code: 0 sends the push token and any other
 * value resets the workspace. JsBridge posts it with 1.
 */
package app.web;

import my.solvezo.kehadiran.MainActivity;

public final class ActionRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;

    public ActionRunnable(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (this.action) {
            case 0:
                activity.sendPushToken();
                return;
            default:
                activity.resetWorkspace();
        }
    }
}
