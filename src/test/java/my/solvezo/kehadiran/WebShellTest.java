/*
 * Exercises the main activity under Robolectric: workspace setup by subdomain lookup, the error
 * panel's retry and reset, the JavaScript bridge's workspace reset, deep links, routing links
 * between the WebView and outside apps, back navigation, the resume hook, file choosing, downloads
 * and inset padding. Tests drive the activity's fields and the shadowed WebView's client, chrome
 * client and download listener directly. They read results from the saved workspace preferences,
 * the loaded URL, started intents and toasts. Setup lookups finish off the main thread, so tests
 * that submit must call awaitLookup before asserting.
 */
package my.solvezo.kehadiran;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.widget.Button;

import java.lang.reflect.Proxy;

import app.web.JsBridge;
import security.SecurityUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebShellTest extends AppTestBase {
    /**
     * Reads one key from the workspace preferences file in private mode (0). A missing key yields
     * "", which the tests use to check that a workspace was cleared or never saved.
     */
    private static String workspace(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("solvezo_workspace", 0).getString(key, "");
    }

    /** Waits for the background lookup to post its UI step, which unlocks the form either way. */
    private static void awaitLookup(MainActivity activity) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds in all, and stops as soon
        // as submit is enabled again. idleMain runs after each sleep so a step posted to the main
        // looper can run. If nothing unlocks the form, the loop simply ends and the assertions
        // that follow fail instead of hanging.
        for (int i = 0; i < 500 && !activity.submitButton.isEnabled(); i++) {
            Thread.sleep(10);
            idleMain();
        }
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A dynamic proxy stands in for the request: getUrl returns the parsed url and every other
        // method returns the boxed mainFrame flag, which answers isForMainFrame. A method with any
        // other return type would fail its cast, so hand this only to callbacks that read the URL
        // and the frame flag.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    private static Intent nextStarted() {
        // Pops the next intent the application started, so each call consumes one; null if none is
        // queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void setupFindsWorkspaceSavesItAndLoadsAttendance() throws Exception {
        MainActivity activity = launch(null);
        // Mixed-case input; the saved name "acme" and host acme.portal.example show it is
        // lowercased.
        activity.subdomainInput.setText("ACME");
        activity.submitButton.performClick();
        // The input locks right after the click, before the lookup completes.
        assertFalse(activity.subdomainInput.isEnabled());
        awaitLookup(activity);
        assertEquals("https://acme.portal.example", workspace("url"));
        assertEquals("acme", workspace("name"));
        assertEquals(View.GONE, activity.setupPanel.getVisibility());
        assertEquals(ATTENDANCE, loadedUrl(activity));
    }

    @Test
    public void setupNormalisesLabelsAndReportsShortOrUnknownOnes() throws Exception {
        MainActivity activity = launch(null);
        String error = activity.getString(R.string.setup_dns_error);
        activity.subdomainInput.setText("-ab!");
        activity.subdomainInput.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Refused at once: the form never locks and no lookup starts.
        assertTrue(activity.submitButton.isEnabled());
        assertEquals(error, activity.errorText.getText().toString());

        // A well-formed label with no workspace behind it: the error shows, setup stays visible
        // and nothing is saved.
        activity.subdomainInput.setText("nosuch");
        activity.submitButton.performClick();
        awaitLookup(activity);
        assertEquals(View.VISIBLE, activity.errorText.getVisibility());
        assertEquals(View.VISIBLE, activity.setupPanel.getVisibility());
        assertEquals("", workspace("url"));

        // Spaces around it, a scheme, capitals and an inner space are all accepted; the saved
        // "my-team" shows the first label lowercased with its space turned into a hyphen, and the
        // earlier error is hidden after success.
        activity.subdomainInput.setText(" https://My Team.Portal.example ");
        activity.submitButton.performClick();
        awaitLookup(activity);
        assertEquals("my-team", workspace("name"));
        assertEquals(View.GONE, activity.errorText.getVisibility());
    }

    @Test
    public void errorPanelShowsForMainFrameAndItsButtonsRetryOrReset() {
        MainActivity activity = launchWithWorkspace();
        openPage(activity, "https://acme.portal.example/cuti");
        // A failed subresource (main-frame flag false) leaves the panel hidden; only the
        // main-frame failure next shows it. The error argument is null, so the client must not
        // need it here.
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, request("https://cdn.example/a.png", false), null);
        assertEquals(View.GONE, activity.errorPanel.getVisibility());
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, request("https://acme.portal.example/cuti", true), null);
        assertEquals(View.VISIBLE, activity.errorPanel.getVisibility());
        // Children 2 and 3 are taken as the retry and reset buttons, so reordering the panel's
        // children breaks this test.
        Button retry = (Button) activity.errorPanel.getChildAt(2);
        retry.performClick();
        assertEquals(View.GONE, activity.errorPanel.getVisibility());
        assertEquals("https://acme.portal.example/cuti", loadedUrl(activity));

        // Once the WebView is on an outside host, retry loads the attendance page instead of the
        // current URL.
        activity.webView.loadUrl("https://elsewhere.example/");
        retry.performClick();
        assertEquals(ATTENDANCE, loadedUrl(activity));

        activity.errorPanel.getChildAt(3).performClick();
        assertEquals(View.VISIBLE, activity.setupPanel.getVisibility());
        assertEquals("", workspace("url"));
    }

    @Test
    public void bridgeResetClearsWorkspaceOnlyFromTrustedPage() {
        MainActivity activity = launchWithWorkspace();
        // Fetches the object registered on the WebView under the bridge's JavaScript name and
        // calls it as page script would.
        JsBridge bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("SolveZoNative");
        openPage(activity, "https://elsewhere.example/");
        // Called while an outside page is open, the reset is ignored.
        bridge.changeWorkspace();
        assertEquals(View.GONE, activity.setupPanel.getVisibility());

        openPage(activity, "https://acme.portal.example/");
        // A cookie is planted first so the test can show the reset also removes it, besides
        // loading about:blank and clearing the saved URL.
        CookieManager.getInstance().setCookie("https://acme.portal.example", "session=1");
        bridge.changeWorkspace();
        assertEquals(View.VISIBLE, activity.setupPanel.getVisibility());
        assertEquals("about:blank", loadedUrl(activity));
        assertEquals("", workspace("url"));
        assertNull(CookieManager.getInstance().getCookie("https://acme.portal.example"));
    }

    @Test
    public void deepLinkLoadsOnlySafeUrls() {
        String link = "https://acme.portal.example/pengumuman/7";
        // Launch intents carry the target in a "url" extra; an https link on the workspace host
        // loads, while plain http leaves about:blank.
        MainActivity linked = launch(new Intent(Intent.ACTION_VIEW).putExtra("url", link));
        assertEquals(link, loadedUrl(linked));
        assertEquals("about:blank", loadedUrl(launch(new Intent().putExtra("url", "http://acme.portal.example/"))));

        // The same checks for intents reaching an already running activity through newIntent: a
        // foreign host is refused and a valid link then loads.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.newIntent(new Intent().putExtra("url", "https://evil.example/"));
        assertEquals("about:blank", loadedUrl(controller.get()));
        controller.newIntent(new Intent().putExtra("url", link));
        assertEquals(link, loadedUrl(controller.get()));
    }

    @Test
    public void trustedLinksStayAndOthersOpenOutside() {
        MainActivity activity = launchWithWorkspace();
        // false means the WebView loads the page itself, and the bare portal.example host counts,
        // not only the workspace subdomain; true means the activity handled it by starting a view
        // intent.
        assertFalse(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, request("https://portal.example/login", true)));
        assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, request("https://maps.example/x", true)));
        assertEquals(Uri.parse("https://maps.example/x"), nextStarted().getData());

        // With checkActivities on, starting an intent no activity resolves throws, and the test
        // expects a toast of the URL instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, request("https://maps.example/y", true));
        assertEquals("https://maps.example/y", ShadowToast.getTextOfLatestToast());

        // trustedPage follows whichever page was opened last.
        openPage(activity, "https://acme.portal.example/");
        assertTrue(activity.trustedPage);
        openPage(activity, "https://maps.example/x");
        assertFalse(activity.trustedPage);
    }

    @Test
    public void trustRefusesOtherSchemesHostsAndLookAlikes() {
        // Each case fails for one reason: plain http, a host that merely ends in the same letters,
        // the domain used as a subdomain elsewhere, an unrelated host, a non-web scheme, and https
        // with no host. The uppercase host below passes, so matching ignores case.
        for (String url : new String[] {"http://acme.portal.example/", "https://evilportal.example/", "https://portal.example.evil.test/",
                "https://example.com/", "mailto:hr@portal.example", "https:///kehadiran-kami"}) {
            assertFalse(url, SecurityUtils.isTrustedUrl(Uri.parse(url)));
        }
        assertTrue(SecurityUtils.isTrustedUrl(Uri.parse("https://ACME.portal.example/x")));
    }

    @Test
    public void backGoesThroughWebHistoryUnlessPanelShowsOrNoHistory() {
        MainActivity activity = launchWithWorkspace();
        // With no history, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = launchWithWorkspace();
        // Two entries give goBack somewhere to go, so back calls it once and stays open; once the
        // error panel shows, back finishes despite the history.
        shadowOf(activity.webView).pushEntryToHistory(ATTENDANCE);
        shadowOf(activity.webView).pushEntryToHistory("https://acme.portal.example/cuti");
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.errorPanel.setVisibility(View.VISIBLE);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeCallsPageHookOnceBridgeIsReady() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Before any page is opened, resume logs no script; after a portal page opens, the last
        // script logged calls the page's onResume hook.
        controller.pause().resume();
        assertTrue(ScriptLog.scripts.isEmpty());
        openPage(controller.get(), "https://acme.portal.example/");
        controller.pause().resume();
        assertTrue(ScriptLog.scripts.get(ScriptLog.scripts.size() - 1).contains("SolveZoNativeBridge.onResume()"));
    }

    /** Robolectric has no WebView provider to turn a chooser's result into Uris; this does its part. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only RESULT_OK with data yields an array, holding the single data Uri; any other
            // case gives null.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ChooserResult.class)
    public void fileChooserResultReachesThePage() {
        MainActivity activity = launchWithWorkspace();
        // The one-slot array lets the lambda store what it receives, since a lambda cannot assign
        // a local variable.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        };
        // true says the activity took the callback; the picker intent is then taken from the
        // for-result queue and answered with one photo Uri.
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, params));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, chosen[0]);
        assertNull(activity.filePathCallback);
    }

    @Test
    public void trustedDownloadsGoToDownloadManagerOthersOpenOutside() {
        MainActivity activity = launchWithWorkspace();
        String url = "https://acme.portal.example/slip/gaji.pdf";
        // The cookie set for this URL is expected in the request headers, with the user agent
        // passed to onDownloadStart.
        CookieManager.getInstance().setCookie(url, "session=abc");
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "TestAgent", "attachment; filename=\"gaji.pdf\"", "application/pdf", 100);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        // The check matches the header map's text loosely, expecting each name and value separated
        // by a space.
        String headers = shadowOf(downloads.getRequest(0)).getRequestHeaders().toString();
        assertTrue(headers, headers.contains("Cookie session=abc") && headers.contains("User-Agent TestAgent"));
        // The toast shows the file name taken from the content disposition.
        assertEquals("gaji.pdf", ShadowToast.getTextOfLatestToast());

        // A download from an outside host adds no request, the count staying at 1, and opens as a
        // view intent instead.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://files.example/a.zip", "TestAgent", null, "application/zip", 1);
        assertEquals(1, downloads.getRequestCount());
        assertEquals(Uri.parse("https://files.example/a.zip"), nextStarted().getData());
    }

    @Test
    public void rootIsPaddedBySystemBarsAndKeyboard() {
        MainActivity activity = launchWithWorkspace();
        View root = (View) activity.webView.getParent();
        // Bars give top 24 and bottom 48, the keyboard bottom 300; the expected bottom of 300
        // shows the keyboard inset replaces the bars' 48 rather than adding to make 348.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        assertEquals(24, root.getPaddingTop());
        assertEquals(300, root.getPaddingBottom());
    }
}
