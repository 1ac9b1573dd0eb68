/*
 * Callback contract that reports integer state changes and then a final completion.
 */
package app.core;

public interface ProgressListener {
    void onStateChanged(int state);
    void onComplete();
}
