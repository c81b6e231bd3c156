/*
 * Decides from stored attribution data and install time whether ads may show, and supplies ad ids
 * with fallbacks; every value is reread on each call.
 */
package com.sec.free.vpn.ads

import android.text.TextUtils
import com.lanvarix.prefs.AttributionPrefs
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.user.UserManager2
import com.sec.free.vpn.util.Logger

object AdConfig {
    const val SPLASH_INTERSTITIAL_ID = "splash_in"
    const val RESULT_INTERSTITIAL_ID = "result_in"
    const val SPLASH_NATIVE_ID = "splash_native"
    const val RESULT_NATIVE_ID = "result_native"
    const val RESULT_CARD_NATIVE_ID = "result_card_native"

    /**
     * VIP users never get ads. Otherwise noAdTime is read as seconds: with noAdTime 3600 the delay
     * is 3,600,000 ms, so ads start once more than an hour has passed since the first install
     * time.
     */
    fun shouldShowAd(): Boolean {
            if (UserManager2.isVip()) {
                return false
            }

            val first_show_ad_time =
                AttributionPrefs.getInstance(MyApplication.application!!).result
                    .noAdTime * 1000L
            // no ad time can set
            Logger.log("jdoe", "first_show_ad_time : " + first_show_ad_time)
            // A zero delay means no waiting period, so non-VIP users get ads at once.
            if (first_show_ad_time == 0L) {
                return true
            }
            val instance = RemoteConfigPrefs.getInstance(MyApplication.application!!)
            val fristInstallTime = instance.getFristInstallTime()
            // An install time of zero blocks ads until one is stored.
            if (fristInstallTime == 0L) {
                return false
            }
            return System.currentTimeMillis() - fristInstallTime > first_show_ad_time
        }

    val homeBannerId: String
        get() {
            val homeBannerId =
                AttributionPrefs.getInstance(MyApplication.application!!).result.adinfo
                    .homeBannerId
            // A null or empty stored id comes back as an empty string.
            if (TextUtils.isEmpty(homeBannerId)) {
                return ""
            }
            return homeBannerId
        }
    val appId: String
        get() {
            val appId =
                AttributionPrefs.getInstance(MyApplication.application!!).result.adinfo
                    .appId
            // A null or empty stored id falls back to the built-in default app id.
            if (TextUtils.isEmpty(appId)) {
                return "ca-app-pub-0000000000000000~0000000000"
            }
            return appId
        }
}
