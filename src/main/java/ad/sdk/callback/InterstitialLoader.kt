/*
 * Requests one interstitial ad for the unit id in adIdentity and reports its lifecycle through
 * AdCallbackDispatcher. loadAd builds the ad and its listener, then starts the request. On success
 * the ad is enqueued in dataManager, keyed by the unit id, and a loaded event is sent. On failure
 * only a log line is written. Both outcomes call unregisterLoading, and open and close events are
 * forwarded under the same unit id.
 */
package ad.sdk.callback

import ads.model.AdIdentity
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.sec.free.vpn.util.Logger

class InterstitialLoader(context : Context, adIdentity : AdIdentity) : BaseLoader(context.applicationContext, adIdentity.adUnitId)
{
    var adIdentity = adIdentity

    private val extras = HashMap<String, Any>()
    companion object {
        var tag = "InterstitialLoader"
    }

    override fun loadAd() {
        Logger.log(tag,   "start_load ")

        var ad = InterstitialAd(context)
        ad.adUnitId = adIdentity.adUnitId
        ad.adListener = object : AdListener() {
            override fun onAdClicked() {
                super.onAdClicked()
            }
            override fun onAdClosed() {
                super.onAdClosed()
                AdCallbackDispatcher.instance.notifyInterstitialClosed(adIdentity.adUnitId)
             }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                Logger.log(tag, "load_failed $errorCode")
                unregisterLoading()
             }

            override fun onAdLeftApplication() {
                super.onAdLeftApplication()
             }

            override fun onAdLoaded() {
                super.onAdLoaded()
                Logger.log(tag, "load_success ")

                // The ad object is queued only after the load callback fires, under the same unit
                // id that the open and close events use.
                dataManager.enqueue(adIdentity.adUnitId, InterstitialInfo(ad, adIdentity.adUnitId))
                 AdCallbackDispatcher.instance.notifyInterstitialLoaded(adIdentity.adUnitId)
                unregisterLoading()
             }

            override fun onAdOpened() {
                super.onAdOpened()
                AdCallbackDispatcher.instance.notifyInterstitialShown(adIdentity.adUnitId)
            }
        }

        var builder = AdRequest.Builder()

        ad.loadAd(builder.build())
    }
}
