/*
 * The process-wide scheduler that EngineHolder creates once and holds; nothing in the app calls
 * into it yet.
 */
package api;

public final class Scheduler {
}
