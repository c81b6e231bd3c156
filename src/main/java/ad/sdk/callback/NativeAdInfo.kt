/*
 * Holds a loaded unified native ad together with the style that picks its layout. createView
 * inflates that layout and binds the ad's headline, body, call to action, icon and media into it.
 * destroy releases the native ad, as isAdFresh does when the cached ad expires.
 */
package ad.sdk.callback

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.lanvarix.R
import ads.model.AdStyle

class NativeAdInfo(mNativeAd: UnifiedNativeAd, key: String, style: AdStyle) : AdInfo(key) {
    var nativeAd: UnifiedNativeAd = mNativeAd
    var nativeKey: String = key
    var  style:AdStyle = style
    override fun destroy() {
        nativeAd.destroy()
    }
    fun createView(context: Context ): View? {
        // Inflated with no parent. The cast requires the style's layout root to be a
        // UnifiedNativeAdView.
        val adView = LayoutInflater.from(context).inflate(style.getLayoutId(), null) as UnifiedNativeAdView
        bindNativeAd(nativeAd, adView)
        return adView
    }

    private fun bindNativeAd(ad: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        val mediaView = adView.findViewById<MediaView>(R.id.native_ad_main_image)
        adView.mediaView = mediaView
        // The media view adds its image children at runtime, so the listener must be set here,
        // before setNativeAd fills it.
        mediaView.setOnHierarchyChangeListener(ImageChildListener())
        adView.headlineView = adView.findViewById(R.id.native_ad_title)
        adView.bodyView = adView.findViewById(R.id.native_ad_text)
        adView.callToActionView = adView.findViewById(R.id.native_ad_cta)

        adView.iconView = adView.findViewById(R.id.native_ad_icon_image)
        (adView.headlineView as TextView).text = ad.headline
        // A missing body or call to action is made INVISIBLE and keeps its space, while a missing
        // icon is made GONE and collapses.
        if (ad.body == null) {
            adView.bodyView.visibility = View.INVISIBLE
        } else {
            adView.bodyView.visibility = View.VISIBLE
            (adView.bodyView as TextView).text = ad.body
        }

        if (ad.callToAction == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as TextView).text = ad.callToAction
        }

        if (ad.icon == null) {
            adView.iconView.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(ad.icon.drawable)

            adView.iconView.visibility = View.VISIBLE
        }
        // Called after all asset views are assigned, so the SDK registers the ad with fully wired
        // views.
        adView.setNativeAd(ad)
    }

}
