/*
 * The listener that Session.setListener takes; Session names no callbacks on it.
 */
package events;

public interface Listener {
}
