/*
 * Receives fixes for one location request and decides when to finish it early. It records the most
 * accurate recent fix in the shared candidates array and calls LocationFinishTask directly once a
 * fix is good enough or a mock fix appears. Before each direct call it removes the pending timeout
 * from the Handler in state.second. Otherwise the timeout runs the same task later with whatever
 * has been collected.
 */
package app.web;

import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.SystemClock;

import geo.LocationCallbackState;
import security.SecurityUtils;

public final class LocationUpdateListener implements LocationListener {
    public final LocationCallbackState state;
    public final boolean[] done;
    public final LocationFinishTask timeoutTask;
    public final boolean useHighAccuracy;
    public final Location[] bestLocations;
    public final boolean lowAccuracyOk;

    public LocationUpdateListener(LocationCallbackState state, boolean[] done, LocationFinishTask timeoutTask, boolean useHighAccuracy, Location[] bestLocations, boolean lowAccuracyOk) {
        this.state = state;
        this.done = done;
        this.timeoutTask = timeoutTask;
        this.useHighAccuracy = useHighAccuracy;
        this.bestLocations = bestLocations;
        this.lowAccuracyOk = lowAccuracyOk;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes that arrive after the request is finished are ignored.
        if (done[0]) return;
        if (SecurityUtils.isMockLocation(location)) {
            // Marking slot 1 makes the finish task report "mock_location", whether or not a real
            // fix was stored.
            done[1] = true;
            ((Handler) state.second).removeCallbacks(timeoutTask);
            timeoutTask.run();
            return;
        }
        // The age is measured on the elapsed-realtime clock, so changes to the wall clock do not
        // affect it.
        long ageNanos = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        // Selects the slot through index ^ 1, so high-accuracy requests write slot 0 and
        // low-accuracy ones write slot 1.
        int highAccuracyIndex = useHighAccuracy ? 1 : 0;
        // High accuracy finishes at 20 m or better. Low accuracy finishes at 35 m or better, but
        // only when lowAccuracyOk is false. With it true, only the timeout ends the request. For
        // example, a 25 m fix in high mode is stored but does not finish, while an 18 m fix
        // finishes.
        boolean accuracyReached = (highAccuracyIndex != 0 ? location.getAccuracy() <= 20.0f : !lowAccuracyOk && location.getAccuracy() <= 35.0f);
        // Ignore fixes older than 30 seconds
        if (ageNanos > 30000000000L) return;
        // Smaller accuracy values mean a tighter radius, so the slot keeps the lowest value seen.
        if (bestLocations[highAccuracyIndex ^ 1] == null || location.getAccuracy() < bestLocations[highAccuracyIndex ^ 1].getAccuracy()) {
            bestLocations[highAccuracyIndex ^ 1] = location;
        }
        if (accuracyReached) {
            ((Handler) state.second).removeCallbacks(timeoutTask);
            timeoutTask.run();
        }
    }
}
