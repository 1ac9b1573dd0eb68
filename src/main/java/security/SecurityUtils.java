/*
 * The app's trust rules. A URL is trusted, and safe to load from an intent or a push, only over
 * https on the base site's host or a workspace host under it. The device checks read the system's
 * developer options switch and a fix's mock flag, and sign gives the signature that the portal
 * checks beside a location payload.
 */
package security;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import my.solvezo.kehadiran.MainActivity;

public final class SecurityUtils {
    public static final String BASE_HOST = Uri.parse(MainActivity.BASE_URL).getHost();
    /**
     * The HMAC-SHA256 key that the portal shares to verify location payloads; each deployment sets
     * its own (README).
     */
    private static final String SIGNING_KEY = "solvezo-deployment-signing-key";

    private SecurityUtils() {
    }

    public static boolean isTrustedUrl(Uri uri) {
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        // The dot before the base host keeps look-alikes such as evilportal.example out.
        return host.equals(BASE_HOST) || host.endsWith("." + BASE_HOST);
    }

    public static boolean isSafeUrl(Uri uri) {
        return isTrustedUrl(uri);
    }

    public static boolean isDeveloperMode(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    @SuppressWarnings("deprecation")
    public static boolean isMockLocation(Location location) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider();
    }

    /**
     * HMAC-SHA256 of the payload's UTF-8 bytes, in Base64 without line breaks.
     */
    public static String sign(String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Every Java runtime provides HmacSHA256, so this is not reached.
            throw new IllegalStateException(e);
        }
    }
}
