package ad.sdk.callback

import ad.sdk.AdCallbacks

/**
 * Fans the loaders' ad events out to every listener registered in AdCallbacks. Each notice goes
 * to a copy of the list, so a listener may remove itself while it is being told.
 */
class AdCallbackDispatcher private constructor() {

    fun notifyAdSuccess(adKey: String?) {
        for (callback in AdCallbacks.adCallbacks.toList()) callback.onSuccess(adKey)
    }

    fun notifyAdFailedToLoad(adKey: String?, detail: String?) {
        for (callback in AdCallbacks.adCallbacks.toList()) callback.onAdFailedToLoad(adKey, detail)
    }

    fun notifyAdClicked(adKey: String?) {
        for (callback in AdCallbacks.adCallbacks.toList()) callback.onAdClicked(adKey)
    }

    fun notifyInterstitialLoaded(adKey: String?) {
        for (callback in AdCallbacks.interstitialCallbacks.toList()) callback.onInterstitialAdLoaded(adKey)
    }

    fun notifyInterstitialShown(adKey: String?) {
        for (callback in AdCallbacks.interstitialCallbacks.toList()) callback.onInterstitialAdShown(adKey)
    }

    fun notifyInterstitialClosed(adKey: String?) {
        for (callback in AdCallbacks.interstitialCallbacks.toList()) callback.onInterstitialAdClosed(adKey)
    }

    companion object {
        val instance = AdCallbackDispatcher()
    }
}
