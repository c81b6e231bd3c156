// Stand-in for the Google Mobile Ads SDK's AdRequest (com.google.android.gms.ads). No ad network is
// reachable: every load is answered on the main looper, filled for a non-empty ad unit id, failed
// for an empty one; a test may name unit ids that get no fill in failingAdUnitIds.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NO_FILL = 3;

    /** Ad unit ids that answer ERROR_CODE_NO_FILL (set by tests). */
    public static final Set<String> failingAdUnitIds = new CopyOnWriteArraySet<>();

    private AdRequest() {
    }

    /** The error code a load of adUnitId fails with, or -1 when it is filled. */
    static int errorCodeFor(String adUnitId) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            return ERROR_CODE_INVALID_REQUEST;
        }
        if (failingAdUnitIds.contains(adUnitId)) {
            return ERROR_CODE_NO_FILL;
        }
        return -1;
    }

    static void postToMainLooper(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
