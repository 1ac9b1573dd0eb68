/*
 * Runnable chosen by action code: 7 checks a workspace label on a background thread, and any other
 * value runs the bridge's location call for a callback id on the UI thread (JsBridge posts it with
 * 9). The check looks up <label>.<base host> with the JDK's resolver; a found host is saved as the
 * workspace before ActivityTask 11 shows it, and a missing one posts ActivityTask 12.
 */
package tasks;

import android.content.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;

import app.web.JsBridge;
import my.solvezo.kehadiran.MainActivity;
import security.SecurityUtils;

public final class ScriptTask implements Runnable {
    public final MainActivity activity;
    /**
     * The workspace label for action 7, the bridge's callback id otherwise.
     */
    public final String value;
    public final int action;

    public ScriptTask(MainActivity activity, String value, int action) {
        this.activity = activity;
        this.value = value;
        this.action = action;
    }

    public ScriptTask(JsBridge bridge, String value, int action) {
        this(bridge.activity, value, action);
    }

    @Override
    public void run() {
        switch (this.action) {
            case 7:
                String host = value + "." + SecurityUtils.BASE_HOST;
                try {
                    InetAddress.getByName(host);
                } catch (UnknownHostException e) {
                    activity.runOnUiThread(new ActivityTask(12, activity));
                    return;
                }
                // Saved before the UI step, which loads getAttendanceUrl from this file.
                activity.getSharedPreferences("solvezo_workspace", Context.MODE_PRIVATE)
                        .edit()
                        .putString("url", "https://" + host)
                        .putString("name", value)
                        .apply();
                activity.runOnUiThread(new ActivityTask(11, activity));
                return;
            default:
                activity.requestLocation(value);
        }
    }
}
