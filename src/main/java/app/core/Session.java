/*
 * Declares the contract for a session: queries for running, active, connected and numeric state,
 * feature and tag lookup, a label setter, attaching a host and listener, and start, apply and
 * reset operations.
 */
package app.core;

import java.util.Set;

import com.google.android.gms.common.Feature;
import events.Listener;
import host.ActivityHost;
import requests.Request;

public interface Session {

    boolean isRunning();

    boolean isActive();

    boolean isConnected();

    int getState();

    Feature[] getFeatures();

    Set getTags();

    String getTag();

    void setLabel(String label);

    void attach(ActivityHost host);

    void setListener(Listener listener);

    void start();

    void apply(Request request, Set tags);

    void reset();
}
