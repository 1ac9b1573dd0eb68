/*
 * Shared state of the bridge's location calls, in two roles. Built from the activity alone it is
 * the helper: first holds the LocationManager and second a Handler on the main looper, which
 * requestLocation, LocationUpdateListener and LocationFinishTask use. Built with a callback id it
 * stands for one call: first holds the id and second the activity, and fail answers that call.
 */
package geo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import my.solvezo.kehadiran.MainActivity;
import my.solvezo.kehadiran.R;

public final class LocationCallbackState {
    public final Object first;
    public final Object second;

    public LocationCallbackState(MainActivity activity) {
        this.first = activity.getSystemService(Context.LOCATION_SERVICE);
        this.second = new Handler(Looper.getMainLooper());
    }

    /**
     * The action code and flag that MainActivity.requestLocation passes take no part in the call's
     * state.
     */
    public LocationCallbackState(MainActivity activity, String id, int action, boolean flag) {
        this.first = id;
        this.second = activity;
    }

    /**
     * Replies to the call with ok false, the given code and the message for that code; codes other
     * than location_disabled and mock_location get the timeout message.
     */
    public void fail(String code) {
        MainActivity activity = (MainActivity) second;
        int message;
        switch (code) {
            case "location_disabled":
                message = R.string.location_disabled;
                break;
            case "mock_location":
                message = R.string.mock_location_blocked;
                break;
            default:
                message = R.string.location_timeout;
        }
        activity.resolveBridgeCall((String) first, MainActivity.buildError(code, activity.getString(message)));
    }
}
