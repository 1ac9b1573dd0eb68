package my.solvezo.kehadiran;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import java.time.Duration;
import java.util.List;

import app.web.JsBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationBridgeTest extends AppTestBase {
    private static MainActivity trustedActivity() {
        MainActivity activity = launchWithWorkspace();
        openPage(activity, ATTENDANCE);
        return activity;
    }

    private static JsBridge bridge(MainActivity activity) {
        return (JsBridge) shadowOf(activity.webView).getJavascriptInterface("SolveZoNative");
    }

    /** Location granted and on, with GPS as the one enabled provider. */
    private static ShadowLocationManager gpsReady(MainActivity activity) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        return locations;
    }

    private static Location fix(float accuracy, boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-6.2088);
        location.setLongitude(106.8456);
        location.setAccuracy(accuracy);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setMock(mock);
        return location;
    }

    private static String code(Object[] reply) {
        return ((JSONObject) reply[1]).optString("code");
    }

    @Test
    public void bridgeGivesDataOnlyToTrustedPages() throws Exception {
        MainActivity activity = trustedActivity();
        activity.getSharedPreferences("solvezo_push", 0).edit().putString("token", "tok-1").apply();
        JsBridge bridge = bridge(activity);
        assertEquals("tok-1", bridge.pushToken());
        assertEquals("acme", bridge.workspaceName());
        JSONObject state = new JSONObject(bridge.securityState());
        assertTrue(state.getBoolean("trusted") && !state.getBoolean("developerMode"));
        assertEquals("1.2.0", state.getString("appVersion"));

        openPage(activity, "https://elsewhere.example/");
        assertEquals("", bridge.pushToken());
        assertEquals("", bridge.workspaceName());
        assertEquals(false, new JSONObject(bridge.securityState()).getBoolean("trusted"));
    }

    @Test
    public void settingsOpenTheirScreenOrFallBackToSettings() {
        MainActivity activity = trustedActivity();
        bridge(activity).openLocationSettings();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge(activity).openDeveloperSettings();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void goodFixAnswersWithSignedPayload() throws Exception {
        MainActivity activity = trustedActivity();
        ShadowLocationManager locations = gpsReady(activity);
        bridge(activity).requestLocation("call1");
        locations.simulateLocation(fix(8f, false));
        idleMain();
        List<Object[]> replies = replies();
        assertEquals(1, replies.size());
        assertEquals("call1", replies.get(0)[0]);
        JSONObject reply = (JSONObject) replies.get(0)[1];
        assertTrue(reply.getBoolean("ok"));
        assertEquals(-6.2088, reply.getDouble("latitude"), 1e-9);
        assertEquals(106.8456, reply.getDouble("longitude"), 1e-9);
        assertEquals(8.0, reply.getDouble("accuracy"), 1e-9);
        assertTrue(reply.getString("payload"), reply.getString("payload").matches("v1\\|-6\\.2088000\\|106\\.8456000\\|8\\.0\\|0\\|0\\|\\d+"));
        assertEquals(32, Base64.decode(reply.getString("signature"), Base64.NO_WRAP).length);
    }

    @Test
    public void earlyChecksDropOrRefuseInOrder() throws Exception {
        MainActivity activity = trustedActivity();
        ShadowLocationManager locations = gpsReady(activity);
        bridge(activity).requestLocation("bad id");
        bridge(activity).requestLocation("");
        assertTrue(ScriptLog.scripts.isEmpty());

        locations.setLocationEnabled(false);
        bridge(activity).requestLocation("off");
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        bridge(activity).requestLocation("dev");
        openPage(activity, "https://elsewhere.example/");
        bridge(activity).requestLocation("dropped");
        activity.requestLocation("untrusted");
        List<Object[]> replies = replies();
        assertEquals(3, replies.size());
        assertEquals("location_disabled", code(replies.get(0)));
        assertEquals("developer_mode", code(replies.get(1)));
        assertEquals(activity.getString(R.string.developer_mode_blocked), ((JSONObject) replies.get(1)[1]).getString("message"));
        assertEquals("untrusted_page", code(replies.get(2)));
    }

    @Test
    public void callsDuringThePromptShareItAndEachGetsAnAnswer() throws Exception {
        MainActivity activity = trustedActivity();
        ShadowActivity shadow = shadowOf(activity);
        bridge(activity).requestLocation("a");
        ShadowActivity.PermissionsRequest prompt = shadow.getLastRequestedPermission();
        bridge(activity).requestLocation("b");
        assertSame(prompt, shadow.getLastRequestedPermission());
        answerPrompt(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("permission_denied", code(replies().get(0)));
        assertEquals("b", replies().get(1)[0]);
        assertEquals("permission_denied", code(replies().get(1)));

        ScriptLog.scripts.clear();
        bridge(activity).requestLocation("c");
        bridge(activity).requestLocation("d");
        ShadowLocationManager locations = gpsReady(activity);
        answerPrompt(activity, PackageManager.PERMISSION_GRANTED);
        locations.simulateLocation(fix(5f, false));
        idleMain();
        assertEquals(2, replies().size());
        assertTrue(((JSONObject) replies().get(0)[1]).getBoolean("ok") && ((JSONObject) replies().get(1)[1]).getBoolean("ok"));
    }

    @Test
    public void fixesFinishOnMockOrTimeoutKeepingTheBestFix() throws Exception {
        MainActivity activity = trustedActivity();
        ShadowLocationManager locations = gpsReady(activity);
        bridge(activity).requestLocation("mock");
        locations.simulateLocation(fix(5f, true));
        idleMain();
        bridge(activity).requestLocation("empty");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // A 25 m fix is too loose to finish early, but the timeout answers with it.
        bridge(activity).requestLocation("loose");
        locations.simulateLocation(fix(25f, false));
        idleMain();
        assertEquals(2, replies().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        List<Object[]> replies = replies();
        assertEquals("mock_location", code(replies.get(0)));
        assertEquals("timeout", code(replies.get(1)));
        assertEquals(25.0, ((JSONObject) replies.get(2)[1]).getDouble("accuracy"), 1e-9);
    }
}
