/*
 * Loads a unified native ad for nativeLoadInfo, trying its ad unit's ids from highest to lowest
 * priority and stopping at the first that returns an ad. loadAd sorts the ids. loadCurrentAd
 * builds an AdLoader for the id at currentIndex and advances the index. A failure is reported to
 * AdCallbackDispatcher and then moves on to the next id. A returned ad is enqueued in dataManager
 * under loadKey with the placement style, and a click records a timestamp in AttributionPrefs.
 */
package app.ads.loader

import ad.sdk.callback.AdCallbackDispatcher
import ad.sdk.callback.BaseLoader
import ad.sdk.callback.NativeAdInfo
import ads.model.NativeLoadInfo
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.lanvarix.i.AdId
import com.lanvarix.prefs.AttributionPrefs
import java.util.concurrent.TimeUnit
import com.sec.free.vpn.util.Logger

class NewNativeLoader(con : Context, var nativeLoadInfo : NativeLoadInfo) : BaseLoader(con, nativeLoadInfo.adIdentity.adUnitId)
{
    companion object {
        var tag = "NewAdmobNativeLoader"
        /**
         * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        var cacheDuration : Long = TimeUnit.DAYS.toMillis(1)
    }
    private var currentIndex = 0
    private var lock2 = Any()
    private val extras = HashMap<String, Any>()
    class PriorityComparator : Comparator<Any?> {
        override fun compare(o: Any?, o1: Any?): Int {
            return compareValues((o1 as AdId).priority, (o as AdId).priority)
        }
    }

    /**
     * Concurrent loadAd calls on the same instance run one at a time. The retry calls made from
     * the failure callback do not take this lock.
     */
    @Synchronized
    override fun loadAd() {
        Logger.log(tag, "Native Load $loadKey")

        if (nativeLoadInfo.adIdentity.adUnitId == null)
            return

        if (nativeLoadInfo.adIdentity.adUnit.ids.size > 1)
            (nativeLoadInfo.adIdentity.adUnit.ids as MutableList<AdId>).sortWith(NewNativeLoader.PriorityComparator())

        loadCurrentAd()
    }

    // Loads the id at currentIndex; a failed load moves on to the next id.
    private fun loadCurrentAd() {

        // Reached once every id has been tried; unregisterLoading is called here without a further
        // success or failure event.
        if(currentIndex >= nativeLoadInfo.adIdentity.adUnit.ids.size) {
            unregisterLoading()
            return
        }

        var admobId = nativeLoadInfo.adIdentity.adUnit.ids[currentIndex].id

        val adLoader : AdLoader = AdLoader.Builder(context, admobId)
            .forUnifiedNativeAd { unifiedNativeAd: UnifiedNativeAd ->

                dataManager.enqueue(loadKey, NativeAdInfo(
                    unifiedNativeAd,
                    loadKey,
                    nativeLoadInfo.style))
                unregisterLoading()
                AdCallbackDispatcher.instance.notifyAdSuccess(loadKey)
                Logger.log(tag, "load success" + admobId)

            }
            .withAdListener(object : AdListener() {
                override fun onAdClicked() {
                    var prefs = AttributionPrefs.getInstance(context)
                    // The click time is stored under loadKey, the same key the ad was queued
                    // under.
                    prefs.putLong(loadKey, System.currentTimeMillis())
                    AdCallbackDispatcher.instance.notifyAdClicked(loadKey)
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    // Each failed id is reported here, so one load can send several failure events
                    // before it succeeds or runs out of ids.
                    AdCallbackDispatcher.instance.notifyAdFailedToLoad(loadKey, "" + errorCode)
                    Logger.log(tag, "load fail error : $errorCode id : $loadKey admob_id : $admobId")
                    loadCurrentAd()
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                }

                override fun onAdOpened() {
                    super.onAdOpened()
                }
            })
            .build()

        var thread = Thread.currentThread()
        Logger.log("free.vpn", thread.name)
        adLoader.loadAd(AdRequest.Builder().build())

        currentIndex++
    }
}
