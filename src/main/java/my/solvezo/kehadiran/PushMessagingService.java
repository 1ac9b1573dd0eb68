/*
 * Receives push tokens and messages. onNewToken stores the token in the "solvezo_push" file under
 * "token", where MainActivity.sendPushToken reads it. onMessageReceived builds a notification
 * whose tap reopens MainActivity, and it carries a "url" extra only when SecurityUtils.isSafeUrl
 * accepts it; MainActivity checks it again in extractSafeUrl.
 */
package my.solvezo.kehadiran;

import device.DeviceUtils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import security.SecurityUtils;

public class PushMessagingService extends FirebaseMessagingService {
    @Override
    public final void onNewToken(String token) {
        // Overwrites any earlier token; apply writes it in the background.
        getSharedPreferences("solvezo_push", MODE_PRIVATE)
                .edit()
                .putString("token", token)
                .apply();
    }

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        Map<String, String> fields = message.getData();
        RemoteMessage.Notification payload = message.getNotification();
        // Notification payload values take precedence over the data fields.
        String title = payload == null || payload.getTitle() == null ? fields.get("title") : payload.getTitle();
        // Each field falls back on its own, e.g. a payload with only a title takes the body from
        // the data map.
        String body = payload == null || payload.getBody() == null ? fields.get("body") : payload.getBody();
        // An empty or missing title becomes the default title; body may stay null.
        if (title == null || title.isEmpty()) title = getString(R.string.push_default_title);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on top gets the intent through
        // onNewIntent.
        Intent openIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String safeTarget = fields.get("url");
        if (safeTarget != null && !safeTarget.isEmpty() && SecurityUtils.isSafeUrl(Uri.parse(safeTarget))) {
            openIntent.putExtra("url", safeTarget);
        }
        // The clock is masked to a non-negative int that serves as both request code and
        // notification id, so each message gets its own entry and its own extras unless two arrive
        // with the same value.
        int requestCode = (int) (System.currentTimeMillis() & 0x7fffffffL);
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, openIntent, pendingFlags);
        // The builder uses push_channel_id, so the channel must exist before the notification is
        // posted.
        DeviceUtils.ensureNotificationChannel(this);
        Notification notification = new Notification.Builder(this, getString(R.string.push_channel_id))
                .setSmallIcon(R.drawable.ic_stat_solvezo)
                .setColor(getColor(R.color.solvezo_blue))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.notify(requestCode, notification);
    }
}
