/*
 * Loads an interstitial by trying each id in adIdentity.adUnit in turn, highest priority first,
 * until one succeeds or the list runs out. loadAd sorts the list once. loadCurrentAd then requests
 * the id at index and advances index, and each failure callback calls loadCurrentAd again for the
 * next id. A success enqueues the ad in dataManager and notifies AdCallbackDispatcher under
 * adIdentity.adUnitId. Both success and running out of ids call unregisterLoading. index is never
 * reset, so one instance walks the list once.
 */
package app.ads.loader

import ad.sdk.callback.AdCallbackDispatcher
import ad.sdk.callback.BaseLoader
import ad.sdk.callback.InterstitialInfo
import ads.model.AdIdentity
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.lanvarix.i.AdId
import com.sec.free.vpn.util.Logger

class NewInterstitialLoader(context : Context, adIdentity : AdIdentity) : BaseLoader(context.applicationContext, adIdentity.adUnitId)
{
    companion object {
        var tag = "NewInterstitialLoader"
    }

    var adIdentity = adIdentity

    private val extras = HashMap<String, Any?>()
    /**
     * Sorts AdId entries by descending priority because the compareValues arguments are swapped:
     * priorities 1, 5, 3 sort to 5, 3, 1.
     */
    class PriorityComparator : Comparator<Any?> {
        override fun compare(o: Any?, o1: Any?): Int {
            return compareValues((o1 as AdId).priority, (o as AdId).priority)
        }
    }

    private var index = 0
    override fun loadAd() {
        Logger.log(tag,   "start_load ")

        if (adIdentity.adUnitId == null)
            return

        // The sort reorders the list held by adIdentity in place, so anything else holding that
        // list sees the new order.
        if (adIdentity.adUnit.ids.size > 1)
            (adIdentity.adUnit.ids as MutableList<AdId>).sortWith(PriorityComparator())

        loadCurrentAd()
    }

    // Loads the id at index; a failed load moves on to the next id.
    private fun loadCurrentAd() {

        // With three ids that all fail, successive calls read ids 0, 1 and 2, and the fourth call
        // finds index 3 and stops.
        if (index >= adIdentity.adUnit.ids.size) {
            unregisterLoading()
            return
        }

        val admobId = adIdentity.adUnit.ids[index].id

        var ad = InterstitialAd(context)
        ad.adUnitId = admobId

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
                Logger.log(tag, "load_failed $loadKey error_code : $errorCode")
                loadCurrentAd()
            }

            override fun onAdLeftApplication() {
                super.onAdLeftApplication()
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                Logger.log(tag, "load_success $loadKey")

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

        index++
    }
}
