// Stand-in for Firebase Performance Monitoring: a named, timed trace with metrics and attributes
// that is written to the log when it stops.
package com.google.firebase.perf.metrics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Trace {

    private final String name;
    private final Map<String, Long> metrics = new HashMap<>();
    private final Map<String, String> attributes = new HashMap<>();
    private long startNanos;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startNanos = System.nanoTime();
    }

    public void stop() {
        long millis = (System.nanoTime() - startNanos) / 1000000L;
        Log.i("FirebasePerformance", "trace " + name + " " + millis + " ms " + metrics + " " + attributes);
    }

    public void putMetric(String metricName, long value) {
        metrics.put(metricName, value);
    }

    public void putAttribute(String attribute, String value) {
        // Takes any number of attributes here; the library keeps at most five custom attributes
        // per trace.
        attributes.put(attribute, value);
    }
}
