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
    public final boolean gpsEnabled;

    public LocationUpdateListener(LocationCallbackState state, boolean[] done, LocationFinishTask timeoutTask, boolean useHighAccuracy, Location[] bestLocations, boolean gpsEnabled) {
        this.state = state;
        this.done = done;
        this.timeoutTask = timeoutTask;
        this.useHighAccuracy = useHighAccuracy;
        this.bestLocations = bestLocations;
        this.gpsEnabled = gpsEnabled;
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
        // High-accuracy requests write slot 0 and low-accuracy ones write slot 1.
        int slot = useHighAccuracy ? 0 : 1;
        // High accuracy finishes at 20 m or better. Low accuracy finishes at 35 m or better, but
        // only while GPS is off; with GPS on, its fixes are only stored and the GPS listener or the
        // timeout ends the request. For example, a 25 m fix in high mode is stored but does not
        // finish, while an 18 m fix finishes.
        boolean accuracyReached = useHighAccuracy ? location.getAccuracy() <= 20.0f : !gpsEnabled && location.getAccuracy() <= 35.0f;
        // Ignore fixes older than 30 seconds
        if (ageNanos > 30000000000L) return;
        // Smaller accuracy values mean a tighter radius, so the slot keeps the lowest value seen.
        if (bestLocations[slot] == null || location.getAccuracy() < bestLocations[slot].getAccuracy()) {
            bestLocations[slot] = location;
        }
        if (accuracyReached) {
            ((Handler) state.second).removeCallbacks(timeoutTask);
            timeoutTask.run();
        }
    }
}
