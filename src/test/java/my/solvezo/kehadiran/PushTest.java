package my.solvezo.kehadiran;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;

import app.web.JsBridge;
import push.TokenHandler;
import tasks.ActivityTask;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    @After
    public void deleteFirebase() {
        for (FirebaseApp app : FirebaseApp.getApps(RuntimeEnvironment.getApplication())) app.delete();
    }

    private static String storedToken() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("solvezo_push", 0).getString("token", "");
    }

    /** Posts the message through the service and returns the notification it shows. */
    private static Notification notify(Bundle message) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        manager.cancelAll();
        Robolectric.setupService(PushMessagingService.class).onMessageReceived(new RemoteMessage(message));
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static String lastPermission(MainActivity activity) {
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
    }

    @Test
    public void fetchedTokenIsStoredAndSentToTrustedReadyPage() {
        MainActivity activity = launchWithWorkspace();
        openPage(activity, ATTENDANCE);
        new TokenHandler(activity, new ActivityTask(10, activity), 7).onComplete(Tasks.forException(new IOException("offline")));
        assertEquals("", storedToken());
        new TokenHandler(activity, new ActivityTask(10, activity), 7).onComplete(Tasks.forResult("tok-9"));
        assertEquals("tok-9", storedToken());
        assertTrue(ScriptLog.scripts.get(ScriptLog.scripts.size() - 1).contains("onPushToken(\"tok-9\")"));

        Robolectric.setupService(PushMessagingService.class).onNewToken("tok-10");
        assertEquals("tok-10", storedToken());
    }

    @Test
    public void messageBecomesNotificationThatOpensTheApp() {
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Cuti diluluskan");
        message.putString("gcm.n.body", "Permohonan 7 diluluskan.");
        message.putString("url", "https://acme.portal.example/cuti/7");
        Notification shown = notify(message);
        assertEquals("Cuti diluluskan", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Permohonan 7 diluluskan.", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://acme.portal.example/cuti/7", open.getStringExtra("url"));
    }

    @Test
    public void titleAndBodyFallBackAndUnsafeUrlIsDropped() {
        Bundle titleOnly = new Bundle();
        titleOnly.putString("gcm.n.e", "1");
        titleOnly.putString("gcm.n.title", "Payload");
        titleOnly.putString("title", "Data");
        titleOnly.putString("body", "Data body");
        Notification shown = notify(titleOnly);
        assertEquals("Payload", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Data body", shown.extras.getString(Notification.EXTRA_TEXT));

        Bundle bare = new Bundle();
        bare.putString("url", "http://acme.portal.example/");
        shown = notify(bare);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.push_default_title), shown.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadowOf(shown.contentIntent).getSavedIntent().hasExtra("url"));
    }

    @Test
    public void notificationPromptNeverOpensOverLocationPrompt() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), new FirebaseOptions.Builder().setApplicationId("1:1234567890:android:0123456789abcdef")
                .setProjectId("solvezo-test").setApiKey("AIzaTestKey0000000000000000000000000000").setGcmSenderId("1234567890").build());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, lastPermission(launchWithWorkspace()));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launchWithWorkspace();
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        openPage(activity, ATTENDANCE);
        ((JsBridge) shadowOf(activity.webView).getJavascriptInterface("SolveZoNative")).requestLocation("loc");
        activity.requestNotificationPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, lastPermission(activity));
        answerPrompt(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, lastPermission(activity));
    }
}
