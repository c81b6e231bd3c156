// Stand-in for the Google Mobile Ads SDK's InterstitialAd (com.google.android.gms.ads): a load is
// answered on the main looper (see AdRequest); show() of a loaded ad opens it and the ad is then
// closed, each reported to the AdListener on the main looper, as when the user closes a real one.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final int errorCode = AdRequest.errorCodeFor(adUnitId);
        AdRequest.postToMainLooper(new Runnable() {
            @Override
            public void run() {
                loaded = errorCode == -1;
                if (adListener == null) {
                    return;
                }
                if (loaded) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(errorCode);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** An ad is shown once: it is no longer loaded afterwards. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        AdRequest.postToMainLooper(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdOpened();
                }
            }
        });
        AdRequest.postToMainLooper(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
            }
        });
    }
}
