/*
 * Shared set-up for the app's tests: MainActivity launched as Android starts it, a WebView shadow
 * that keeps every script the app evaluates (Robolectric's keeps only the last), and the page's
 * view of a bridge reply.
 */
package my.solvezo.kehadiran;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.ScriptLog.class)
public abstract class AppTestBase {
    static final String ATTENDANCE = "https://acme.portal.example/kehadiran-kami";

    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public final void clearScripts() {
        ScriptLog.scripts.clear();
    }

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity launchWithWorkspace() {
        RuntimeEnvironment.getApplication().getSharedPreferences("solvezo_workspace", 0).edit()
                .putString("url", "https://acme.portal.example").putString("name", "acme").apply();
        return launch(null);
    }

    /** The page load that WebView reports through the app's WebViewClient. */
    static void openPage(MainActivity activity, String url) {
        activity.webView.loadUrl(url);
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, url, null);
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, url);
    }

    static String loadedUrl(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** What the page's resolve(id, text) received, in order, as {id, reply}. */
    static List<Object[]> replies() throws JSONException {
        List<Object[]> replies = new ArrayList<>();
        for (String script : ScriptLog.scripts) {
            int start = script.indexOf(".resolve(");
            if (start < 0) continue;
            JSONArray args = new JSONArray("[" + script.substring(start + 9, script.lastIndexOf(");")) + "]");
            replies.add(new Object[] {args.getString(0), new JSONObject(args.getString(1))});
        }
        return replies;
    }

    /** Answers the open permission prompt the way the system does, through the activity's dispatch. */
    static void answerPrompt(MainActivity activity, int result) {
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[prompt.requestedPermissions.length];
        Arrays.fill(results, result);
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, prompt.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", prompt.requestCode, Activity.RESULT_OK, data);
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
