// Stand-in for Firebase Performance's Trace (com.google.firebase.perf.metrics): the trace's start
// and attributes are logged, nothing is uploaded.
package com.google.firebase.perf.metrics;

import android.util.Log;

public class Trace {
    private final String name;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        Log.i("Trace", name + " started");
    }

    public void putAttribute(String attribute, String value) {
        Log.i("Trace", name + " " + attribute + "=" + value);
    }
}
