/*
 * Opens a system settings screen on behalf of the bridge: action 0 opens developer options and any
 * other value opens location settings. Each falls back to the main settings screen when no app
 * handles the specific screen.
 */
package app.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;

public final class SettingsOpener implements Runnable {
    public final JsBridge bridge;
    public final int action;

    public SettingsOpener(JsBridge bridge, int action) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public void run() {
        switch (this.action) {
            case 0:
                try {
                    // Some devices have no handler for this screen, which raises
                    // ActivityNotFoundException.
                    bridge.activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    bridge.activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
                return;
            default:
                try {
                    bridge.activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    bridge.activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
        }
    }
}
