/*
 * Exposes methods to the page's JavaScript as a JavascriptInterface. WebView calls these on a
 * background thread, so any UI work is posted with runOnUiThread. Most methods act or return data
 * only while trustedPage is true, a flag that PageClient sets at each page start.
 */
package app.web;

import android.content.Context;
import android.webkit.JavascriptInterface;

import my.solvezo.kehadiran.MainActivity;
import security.SecurityUtils;
import tasks.ScriptTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void changeWorkspace() {
        if (activity.trustedPage) {
            // Action 1 makes ActionRunnable reset the workspace.
            activity.runOnUiThread(new ActionRunnable(activity, 1));
        }
    }

    @JavascriptInterface
    public void openDeveloperSettings() {
        SettingsOpener opener = new SettingsOpener(this, 0);
        activity.runOnUiThread(opener);
    }

    @JavascriptInterface
    public void openLocationSettings() {
        SettingsOpener opener = new SettingsOpener(this, 1);
        activity.runOnUiThread(opener);
    }

    @JavascriptInterface
    public String pushToken() {
        // Returns an empty string both when the page is untrusted and when no token is stored, so
        // the page cannot tell these cases apart.
        return activity.trustedPage
                ? activity.getSharedPreferences("solvezo_push", Context.MODE_PRIVATE).getString("token", "")
                : "";
    }

    @JavascriptInterface
    public void requestLocation(String callbackId) {
        // The id must be 1 to 64 ASCII letters or digits, because it is later handed back when the
        // bridge call is resolved. Ids that fail this check, and requests from untrusted pages,
        // are dropped without any reply.
        if (activity.trustedPage && callbackId != null && callbackId.matches("[A-Za-z0-9]{1,64}")) {
            ScriptTask task = new ScriptTask(this, callbackId, 9);
            activity.runOnUiThread(task);
        }
    }

    @JavascriptInterface
    public String securityState() {
        // Builds the state as a JSON string. A JSONException leaves a partly filled object rather
        // than failing the call.
        JSONObject state = new JSONObject();
        try {
            state.put("trusted", activity.trustedPage);
            state.put("developerMode", SecurityUtils.isDeveloperMode(activity));
            state.put("appVersion", "1.2.0");
        } catch (JSONException ignored) {
        }
        return state.toString();
    }

    @JavascriptInterface
    public String workspaceName() {
        // Like pushToken, this gives an empty string when the page is untrusted or no name is
        // saved.
        return activity.trustedPage
                ? activity.getSharedPreferences("solvezo_workspace", Context.MODE_PRIVATE).getString("name", "")
                : "";
    }
}
