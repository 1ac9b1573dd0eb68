/*
 * Device-level push support. Push is available only when Firebase is set up in this process; the
 * project ships no Firebase configuration, so as shipped the app runs without push.
 */
package device;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.FirebaseApp;

import my.solvezo.kehadiran.R;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static boolean isPushAvailable() {
        try {
            FirebaseApp.getInstance();
            return true;
        } catch (IllegalStateException e) {
            // Thrown while the default FirebaseApp does not exist.
            return false;
        }
    }

    /**
     * Creates the push channel; creating it again only updates its name.
     */
    public static void ensureNotificationChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(context.getString(R.string.push_channel_id), context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
    }
}
