package ad.sdk

/**
 * The one registry of ad listeners. AdCallbackDispatcher passes every load, click and
 * interstitial event on to the listeners registered here; each screen removes itself when it
 * goes away.
 */
object AdCallbacks {

    interface AdCallback {
        fun onSuccess(adKey: String?)
        // Called with the ad key and the reason when a load does not succeed.
        fun onAdFailedToLoad(adKey: String?, detail: String?)
        fun onAdClicked(adKey: String?)
    }

    interface InterstitialCallback {
        fun onInterstitialAdLoaded(adKey: String?)
        fun onInterstitialAdShown(adKey: String?)
        fun onInterstitialAdClosed(adKey: String?)
    }

    internal val adCallbacks = ArrayList<AdCallback>()
    internal val interstitialCallbacks = ArrayList<InterstitialCallback>()

    fun addAdCallback(callback: AdCallback) {
        if (!adCallbacks.contains(callback)) adCallbacks.add(callback)
    }

    fun removeAdCallback(callback: AdCallback) {
        adCallbacks.remove(callback)
    }

    fun addInterstitialCallback(callback: InterstitialCallback) {
        if (!interstitialCallbacks.contains(callback)) interstitialCallbacks.add(callback)
    }

    fun removeInterstitialCallback(callback: InterstitialCallback) {
        interstitialCallbacks.remove(callback)
    }
}
