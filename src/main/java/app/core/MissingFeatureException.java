/*
 * Unchecked exception that carries the Feature that was unavailable and builds its message from
 * that feature only when asked.
 */
package app.core;

import com.google.android.gms.common.Feature;

public final class MissingFeatureException extends UnsupportedOperationException {
    public final Feature feature;

    public MissingFeatureException(Feature feature) {
        this.feature = feature;
    }

    @Override
    public final String getMessage() {
        // String concatenation uses the feature's toString, so a null feature gives "Missing
        // null".
        return "Missing " + feature;
    }
}
