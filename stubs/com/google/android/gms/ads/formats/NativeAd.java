// Stand-in for the Google Mobile Ads SDK's NativeAd (com.google.android.gms.ads.formats): only its
// Image asset type, which UnifiedNativeAd's icon has.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
