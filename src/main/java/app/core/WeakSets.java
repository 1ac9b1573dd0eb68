/*
 * The static initializer creates a Set view over a WeakHashMap, whose keys are weakly held.
 */
package app.core;

import java.util.Collections;
import java.util.WeakHashMap;

public abstract class WeakSets {
    static {
        Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
    }
}
