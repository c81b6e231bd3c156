// Stand-in for com.baron.MPSharedPreferences' MPPreferenceManager (multi-process preferences served
// through a content provider): init(context, authority) sets it up, getSharedPreferences(name, mode)
// opens a preferences file; here every file is the context's own SharedPreferences of that name (one process).
package com.baron.MPSharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

public final class MPPreferenceManager {
    private static Context context;

    private MPPreferenceManager() {
    }

    /** Opens the preferences file name with the given mode. */
    public static SharedPreferences getSharedPreferences(String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }

    /** Sets up the manager; authority names the provider that would serve other processes. */
    public static void init(Context context, String authority) {
        MPPreferenceManager.context = context.getApplicationContext();
    }
}
