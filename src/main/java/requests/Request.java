/*
 * The request that Session.apply takes together with its tags.
 */
package requests;

public interface Request {
}
