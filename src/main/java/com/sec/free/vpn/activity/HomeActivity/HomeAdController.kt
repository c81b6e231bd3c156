/*
 * Picks which splash and result ads to request and show on the home screen, based on the
 * attribution result stored in AttributionPrefs. Every request goes through AdManager with an
 * AdIdentity name such as splash_in or result_native, and the ad unit comes from result.adinfo.
 * Showing checks hasAd for those same names. showAdOnHome tries the result ads first and then the
 * splash ads, and reloads splash ads when neither is ready. isAdShowing keeps two calls in a row
 * from both showing an ad. Native ads are shown by starting a separate activity, which fetches the
 * view from AdManager itself.
 */
package com.sec.free.vpn.activity.HomeActivity

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import com.lanvarix.AdManager
import com.lanvarix.i.Result
import com.lanvarix.prefs.AttributionPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.ad.activity.AdmobHomeNativeAdActivity
import com.sec.free.vpn.ad.activity.AdmobResultNativeAdActivity
import com.sec.free.vpn.ads.AdConfig
import com.sec.free.vpn.k.AdLayout10
import com.sec.free.vpn.k.AdLayout11
import com.sec.free.vpn.k.AdLayout12
import com.sec.free.vpn.k.AdLayout4
import com.sec.free.vpn.k.AdLayout7
import com.sec.free.vpn.k.AdLayout8
import com.sec.free.vpn.k.AdLayout9
import ads.model.AdBase
import ads.model.AdIdentity
import ads.model.NativeLoadInfo

/**
 * 统一管理首页广告的加载与展示
 */
object HomeAdController {

    /**
     * This is read when the object is first used, so MyApplication.application must already be set
     * by then, or the !! throws.
     */
    val application: Application = MyApplication.application!!
    var isAdShowing = false
        private set

    fun setAdShowing(showing: Boolean) {
        isAdShowing = showing
    }

    /** 加载启动页广告 */
    fun loadSplashAd(): Boolean {
        // When both flags are true, splash_in wins. The method returns false when neither flag is
        // set or ads are turned off.
        if (!AdConfig.shouldShowAd()) return false
        val result = AttributionPrefs.getInstance(application).result
        if (result.adinfo.splash_in) {
            return loadSplashInterstitial(result)
        } else if (result.adinfo.splash_native) {
            return loadSplashNative()
        }
        return false
    }

    private fun loadSplashInterstitial(result: Result): Boolean {
        val adIdentity = AdIdentity("splash_in")
        adIdentity.setAdUnit(result.adinfo.splashInUnit)
        return AdManager.getInstance(application).loadAd(adIdentity)
    }

    private fun loadSplashNative(): Boolean {
        val result = AttributionPrefs.getInstance(application).result
        // Styles 1 to 6 map in order to AdLayout7 through AdLayout12. Any other value, such as 0
        // or 7, falls back to AdLayout7.
        val adStyle: AdBase = when (result.adinfo.splashNativeStyle) {
            1 -> AdLayout7()
            2 -> AdLayout8()
            3 -> AdLayout9()
            4 -> AdLayout10()
            5 -> AdLayout11()
            6 -> AdLayout12()
            else -> AdLayout7()
        }
        val adIdentity = AdIdentity("splash_native")
        adIdentity.setAdUnit(result.adinfo.splashNativeUnit)
        val nativeLoadInfo = NativeLoadInfo(adIdentity, adStyle)
        // startLoad reports no outcome here, so this method returns true as soon as the request is
        // made.
        AdManager.getInstance(application).startLoad(nativeLoadInfo)
        return true
    }

    /** 结果页广告预加载 */
    fun preloadResultAd(): Boolean {
        // The card native ad with AdLayout4 is requested on every allowed call. The interstitial
        // and native requests follow only when their flags are set. The method returns false on
        // every path.
        if (!AdConfig.shouldShowAd()) return false
        val result = AttributionPrefs.getInstance(application).result
        val cardAdIdentity = AdIdentity("result_card_native")
        cardAdIdentity.setAdUnit(result.adinfo.resultCardNativeUnit)
        val cardLoadInfo = NativeLoadInfo(cardAdIdentity, AdLayout4())
        AdManager.getInstance(application).startLoad(cardLoadInfo)
        if (result.adinfo.result_in) {
            loadResultInterstitial()
        }
        if (result.adinfo.result_native) {
            loadResultNative()
        }
        return false
    }

    fun loadResultInterstitial(): Boolean {
        // No request is made when a result_in ad is already held, so repeated preloads do not load
        // it twice; false is returned in that case.
        if (!AdManager.getInstance(application).hasAd(AdIdentity("result_in"))) {
            val result = AttributionPrefs.getInstance(application).result
            val adIdentity = AdIdentity("result_in")
            adIdentity.setAdUnit(result.adinfo.resultInUnit)
            return AdManager.getInstance(application).loadAd(adIdentity)
        }
        return false
    }

    fun loadResultNative(): Boolean {
        val result = AttributionPrefs.getInstance(application).result
        // This is gated on result.splash_native rather than an adinfo flag. It is also skipped
        // when a result_native ad is already held.
        if (result.splash_native && !AdManager.getInstance(application).hasAd(AdIdentity("result_native"))) {
            val adStyle: AdBase = when (result.adinfo.resultNativeStyle) {
                1 -> AdLayout7()
                2 -> AdLayout8()
                3 -> AdLayout9()
                4 -> AdLayout10()
                5 -> AdLayout11()
                6 -> AdLayout12()
                else -> AdLayout7()
            }
            val adIdentity = AdIdentity("result_native")
            adIdentity.setAdUnit(result.adinfo.resultNativeUnit)
            val nativeLoadInfo = NativeLoadInfo(adIdentity, adStyle)
            AdManager.getInstance(application).startLoad(nativeLoadInfo)
            return true
        }
        return false
    }

    /** 尝试展示插屏/原生广告，如无则补加载 */
    fun showAdOnHome(activity: AppCompatActivity): Boolean {
        // A call made while isAdShowing is true shows nothing and clears the flag, so the
        // following call may show an ad again.
        if (!AdConfig.shouldShowAd() || isAdShowing) {
            isAdShowing = false
            return false
        }
        val result = AttributionPrefs.getInstance(application).result
        val adManager = AdManager.getInstance(application)
        // Because of short-circuit evaluation, splash ads are tried only when no result ad was
        // shown, and loadSplashAd runs only when neither was shown.
        if (!tryResultAd(result, adManager, activity) && !trySplashAd(result, adManager, activity)) {
            loadSplashAd()
        }
        return false
    }

    /** 先尝试结果广告，成功返回 true */
    private fun tryResultAd(result: Result, adManager: AdManager, activity: AppCompatActivity): Boolean {
        if (adManager.hasAd(AdIdentity("result_in"))) {
            val adIdentity = AdIdentity("result_in")
            adIdentity.setAdUnit(result.adinfo.resultInUnit)
            adIdentity.isEnabled = true
            // Even if getAd returns null, the code below still sets isAdShowing and returns true.
            val adInfo = AdManager.getInstance(application).getAd(adIdentity)
            adInfo?.showIfLoaded()
            isAdShowing = true
            return true
        }
        // Nothing is displayed here; the started activity fetches and shows the native view.
        if (result.splash_native && adManager.hasAd(AdIdentity("result_native"))) {
            isAdShowing = true
            AdmobResultNativeAdActivity.start(activity)
            return true
        }
        return false
    }

    /** 尝试启动页广告，成功返回 true */
    private fun trySplashAd(result: Result, adManager: AdManager, activity: AppCompatActivity): Boolean {
        if (adManager.hasAd(AdIdentity("splash_in"))) {
            val adIdentity = AdIdentity("splash_in")
            adIdentity.setAdUnit(result.adinfo.splashInUnit)
            adIdentity.isEnabled = true
            val adInfo = AdManager.getInstance(application).getAd(adIdentity)
            adInfo?.showIfLoaded()
            isAdShowing = true
            return true
        }
        // Same order as tryResultAd: the interstitial is tried first, then the native ad under the
        // splash_native flag.
        if (result.splash_native && adManager.hasAd(AdIdentity("splash_native"))) {
            isAdShowing = true
            AdmobHomeNativeAdActivity.start(activity)
            return true
        }
        return false
    }
}
