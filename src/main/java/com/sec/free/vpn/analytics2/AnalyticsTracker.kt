/*
 * Sends Firebase Analytics events that carry a fixed set of device parameters plus per-call
 * context. The init block fills commonParams once, on first use of the object, so
 * MyApplication.application must already be set or the `!!` throws. Each log call copies those
 * values into a Bundle, adds country, user type and the current hour, and joins the values into a
 * comma-separated "mix" string.
 */
package com.sec.free.vpn.analytics2

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.text.format.DateFormat
import com.google.firebase.analytics.FirebaseAnalytics
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.user.UserManager2
import com.sec.free.vpn.util.Logger
import java.util.Locale

object AnalyticsTracker {
    /**
     * The JVM getter is renamed to commonParamsMap so that getCommonParams stays free for the
     * explicit function below, which returns the same map.
     */
    @get:JvmName("commonParamsMap")
    var commonParams: HashMap<String, String>
    fun getCommonParams() = commonParams

    fun logEvent(eventName: String) {
        val params = Bundle()
        var mix = ""
        for (key in commonParams.keys) {
            val value = commonParams[key]
            params.putString(key, value)
            // Values join in the HashMap's iteration order. With values us, 33 and en, a non-VIP
            // user at 14:00 could get "us,33,en,common,14,".
            mix += value + ","
        }
        var country =
            RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry
        // A null or empty stored country is sent as the literal placeholder, so the parameter is
        // never blank.
        if (TextUtils.isEmpty(country)) {
            country = "defalut"
        }
        params.putString("ip_country", country!!)
        params.putString("users_type", if (UserManager2.isVip()) "vip" else "common")
        // "HH" gives the two-digit 24-hour hour in the device's time zone, e.g. "09".
        params.putString("local_time",
            DateFormat.format("HH", System.currentTimeMillis()).toString())
        params.putString(
            "mix",
            mix + (if (!UserManager2.isVip()) "common" else "vip") + ","
                    + DateFormat.format("HH", System.currentTimeMillis()).toString() + ","
        )
        try {
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.application!!)
            mFirebaseAnalytics.logEvent(eventName, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun logEventWithParams(eventName: String, params: Map<String, String>) {
        val bundle = Bundle()
        var mix = ""
        for (key in commonParams.keys) {
            val value = commonParams[key]
            bundle.putString(key, value)
            mix += value + ","
        }
        // Caller values follow the common ones in mix. A caller key equal to a common key replaces
        // it in the bundle, and ip_country, users_type, local_time and mix set below override
        // caller values with those names.
        for (key in params.keys) {
            val value = params[key]
            bundle.putString(key, value)
            mix += value + ","
        }
        var country =
            RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry
        if (TextUtils.isEmpty(country)) {
            country = "defalut"
        }
        bundle.putString("ip_country", country!!)
        bundle.putString("users_type", if (UserManager2.isVip()) "vip" else "common")
        bundle.putString("local_time",
            DateFormat.format("HH", System.currentTimeMillis()).toString())
        bundle.putString(
            "mix",
            mix + (if (!UserManager2.isVip()) "common" else "vip") + ","
                    + DateFormat.format("HH", System.currentTimeMillis()).toString() + ","
        )
        Logger.log(eventName, bundle.toString())
        try {
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.application!!)
            mFirebaseAnalytics.logEvent(eventName, bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    init {
        commonParams = HashMap()

        //sim_country：
        val tm = MyApplication.application!!
            .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val simCountry = tm.simCountryIso
        // A null SIM country is stored as an empty string.
        commonParams.put("sim_country", simCountry ?: "")

        //os_version：系统版本
        commonParams.put("os_version", "" + Build.VERSION.SDK_INT)

        //phone_model：设备型号
        commonParams.put("phone_model", Build.MODEL)

        //language ：本机语言
        val locale = Locale.getDefault()
        commonParams.put("language", locale.language)

        //app_version：内部版本
        try {
            val packageInfo = MyApplication.application!!
                .getPackageManager()
                .getPackageInfo(MyApplication.application!!.getPackageName(),
                    0)
            commonParams.put("app_version", "" + packageInfo.versionCode)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }
}
