// Stand-in for the Google Mobile Ads SDK's UnifiedNativeAdView (com.google.android.gms.ads.formats):
// a plain container holding the native ad's asset views; once the ad is set, a click on an asset
// view is reported to the ad's AdListener.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * setNativeAd gives only the asset views already set a click listener reporting onAdClicked;
 * unlike the Mobile Ads SDK, it records no impression and a click opens no destination.
 */
public class UnifiedNativeAdView extends FrameLayout {
    private MediaView mediaView;
    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private View iconView;

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public void setMediaView(MediaView mediaView) {
        this.mediaView = mediaView;
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(View headlineView) {
        this.headlineView = headlineView;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setBodyView(View bodyView) {
        this.bodyView = bodyView;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View callToActionView) {
        this.callToActionView = callToActionView;
    }

    public View getIconView() {
        return iconView;
    }

    public void setIconView(View iconView) {
        this.iconView = iconView;
    }

    public void setNativeAd(final UnifiedNativeAd ad) {
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.recordClick();
            }
        };
        for (View asset : new View[] {mediaView, headlineView, bodyView, callToActionView, iconView}) {
            if (asset != null) {
                asset.setOnClickListener(click);
            }
        }
    }
}
