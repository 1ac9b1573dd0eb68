/*
 * Finishes one location request and answers the page's bridge call exactly once.
 * LocationUpdateListener shares three things with this class: a done array (slot 0 means finished,
 * slot 1 means a mock fix was seen), a two-slot candidates array of best fixes, and the Handler
 * that runs this task as a timeout. The task removes every registered listener, picks a fix, and
 * then reports an error or a signed position result. Errors come in this order: no fix, then
 * developer mode, then mock location.
 */
package app.web;

import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Locale;

import geo.LocationCallbackState;
import my.solvezo.kehadiran.MainActivity;
import my.solvezo.kehadiran.R;
import security.SecurityUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocationFinishTask implements Runnable {
    public final LocationCallbackState state;
    public final boolean[] done;
    public final ArrayList<LocationUpdateListener> listeners;
    public final Location[] candidates;
    public final LocationCallbackState callback;

    /**
     * state is the shared helper, whose first holds the LocationManager; callback stands for the
     * call, whose first is the callback id and whose second is the MainActivity.
     */
    public LocationFinishTask(LocationCallbackState state, boolean[] done, ArrayList<LocationUpdateListener> listeners, Location[] candidates, LocationCallbackState callback) {
        this.state = state;
        this.done = done;
        this.listeners = listeners;
        this.candidates = candidates;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Guards against a second run. The timeout and an early finish from the listener can both
        // reach this method, and only the first of them reports.
        if (done[0]) return;
        done[0] = true;
        for (LocationUpdateListener listener : listeners) {
            ((LocationManager) state.first).removeUpdates(listener);
        }
        // Slot 0 is filled by high-accuracy requests and slot 1 by low-accuracy ones, and slot 0
        // is preferred when both are set.
        Location location = candidates[0];
        if (location == null) {
            location = candidates[1];
        }
        String errorCode = "mock_location";
        if (location == null) {
            // With no fix, the error is "mock_location" if a mock fix was rejected earlier and
            // "timeout" otherwise.
            if (!done[1]) errorCode = "timeout";
            callback.fail(errorCode);
            return;
        }
        boolean hasMockFlag = done[1];
        MainActivity activity = (MainActivity) callback.second;
        boolean devMode = SecurityUtils.isDeveloperMode(activity);
        String callbackId = (String) callback.first;
        if (devMode) {
            // Developer mode is checked before the mock test, so it wins even when the fix is also
            // mocked. The message comes from a string resource.
            activity.resolveBridgeCall(callbackId, MainActivity.buildError("developer_mode", activity.getString(R.string.developer_mode_blocked)));
            return;
        }
        // The mock flag set by the listener and a fresh check on the chosen fix both lead to
        // rejection.
        if (hasMockFlag || SecurityUtils.isMockLocation(location)) {
            activity.resolveBridgeCall(callbackId, MainActivity.buildError("mock_location", activity.getString(R.string.mock_location_blocked)));
            return;
        }
        // Wall-clock time at reporting, not the time of the fix, becomes the last payload field.
        long currentTime = System.currentTimeMillis();
        // Signed payload: version|latitude|longitude|accuracy|0|0|timestamp
        String payload = String.format(Locale.US, "v1|%.7f|%.7f|%.1f|%d|%d|%d",
                location.getLatitude(),
                location.getLongitude(),
                location.getAccuracy(),
                0,
                0,
                currentTime);
        JSONObject response = new JSONObject();
        try {
            response.put("ok", true);
            // Latitude and longitude are parsed back from the payload, so the numbers match the
            // signed text exactly. For example, -6.2088 is sent as -6.2088000, and an accuracy of
            // 12.345 is written into the payload as 12.3.
            response.put("latitude", Double.parseDouble(payload.split("\\|")[1]));
            response.put("longitude", Double.parseDouble(payload.split("\\|")[2]));
            response.put("accuracy", location.getAccuracy());
            response.put("payload", payload);
            // A JSONException is swallowed, so the page may receive an object that is missing some
            // fields.
            response.put("signature", SecurityUtils.sign(payload));
        } catch (JSONException ignored) {
        }
        activity.resolveBridgeCall(callbackId, response);
    }
}
