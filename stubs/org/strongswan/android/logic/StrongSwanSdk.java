// Stand-in for the strongSwan SDK entry point (org.strongswan.android.logic): there is no native
// charon library to load, so init only notes that the stand-in engine is in use.
package org.strongswan.android.logic;

import android.content.Context;
import android.util.Log;

public final class StrongSwanSdk {
    private StrongSwanSdk() {
    }

    public static void init(Context context) {
        Log.i("StrongSwanSdk", "stand-in VPN engine for " + context.getPackageName());
    }
}
