/*
 * The host that Session.attach takes; Session uses it only as a handle.
 */
package host;

public interface ActivityHost {
}
