// Stand-in for strongSwan's VpnStateService (org.strongswan.android.logic) together with the VPN
// engine behind it (a device that can't run here): connect(Bundle) goes CONNECTING, then, on the
// main looper, CONNECTED when the bundle names a gateway, or DISABLED with LOOKUP_FAILED when it
// does not; disconnect() goes DISABLED. Every change reaches the registered listeners. The last
// connect bundle stays readable for tests in lastBundle.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import org.strongswan.android.data.VpnProfile;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStateService extends Service {
    /** The bundle of the latest connect call. */
    public static volatile Bundle lastBundle;

    private final List<VpnStateListener> mListeners = new CopyOnWriteArrayList<>();
    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private State mState = State.DISABLED;
    private ErrorState mError = ErrorState.NO_ERROR;
    private VpnProfile mProfile;

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        FEATCH_CONFIG,
    }

    public enum ErrorState {
        NO_ERROR,
        LOOKUP_FAILED,
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerListener(VpnStateListener listener) {
        mListeners.add(listener);
    }

    public State getState() {
        return mState;
    }

    public ErrorState getErrorState() {
        return mError;
    }

    public VpnProfile getProfile() {
        return mProfile;
    }

    public void connect(Bundle profileInfo) {
        lastBundle = profileInfo;
        final VpnProfile profile = new VpnProfile();
        String uuid = profileInfo.getString("_uuid");
        if (uuid != null) {
            profile.setUUID(UUID.fromString(uuid));
        }
        profile.setName(profileInfo.getString("name"));
        profile.setUsername(profileInfo.getString("username"));
        profile.setPassword(profileInfo.getString("password"));
        profile.setGateway(profileInfo.getString("gateway"));
        profile.setRemoteId(profileInfo.getString("remote_id"));
        mProfile = profile;
        change(State.CONNECTING, ErrorState.NO_ERROR);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A later connect or a disconnect has taken over this attempt.
                if (mProfile != profile || mState != State.CONNECTING) {
                    return;
                }
                if (TextUtils.isEmpty(profile.getGateway())) {
                    change(State.DISABLED, ErrorState.LOOKUP_FAILED);
                } else {
                    change(State.CONNECTED, ErrorState.NO_ERROR);
                }
            }
        });
    }

    public void disconnect() {
        if (mState != State.DISABLED) {
            change(State.DISABLED, ErrorState.NO_ERROR);
        }
    }

    private void change(State state, ErrorState error) {
        mState = state;
        mError = error;
        for (VpnStateListener listener : mListeners) {
            listener.stateChanged();
        }
    }
}
