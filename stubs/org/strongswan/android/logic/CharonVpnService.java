// Stand-in for strongSwan's CharonVpnService (org.strongswan.android.logic): the service that would
// run the charon daemon and its notification; the stand-in engine lives in VpnStateService, so a
// start is only logged and the service stops again.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class CharonVpnService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("CharonVpnService", "started: " + (intent == null ? null : intent.getAction()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
