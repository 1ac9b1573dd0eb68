/*
 * Carries a Play services Status as an ApiException so callers can throw and catch it.
 */
package app.core;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.ApiException;

public final class StatusException extends ApiException {
    public StatusException(Status status) {
        super(status);
    }
}
