/*
 * Builds and sends one analytics event named click_mode for a chosen mode. The bundle holds the
 * shared fields from AnalyticsTracker.commonParams, the mode, the stored user country, the VIP or
 * common user type and the local hour. The same event is also written to Logger, and an exception
 * from the Firebase call is printed and swallowed.
 */
package com.sec.free.vpn.analytics

import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import com.google.firebase.analytics.FirebaseAnalytics
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.analytics2.AnalyticsTracker
import com.sec.free.vpn.user.UserManager2
import com.sec.free.vpn.util.Logger

class ClickEventLogger {

    fun logClick(clickMode: String) {
        val params = HashMap<String, String?>()
        params["mode"] = clickMode
        val sb = StringBuilder()
        val bundle = Bundle()
        for (key in AnalyticsTracker.commonParams.keys) {
            val value = AnalyticsTracker.commonParams[key]
            bundle.putString(key, value)
            sb.append(value).append(",")
        }
        for (key in params.keys) {
            val value = params[key]
            bundle.putString(key, value)
            sb.append(value).append(",")
        }
        val ipCountry = RemoteConfigPrefs.getInstance(MyApplication.application!!).getUserCountry()
        bundle.putString("ip_country", if (TextUtils.isEmpty(ipCountry)) "defalut" else ipCountry)
        val usertype = if (UserManager2.isVip) "vip" else "common"
        bundle.putString("users_type", usertype)
        val curTime = DateFormat.format("HH", System.currentTimeMillis()).toString()
        bundle.putString("local_time", curTime)
        // mix joins the values in order, each followed by a comma: common values, then the mode,
        // then the user type, then the hour. With common values a and b, mode x and a VIP user at
        // 9 o'clock it becomes a,b,x,vip,09, and ip_country is not part of it.
        bundle.putString("mix", StringBuilder().append(sb).append(usertype).append(",").toString() + curTime + ",")
        Logger.log("click_mode", bundle.toString())
        try {
            FirebaseAnalytics.getInstance(MyApplication.application!!).logEvent("click_mode", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
