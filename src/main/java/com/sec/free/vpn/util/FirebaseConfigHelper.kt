/*
 * Fetches and activates Firebase Remote Config, records in configEnabled whether that worked, then
 * logs one analytics event about the attempt. The local logFetchResult builds the event bundle
 * from AnalyticsTracker's common params, the fetch result, the country, the user type and the
 * hour. It runs either from the completion listener or directly from the catch when starting the
 * fetch throws.
 */
package com.sec.free.vpn.util

import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.analytics2.AnalyticsTracker
import com.sec.free.vpn.user.UserManager2
import java.util.HashMap
import kotlin.jvm.internal.Ref

object FirebaseConfigHelper {
/**
 * Set to false after a failed or thrown fetch, and to true after a successful one.
 */
var configEnabled: Boolean = true

/** Completes the application's fetchAndActivate: 1 in result and config enabled on success. */
class FetchCompleteListener(private val result: Ref.IntRef) : OnCompleteListener<Boolean> {
    override fun onComplete(task: Task<Boolean>) {
        configEnabled = task.isSuccessful
        if (task.isSuccessful) {
            result.element = 1
        }
        Logger.log("fetchFirebaseConfig", if (task.isSuccessful) "1" else "2")
    }
}

fun featchFirebaseConfig() {
    val params = HashMap<String, String>()
    // logFetchResult captures this variable, so the listener's later assignment of 1 is what gets
    // logged; it stays 0 on failure.
    var result = 0
    // Logs the fetch's result once it is known: from the completion listener, or at once when the
    // fetch can't start.
    fun logFetchResult() {
        var mix = ""
        // params holds only this key, so the loop over params adds just the result to mix.
        params["result"] = "$result"


        val bundle = Bundle()
        // mix joins every value with a trailing comma: common params, then params entries, each in map
        // order, then user type and hour. Values a and b with result 0, a VIP user and 09h give
        // "a,b,0,vip,09,".
        for (key in AnalyticsTracker.commonParams.keys) {
            val value = AnalyticsTracker.commonParams[key]
            bundle.putString(key, value)
            mix += "$value,"
        }


        for (key in params.keys) {
            val value = params[key]
            bundle.putString(key, value)
            mix += "$value,"
        }

        var countryCodeTag = RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry

        // An empty or null country is logged as a fixed placeholder. The country goes only into
        // its own field, never into mix.
        if (TextUtils.isEmpty(countryCodeTag)) {
            countryCodeTag = "defalut";
        }

        bundle.putString("ip_country", countryCodeTag!!)

        // isVip reads the stored preference flag, so the type reflects the last checkVip result or
        // vipChecked.
        bundle.putString("users_type", if (UserManager2.isVip()) "vip" else "common")
        bundle.putString("local_time", DateFormat.format("HH", System.currentTimeMillis()).toString())
        bundle.putString("mix", mix + (if (UserManager2.isVip()) "vip" else "common") + ",${DateFormat.format("HH", System.currentTimeMillis()).toString()},")

        Logger.log("featch_firebase", bundle.toString())


        try {
            val firebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.application!!)
            firebaseAnalytics.logEvent("featch_firebase", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    try {
        Logger.log("fetchFirebaseConfig", "0")
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // With a 3600-second minimum interval, fetches made within an hour of the last successful
        // one are served from the cache instead of the server.
        val configSettings = FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600).build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.fetchAndActivate().addOnCompleteListener(object : OnCompleteListener<Boolean> {
            override fun onComplete(task: Task<Boolean>) {
                if (task.isSuccessful) {
                    configEnabled = true
                    result = 1
                    Logger.log("fetchFirebaseConfig", "1")
                } else {
                    Logger.log("fetchFirebaseConfig", "2")
                    configEnabled = false
                }
                // Calling this after the branch means both success and failure produce the event.
                logFetchResult()
            }
        })
    } catch (e: Exception) {
        Logger.log("fetchFirebaseConfig", "3")
        configEnabled = false
        e.printStackTrace()
        // On this path the event is logged with result still 0.
        logFetchResult()
    }
}
}
