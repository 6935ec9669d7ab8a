/*
 * Wraps one HashMap of session states, held by the manager and read when pack states are built.
 */
package app.assetpack;

import java.util.HashMap;

public final class SessionStateMap {
    public final HashMap states = new HashMap<>();
}
