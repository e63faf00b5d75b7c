/*
 * Stand-in for a metrics helper of an outside library: tags a timer with the outcome of the work
 * it measured.
 */
package org.openrewrite.internal;

import io.micrometer.core.instrument.Timer;

public class MetricsHelper {
    private MetricsHelper() {
    }

    public static Timer.Builder successTags(Timer.Builder timer) {
        return timer.tag("outcome", "success").tag("exception", "none");
    }

    public static Timer.Builder errorTags(Timer.Builder timer, Throwable t) {
        return timer.tag("outcome", "error").tag("exception", t.getClass().getSimpleName());
    }
}
