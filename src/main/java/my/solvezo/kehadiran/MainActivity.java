/*
 * Hosts a workspace's web portal in a full-screen WebView and connects it to native features.
 * onCreate builds three stacked views in code (the web view, an error panel and a workspace setup
 * panel), configures the WebView and its clients, and then picks the first screen: an intent URL,
 * the setup panel when no workspace URL is stored, or the restored or attendance page. Location
 * and notification permission prompts take turns through pendingLocationRequests and
 * permissionRequestPending, so only one prompt is open at a time. Error replies to bridge calls go
 * back to the page through resolveBridgeCall, keyed by the caller's id.
 */
package my.solvezo.kehadiran;

import device.DeviceUtils;

import tasks.ActivityTask;
import tasks.ScriptTask;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import geo.LocationCallbackState;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.web.ChromeClient;
import app.web.ClickHandler;
import app.web.DownloadHandler;
import app.web.EditorActionHandler;
import app.web.InsetsListener;
import app.web.JsBridge;
import app.web.LocationFinishTask;
import app.web.LocationUpdateListener;
import app.web.PageClient;

import push.TokenHandler;

import security.SecurityUtils;

public class MainActivity extends Activity {
    /**
     * Origin of the main site, used as the fallback workspace URL and to look up any existing
     * session cookie in onCreate. Its host is the one that SecurityUtils trusts and that ScriptTask
     * puts workspace labels under.
     */
    public static final String BASE_URL = "https://portal.example";
    /**
     * Stores the chosen workspace URL and name, and resetWorkspace clears all of it; an empty URL
     * means no workspace is set.
     */
    private static final String WORKSPACE_PREFS = "solvezo_workspace";
    private static final String WORKSPACE_URL_KEY = "url";
    private static final String WORKSPACE_NAME_KEY = "name";
    /**
     * JsBridge is exposed to page JavaScript under this name, as window.SolveZoNative.
     */
    private static final String NATIVE_INTERFACE = "SolveZoNative";
    /**
     * Added after the WebView's default user agent, not in place of it.
     */
    private static final String APP_USER_AGENT = "SolveZoApp/1.2.0";

    /**
     * Must match the file and key that PushMessagingService.onNewToken writes, because
     * sendPushToken reads the token from there.
     */
    private static final String PUSH_PREFS = "solvezo_push";

    private static final String PUSH_TOKEN_KEY = "token";

    /**
     * Request codes that tell results apart in onActivityResult and onRequestPermissionsResult, so
     * they must stay distinct.
     */
    public static final int REQUEST_FILE_CHOOSER = 42;
    private static final int REQUEST_LOCATION_PERMISSION = 41;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 43;

    public WebView webView;
    public LinearLayout errorPanel;
    public LinearLayout setupPanel;
    public EditText subdomainInput;
    public TextView errorText;
    public Button submitButton;
    public ProgressBar progressBar;
    /**
     * Pending file chooser callback; onActivityResult answers it once for REQUEST_FILE_CHOOSER and
     * then clears it.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Ids of bridge location calls waiting on the location permission result; while it is not
     * empty, requestNotificationPermission holds back.
     */
    public final ArrayList<String> pendingLocationRequests = new ArrayList<>();
    /**
     * Supplies the locationManager and handler that requestLocation uses for every call.
     */
    public LocationCallbackState locationHelper;
    /**
     * Gates calls into page JavaScript from onResume and sendPushToken; resetWorkspace clears it.
     */
    public boolean bridgeReady;
    /**
     * Read by requestLocation and sendPushToken; volatile, so a write made on another thread is
     * seen by the main thread.
     */
    public volatile boolean trustedPage;
    /**
     * True while the notification prompt is open, which keeps requestLocation from opening a
     * location prompt over it.
     */
    public boolean permissionRequestPending;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationHelper = new LocationCallbackState(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        webView = new WebView(this);

        LinearLayout errorPanel = new LinearLayout(this);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(android.view.Gravity.CENTER);
        errorPanel.setBackgroundColor(Color.WHITE);
        // 32 dp in pixels, e.g. density 2.0 gives 64 px; the message uses a third of it above and
        // half below.
        int padding = (int) (32 * getResources().getDisplayMetrics().density);
        errorPanel.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText(R.string.error_title);
        title.setTextSize(20);
        title.setTextColor(Color.parseColor("#10231F"));
        title.setGravity(android.view.Gravity.CENTER);
        TextView message = new TextView(this);
        message.setText(R.string.error_message);
        message.setTextColor(Color.parseColor("#64748B"));
        message.setGravity(android.view.Gravity.CENTER);
        message.setPadding(0, padding / 3, 0, padding / 2);
        Button retry = new Button(this);
        retry.setText(R.string.retry);
        retry.setOnClickListener(new ClickHandler(this, 0));
        Button logoutRetry = new Button(this);
        logoutRetry.setText(R.string.logout_retry);
        logoutRetry.setAllCaps(false);
        logoutRetry.setBackgroundColor(Color.TRANSPARENT);
        logoutRetry.setTextColor(Color.parseColor("#0B3A82"));
        logoutRetry.setOnClickListener(new ClickHandler(this, 1));
        errorPanel.addView(title);
        errorPanel.addView(message);
        errorPanel.addView(retry);
        errorPanel.addView(logoutRetry);
        this.errorPanel = errorPanel;
        errorPanel.setVisibility(View.GONE);

        float density = getResources().getDisplayMetrics().density;
        // Only the host part is kept, shown as the ".host" suffix after the input and inside the
        // example text.
        String host = Uri.parse(BASE_URL).getHost();
        LinearLayout setup = new LinearLayout(this);
        setup.setOrientation(LinearLayout.VERTICAL);
        setup.setGravity(android.view.Gravity.CENTER_VERTICAL);
        setup.setBackgroundColor(Color.parseColor("#F4F7FC"));
        int sp = (int) (28 * density);
        setup.setPadding(sp, sp, sp, sp);
        // A clickable overlay takes the touches itself, so taps on the setup panel do not reach
        // the WebView below it.
        setup.setClickable(true);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.solvezo_logo);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams((int) (72 * density), (int) (72 * density));
        logoParams.bottomMargin = (int) (20 * density);
        setup.addView(logo, logoParams);
        TextView setupTitle = new TextView(this);
        setupTitle.setText(R.string.setup_title);
        setupTitle.setTextSize(24);
        setupTitle.setTypeface(Typeface.DEFAULT_BOLD);
        setupTitle.setTextColor(Color.parseColor("#0F1D3A"));
        setup.addView(setupTitle);
        TextView setupSubtitle = new TextView(this);
        setupSubtitle.setText(R.string.setup_subtitle);
        setupSubtitle.setTextSize(15);
        setupSubtitle.setTextColor(Color.parseColor("#5B6B84"));
        setupSubtitle.setPadding(0, (int) (6 * density), 0, (int) (22 * density));
        setup.addView(setupSubtitle);
        TextView spaceLabel = new TextView(this);
        spaceLabel.setText(R.string.workspace_name);
        spaceLabel.setTextSize(14);
        spaceLabel.setTypeface(Typeface.DEFAULT_BOLD);
        spaceLabel.setTextColor(Color.parseColor("#253858"));
        spaceLabel.setPadding(0, 0, 0, (int) (8 * density));
        setup.addView(spaceLabel);
        LinearLayout inputRow = new LinearLayout(this);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int rowPadding = (int) (14 * density);
        inputRow.setPadding(rowPadding, 0, rowPadding, 0);
        int inputStroke = Color.parseColor("#D8E1EE");
        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setColor(Color.WHITE);
        inputBg.setCornerRadius(12 * density);
        // The border is at least 1 px wide, e.g. density 0.75 still gives a 1 px stroke.
        inputBg.setStroke((int) Math.max(1, density), inputStroke);
        inputRow.setBackground(inputBg);
        subdomainInput = new EditText(this);
        subdomainInput.setHint(R.string.workspace_placeholder);
        subdomainInput.setSingleLine(true);
        subdomainInput.setTextSize(17);
        subdomainInput.setTextColor(Color.parseColor("#0F1D3A"));
        subdomainInput.setBackgroundColor(Color.TRANSPARENT);
        // URI keyboard with suggestions off, because the field takes a host label and not words.
        subdomainInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_URI);
        subdomainInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        subdomainInput.setOnEditorActionListener(new EditorActionHandler(this));
        // Zero width with weight 1 makes the input fill whatever the row has left after the domain
        // suffix.
        LinearLayout.LayoutParams inputWeight = new LinearLayout.LayoutParams(0, (int) (54 * density), 1);
        inputRow.addView(subdomainInput, inputWeight);
        TextView domainSuffix = new TextView(this);
        domainSuffix.setText("." + host);
        domainSuffix.setTextSize(16);
        domainSuffix.setTextColor(Color.parseColor("#5B6B84"));
        inputRow.addView(domainSuffix);
        setup.addView(inputRow);
        errorText = new TextView(this);
        errorText.setTextSize(14);
        errorText.setTextColor(Color.parseColor("#B42318"));
        errorText.setPadding(0, (int) (10 * density), 0, 0);
        errorText.setVisibility(View.GONE);
        setup.addView(errorText);
        submitButton = new Button(this);
        submitButton.setText(R.string.setup_continue);
        submitButton.setAllCaps(false);
        submitButton.setTextSize(16);
        submitButton.setTypeface(Typeface.DEFAULT_BOLD);
        submitButton.setTextColor(Color.WHITE);
        int buttonBg = Color.parseColor("#0B3A82");
        int buttonStroke = Color.parseColor("#0B3A82");
        GradientDrawable buttonDrawable = new GradientDrawable();
        buttonDrawable.setColor(buttonBg);
        buttonDrawable.setCornerRadius(12 * density);
        buttonDrawable.setStroke((int) Math.max(1, density), buttonStroke);
        submitButton.setBackground(buttonDrawable);
        submitButton.setOnClickListener(new ClickHandler(this, 2));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (54 * density));
        buttonParams.topMargin = (int) (18 * density);
        setup.addView(submitButton, buttonParams);
        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        progressParams.topMargin = rowPadding;
        setup.addView(progressBar, progressParams);
        TextView examples = new TextView(this);
        examples.setText(getString(R.string.workspace_example, host));
        examples.setTextSize(13);
        examples.setTextColor(Color.parseColor("#7A869A"));
        examples.setPadding(0, buttonParams.topMargin, 0, 0);
        setup.addView(examples);
        this.setupPanel = setup;
        setup.setVisibility(View.GONE);

        // Children added later draw on top: the setup panel covers the error panel, which covers
        // the web view.
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(this.errorPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(this.setupPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.setOnApplyWindowInsetsListener(new InsetsListener());
        }
        setContentView(root);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Page geolocation is switched off in the web engine; requestLocation is the native path
        // for positions.
        settings.setGeolocationEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(false);
        // HTTPS pages may not load any HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUserAgentString(settings.getUserAgentString() + " " + APP_USER_AGENT);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        webView.addJavascriptInterface(new JsBridge(this), NATIVE_INTERFACE);
        webView.setWebViewClient(new PageClient(this));
        webView.setWebChromeClient(new ChromeClient(this));
        webView.setDownloadListener(new DownloadHandler(this));

        // An existing session cookie without a stored workspace falls back to the main site.
        String cookies = cookieManager.getCookie(BASE_URL);
        if (getSharedPreferences(WORKSPACE_PREFS, MODE_PRIVATE).getString(WORKSPACE_URL_KEY, "").isEmpty() && cookies != null && !cookies.isEmpty()) {
            getSharedPreferences(WORKSPACE_PREFS, MODE_PRIVATE)
                    .edit()
                    .putString(WORKSPACE_URL_KEY, BASE_URL)
                    .putString(WORKSPACE_NAME_KEY, "")
                    .apply();
        }

        // Priority: a URL from the intent loads first, even with no workspace stored; otherwise no
        // workspace shows setup; otherwise saved WebView state is restored, and restoreState
        // returning null falls back to the attendance page.
        Uri deepLink = extractSafeUrl(getIntent());
        if (deepLink != null) {
            webView.loadUrl(deepLink.toString());
        } else if (getSharedPreferences(WORKSPACE_PREFS, MODE_PRIVATE).getString(WORKSPACE_URL_KEY, "").isEmpty()) {
            resetWorkspace();
        } else if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(getAttendanceUrl());
        }
        // The channel is ensured before any notification can be shown, and the push token is
        // requested only when push is available.
        DeviceUtils.ensureNotificationChannel(this);
        ActivityTask syncPushToken = new ActivityTask(10, this);
        if (DeviceUtils.isPushAvailable()) {
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            messaging.getToken().addOnCompleteListener(new TokenHandler(this, syncPushToken, 7));
        }
        // The notification prompt runs here only if location is already granted; otherwise it
        // waits until the location permission result arrives.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            requestNotificationPermission();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent; a URL that extractSafeUrl
        // rejects leaves the current page as it is.
        setIntent(intent);
        Uri deepLink = extractSafeUrl(intent);
        if (deepLink != null) {
            errorPanel.setVisibility(View.GONE);
            webView.loadUrl(deepLink.toString());
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onBackPressed() {
        // While either panel is visible, or the WebView has no history, back falls through to the
        // default Activity behaviour instead of web navigation.
        if (setupPanel.getVisibility() == View.VISIBLE || errorPanel.getVisibility() == View.VISIBLE || !webView.canGoBack()) {
            super.onBackPressed();
        } else {
            webView.goBack();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        webView.onResume();
        // The page hook is called only once bridgeReady is set, and the guard expression skips it
        // if the page does not define it.
        if (bridgeReady) webView.evaluateJavascript("window.SolveZoNativeBridge && window.SolveZoNativeBridge.onResume && window.SolveZoNativeBridge.onResume();", null);
    }

    @Override
    public final void onPause() {
        webView.onPause();
        // Cookies are written to storage on every pause, so the session survives if the process is
        // ended in the background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history that onCreate hands back to restoreState.
        webView.saveState(outState);
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILE_CHOOSER) {
            if (filePathCallback != null) {
                // parseResult turns the result code and intent into a Uri array, or null when the
                // chooser was cancelled.
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                filePathCallback = null;
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            // The notification prompt is finished, so any location ids queued while it was open
            // can now get their own prompt.
            permissionRequestPending = false;
            // Location requests queued while the notification prompt was shown.
            if (!pendingLocationRequests.isEmpty()) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            }
            return;
        }
        if (requestCode != REQUEST_LOCATION_PERMISSION) return;
        // Works on a copy and clears the queue first, so the list is empty while the queued calls
        // are run again.
        ArrayList<String> requests = new ArrayList<>(pendingLocationRequests);
        pendingLocationRequests.clear();
        // Only the fine permission counts, so a coarse-only grant is treated as denied; e.g. two
        // queued ids with no fine grant both get a permission_denied reply.
        boolean granted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        for (String id : requests) {
            if (granted) {
                requestLocation(id);
            } else {
                resolveBridgeCall(id, buildError("permission_denied", getString(R.string.location_required)));
            }
        }
        // The location queue is now empty, so a deferred notification prompt can be shown.
        requestNotificationPermission();
    }

    /**
     * Locks the setup form and swaps the button label while the workspace check runs.
     */
    public final void setLoading(boolean loading) {
        submitButton.setEnabled(!loading);
        submitButton.setText(loading ? R.string.setup_checking : R.string.setup_continue);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        subdomainInput.setEnabled(!loading);
    }

    public final String getAttendanceUrl() {
        return getSharedPreferences(WORKSPACE_PREFS, MODE_PRIVATE).getString(WORKSPACE_URL_KEY, "") + "/kehadiran-kami";
    }

    private Uri extractSafeUrl(Intent intent) {
        // Reads the "url" extra; a missing or empty value, or one SecurityUtils.isSafeUrl rejects,
        // gives null.
        String value = intent == null ? null : intent.getStringExtra("url");
        if (value == null || value.isEmpty()) return null;
        Uri uri = Uri.parse(value);
        return SecurityUtils.isSafeUrl(uri) ? uri : null;
    }

    public final void resetWorkspace() {
        // Clears the whole workspace file (URL and name) along with all cookies, so the next start
        // shows setup.
        getSharedPreferences(WORKSPACE_PREFS, MODE_PRIVATE).edit().clear().apply();
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        // Blanks the page and clears back history before the setup panel is shown over it.
        webView.loadUrl("about:blank");
        webView.clearHistory();
        // Stops onResume and sendPushToken from calling into the page until the flag is set again.
        bridgeReady = false;
        errorPanel.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        setLoading(false);
        setupPanel.setVisibility(View.VISIBLE);
    }

    public final void openExternal(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            // With no app to handle the URL, the URL itself is shown in a toast.
            Toast.makeText(this, uri.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    public final void sendPushToken() {
        SharedPreferences prefs = getSharedPreferences(PUSH_PREFS, MODE_PRIVATE);
        String token = prefs.getString(PUSH_TOKEN_KEY, "");
        // Sends nothing until the bridge is ready, the page is trusted and a token is stored;
        // JSONObject.quote turns the token into an escaped JavaScript string literal.
        if (!bridgeReady || !trustedPage || token.isEmpty()) return;
        webView.evaluateJavascript("window.SolveZoNativeBridge && window.SolveZoNativeBridge.onPushToken && window.SolveZoNativeBridge.onPushToken(" + JSONObject.quote(token) + ");", null);
    }

    public final void requestNotificationPermission() {
        // Asks only on API 33 and up, only with push available, and only when no prompt is open
        // and no location call is waiting, so the two prompts never overlap.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !DeviceUtils.isPushAvailable() || permissionRequestPending || !pendingLocationRequests.isEmpty()) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        // The flag is set before the request so that location calls arriving meanwhile queue up
        // rather than opening a second prompt.
        permissionRequestPending = true;
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
    }

    @SuppressLint("MissingPermission")
    public final void requestLocation(String id) {
        // Checks run in order: trusted page, developer mode, then permission; each early exit
        // replies with its own error code.
        if (!trustedPage) {
            resolveBridgeCall(id, buildError("untrusted_page", "Halaman ini tidak dibenarkan menggunakan lokasi."));
            return;
        }
        if (SecurityUtils.isDeveloperMode(this)) {
            resolveBridgeCall(id, buildError("developer_mode", getString(R.string.developer_mode_blocked)));
            return;
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            pendingLocationRequests.add(id);
            // Only the first queued id opens a prompt, and only if no notification prompt is open;
            // e.g. three calls during a prompt give one prompt and three replies afterwards.
            if (pendingLocationRequests.size() == 1 && !permissionRequestPending) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            }
            return;
        }

        LocationCallbackState callback = new LocationCallbackState(this, id, 9, false);
        LocationManager manager = (LocationManager) locationHelper.first;
        boolean locationEnabled;
        // On API 28 and up the system location switch decides; before that, either the GPS or the
        // network provider being on is enough.
        if (manager == null) {
            locationEnabled = false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationEnabled = manager.isLocationEnabled();
        } else {
            locationEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        if (!locationEnabled) {
            callback.fail("location_disabled");
            return;
        }
        // Whether GPS is on is passed to every listener, including the network one.
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        ArrayList<String> providers = new ArrayList<>();
        String[] available = new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
        for (String provider : available) {
            if (manager.isProviderEnabled(provider)) providers.add(provider);
        }
        if (providers.isEmpty()) {
            callback.fail("location_disabled");
            return;
        }
        // One listener per enabled provider; the finish task resolves the call, also after the timeout.
        Location[] bestLocation = new Location[2];
        boolean[] finished = new boolean[] { false, false };
        ArrayList<LocationUpdateListener> listeners = new ArrayList<>();
        LocationFinishTask finish = new LocationFinishTask(locationHelper, finished, listeners, bestLocation, callback);
        for (String provider : providers) {
            // Only the GPS listener is marked primary.
            boolean primary = LocationManager.GPS_PROVIDER.equals(provider);
            LocationUpdateListener listener = new LocationUpdateListener(locationHelper, finished, finish, primary, bestLocation, gps);
            listeners.add(listener);
            // Updates come as often as possible (0 ms, 0 m) and are delivered on the main thread.
            manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
        }
        ((Handler) locationHelper.second).postDelayed(finish, 20000L);
    }

    public final void resolveBridgeCall(String id, JSONObject response) {
        // The response is turned into text and quoted again, so the page's resolve gets two
        // strings, e.g. resolve("a1","{\"ok\":false,...}"), and must parse the second one itself.
        String callback = "window.SolveZoNativeBridge && window.SolveZoNativeBridge.resolve(" + JSONObject.quote(id) + "," + JSONObject.quote(response.toString()) + ");";
        webView.evaluateJavascript(callback, null);
    }

    /**
     * Builds an error reply with ok set to false; a JSONException is ignored and whatever was
     * already filled in is returned.
     */
    public static JSONObject buildError(String code, String message) {
        JSONObject value = new JSONObject();
        try {
            value.put("ok", false);
            value.put("code", code);
            value.put("message", message);
        } catch (JSONException ignored) {
        }
        return value;
    }

    public final void submitWorkspace() {
        String input = subdomainInput.getText().toString();
        String host = input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
        host = host.replaceFirst("^https?://", "");
        // Only the first label of an entered host name is used as the workspace.
        int firstDot = host.indexOf('.');
        // "acme.portal.example" becomes "acme"; a leading dot (index 0) keeps the whole string,
        // and the filter below then removes the dots.
        if (firstDot > 0) host = host.substring(0, firstDot);
        // Runs of whitespace become one hyphen, other characters outside a-z, 0-9 and hyphen are
        // dropped, and hyphens at the ends are trimmed, e.g. "my team" gives "my-team" and "-ab!"
        // gives "ab".
        host = host.replaceAll("\\s+", "-").replaceAll("[^a-z0-9-]", "").replaceAll("^-+|-+$", "");
        // Labels shorter than three characters are refused before any network work, e.g. "ab"
        // shows the error text.
        if (host.length() < 3) {
            errorText.setText(getString(R.string.setup_dns_error));
            errorText.setVisibility(View.VISIBLE);
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(subdomainInput.getWindowToken(), 0);
        setLoading(true);
        // The check runs on a new background thread while the form stays locked by setLoading.
        new Thread(new ScriptTask(this, host, 7)).start();
    }
}
