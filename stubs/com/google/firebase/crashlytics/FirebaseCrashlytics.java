// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics): nothing is reported; the
// collection switch is only logged.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.i("FirebaseCrashlytics", "collection enabled: " + enabled);
    }
}
