// Stand-in for the Google Mobile Ads SDK's banner AdView (com.google.android.gms.ads): a filled
// load shows a text banner built from the ad unit id.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows a text banner when filled; unlike the Mobile Ads SDK, failed loads stay silent and loadAd
 * without an ad size does not throw.
 */
public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        final String unitId = adUnitId;
        if (AdRequest.errorCodeFor(unitId) != -1) {
            return;
        }
        AdRequest.postToMainLooper(new Runnable() {
            @Override
            public void run() {
                TextView banner = new TextView(getContext());
                banner.setGravity(Gravity.CENTER);
                banner.setText("Ad " + unitId);
                float density = getResources().getDisplayMetrics().density;
                LayoutParams params = adSize == null
                        ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                        : new LayoutParams(Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density));
                removeAllViews();
                addView(banner, params);
            }
        });
    }
}
