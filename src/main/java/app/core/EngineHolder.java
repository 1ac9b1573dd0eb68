/*
 * Holds a single process-wide Scheduler that is created when the class first loads and is reached
 * through INSTANCE.engine.
 */
package app.core;

import android.os.Looper;

import api.Scheduler;

public final class EngineHolder {
    public final Scheduler engine;

    public static final EngineHolder INSTANCE;

    static {
        Scheduler engine = new Scheduler();
        // The shared instance is built with the main thread's Looper.
        INSTANCE = new EngineHolder(engine, Looper.getMainLooper());
    }

    public EngineHolder(Scheduler engine, Looper main) {
        this.engine = engine;
    }
}
