/*
 * Wraps a loaded interstitial ad so it carries AdInfo's key and expiry. showIfLoaded shows the ad
 * only when the SDK reports it loaded and tells the caller whether it did. destroy releases
 * nothing.
 */
package ad.sdk.callback

import com.google.android.gms.ads.InterstitialAd

class InterstitialInfo(interstitial: InterstitialAd, key: String) : AdInfo(key) {
    var interstitialAd: InterstitialAd = interstitial
    var interstitialKey: String = key
    fun showIfLoaded():Boolean{
        if(interstitialAd.isLoaded()){
            interstitialAd.show()
            return true
        }
        return false
    }
    override fun destroy() {

    }
}
