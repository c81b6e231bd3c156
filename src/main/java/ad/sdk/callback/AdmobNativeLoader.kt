/*
 * Loads one unified native ad for the unit id in its NativeLoadInfo. On success the loaded ad is
 * wrapped in a NativeAdInfo with the load info's style and queued in the shared registry under the
 * unit id. On success or failure the loading mark is cleared, and listeners are notified through
 * AdCallbackDispatcher. A click records its time in AttributionPrefs under the unit id, which
 * tryLoad later reads to hold back reloads.
 */
package ad.sdk.callback

import android.content.Context
import com.sec.free.vpn.util.Logger
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.lanvarix.prefs.AttributionPrefs
import ads.model.NativeLoadInfo
import java.util.HashMap

internal class AdmobNativeLoader(con: Context, nativeLoadInfo: NativeLoadInfo) : BaseLoader(con, nativeLoadInfo.adIdentity.adUnitId){
    private val extras = HashMap<String, Any>()
    var loadInfo:NativeLoadInfo
    init {

        this.loadInfo = nativeLoadInfo
    }
    @Synchronized
    public override  fun loadAd(){


        Logger.log(logTag, "Native Load")
        // If the unit id is null, the method returns before any request is built or any callback
        // is sent.
        val adUnitId:String = loadInfo.adIdentity.adUnitId?:return
        // This callback delivers the ad. The registry is filled before notifyAdSuccess, so a
        // listener that reacts to the success can already peek the ad under adUnitId.
        val build:AdLoader = AdLoader.Builder(context, adUnitId).forUnifiedNativeAd { ad ->

            val nativeLoadInfo : NativeLoadInfo = loadInfo
            val info = NativeAdInfo(ad,adUnitId, nativeLoadInfo.style)
            dataManager.enqueue(adUnitId,info)
            // The loadKey passed to BaseLoader is this same unit id, so this clears the entry that
            // startLoad registered.
            unregisterLoading()
            AdCallbackDispatcher.instance.notifyAdSuccess(adUnitId)
            Logger.log(logTag, "load success"+(adUnitId))
        }
            .withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                // The error code goes to listeners as text through notifyAdFailedToLoad.
                unregisterLoading()
                AdCallbackDispatcher.instance.notifyAdFailedToLoad(adUnitId,""+errorCode.toString())
                Logger.log(logTag, "load fail   "+(adUnitId)+"  " + errorCode.toString())
            }

            override fun onAdOpened() {
                super.onAdOpened()
            }

            override fun onAdClicked() {
                // The epoch-millisecond click time is keyed by unit id. tryLoad subtracts it from
                // the current time to measure how long ago the last click was.
                AttributionPrefs.getInstance(context).putLong(
                    adUnitId,
                    System.currentTimeMillis()
                )
                AdCallbackDispatcher.instance.notifyAdClicked(adUnitId)
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
            }
        })
            .build()
        // Only starts the request. The result comes back later through the callbacks above, after
        // startLoad has already run registerLoading.
        build.loadAd(AdRequest.Builder().build())

    }


    companion object {
        var logTag = "AdmobNativeLoader"
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
         */
        var cacheDurationMs: Long = 24 * 60 * 60 * 1000L
    }
}
