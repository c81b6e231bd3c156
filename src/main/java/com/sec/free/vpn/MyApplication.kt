/*
 * Sets up the app process at startup. In the main process only, it tags analytics with the SIM
 * country, checks VIP status, logs a new_users event on first launch and a cool_start event on
 * every launch. Every process then initialises the VPN SDK, the ad manager and Firebase, starts a
 * Remote Config fetch and logs its outcome as featch_firebase. All three events share one layout:
 * the common tracker parameters, IP country, user type, local hour and a comma-joined mix of those
 * values.
 */
package com.sec.free.vpn

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.text.format.DateFormat

import androidx.multidex.MultiDexApplication

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.lanvarix.AdManager
import com.lanvarix.prefs.AttributionPrefs
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.analytics2.AnalyticsTracker
import com.sec.free.vpn.user.UserManager2
import com.sec.free.vpn.util.FirebaseConfigHelper
import com.sec.free.vpn.util.Logger

import kotlin.jvm.internal.Ref

import org.strongswan.android.logic.StrongSwanSdk

class MyApplication : MultiDexApplication() {

    companion object {
        var ready: Boolean = false
        /**
         * Assigned at the top of onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var application: Application
    }

    override fun onCreate() {
        super.onCreate()
        // Must come first, because the event builders below read preferences through application.
        application = this

        // The lookup returns null when no running process matches our pid, so the comparison fails
        // and the analytics block is skipped; secondary processes skip it too.
        if (packageName == getCurrentProcessName(this)) {
            val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val analytics = FirebaseAnalytics.getInstance(this)
            analytics.setUserProperty("sim_country", tm.simCountryIso)
            UserManager2.checkVip()
            val remoteConfigPrefs = RemoteConfigPrefs.getInstance(getApplicationContext())
            // A stored time of 0 marks a first launch; stamping it straight away keeps new_users
            // from firing on later launches.
            if (remoteConfigPrefs.getFristInstallTime() == 0L) {
                remoteConfigPrefs.setFristInstallTime(System.currentTimeMillis())
                // result is not used
                TextUtils.isEmpty(packageManager.getInstallerPackageName(packageName))
                val bundle = Bundle()
                var mix = ""
                // Each value is also appended to mix with a trailing comma; for values x and y, a
                // non-VIP user at 9 AM gets mix "x,y,common,09,".
                for (key in AnalyticsTracker.commonParams.keys) {
                    val value = AnalyticsTracker.commonParams[key]
                    bundle.putString(key, value)
                    mix += "$value,"
                }
                val ipCountry = RemoteConfigPrefs.getInstance(application).userCountry
                // TextUtils.isEmpty is true for null, so a missing country becomes "defalut" and
                // the !! never sees null.
                val ip = (if (TextUtils.isEmpty(ipCountry)) "defalut" else ipCountry)!!
                bundle.putString("ip_country", ip)
                bundle.putString("users_type", if (UserManager2.isVip) "vip" else "common")
                // The HH pattern gives the two-digit 24-hour clock hour, such as "09" or "21".
                bundle.putString("local_time", DateFormat.format("HH", System.currentTimeMillis()).toString())
                bundle.putString(
                    "mix",
                    mix + (if (UserManager2.isVip) "vip" else "common") + "," +
                            DateFormat.format("HH", System.currentTimeMillis()).toString() + ","
                )
                // A failure while logging the event is printed and does not stop startup.
                try {
                    FirebaseAnalytics.getInstance(application).logEvent("new_users", bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Same bundle as above, built again and sent as cool_start on every main-process
            // launch.
            val bundle = Bundle()
            var mix = ""
            for (key in AnalyticsTracker.commonParams.keys) {
                val value = AnalyticsTracker.commonParams[key]
                bundle.putString(key, value)
                mix += "$value,"
            }
            val ipCountry = RemoteConfigPrefs.getInstance(application).userCountry
            val ip = (if (TextUtils.isEmpty(ipCountry)) "defalut" else ipCountry)!!
            bundle.putString("ip_country", ip)
            bundle.putString("users_type", if (UserManager2.isVip) "vip" else "common")
            bundle.putString("local_time", DateFormat.format("HH", System.currentTimeMillis()).toString())
            bundle.putString(
                "mix",
                mix + (if (UserManager2.isVip) "vip" else "common") + "," +
                        DateFormat.format("HH", System.currentTimeMillis()).toString() + ","
            )
            try {
                FirebaseAnalytics.getInstance(application).logEvent("cool_start", bundle)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // From here on the code runs in every process, not only the main one.
        StrongSwanSdk.init(this)
        AdManager.getInstance(this).init()
        FirebaseApp.initializeApp(this)
        // Holds only the result entry, which is added to the featch_firebase bundle and to its
        // mix.
        val params = HashMap<String, String>()
        // updated by the fetch listener
        val result = Ref.IntRef()
        result.element = 0

        // Logs the fetch's result once FetchCompleteListener has written it, or 0 at once when the
        // fetch can't start.
        fun logFetchResult() {
            // Read when the function runs, so it carries whatever value result has at that moment;
            // with result 0 the mix contains "0,".
            params["result"] = result.element.toString()
            val bundle = Bundle()
            var mix = ""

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
            val ipCountry = RemoteConfigPrefs.getInstance(application).userCountry
            val ip = (if (TextUtils.isEmpty(ipCountry)) "defalut" else ipCountry)!!
            bundle.putString("ip_country", ip)
            bundle.putString("users_type", if (UserManager2.isVip) "vip" else "common")
            bundle.putString("local_time", DateFormat.format("HH", System.currentTimeMillis()).toString())
            bundle.putString(
                "mix",
                mix + (if (UserManager2.isVip) "vip" else "common") + "," +
                        DateFormat.format("HH", System.currentTimeMillis()).toString() + ","
            )


            Logger.log("featch_firebase", bundle.toString())
            try {
                FirebaseAnalytics.getInstance(application).logEvent("featch_firebase", bundle)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        try {
            Logger.log("fetchFirebaseConfig", "0")

            val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            // With a one-hour minimum interval, Remote Config serves values fetched within the
            // last hour instead of fetching again.
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L).build()


            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
            // Both listeners are attached to the same task, and logFetchResult runs once it
            // completes.
            mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(FirebaseConfigHelper.FetchCompleteListener(result))
                .addOnCompleteListener { logFetchResult() }
        } catch (e: Exception) {
            // If setup throws, config is marked disabled and the event is logged with result still
            // 0.
            Logger.log("fetchFirebaseConfig", "3")
            FirebaseConfigHelper.configEnabled = false
            e.printStackTrace()
            logFetchResult()
        }

        // Adding an empty string turns a null country into the text "null" rather than leaving it
        // null.
        AttributionPrefs.cachedValue = RemoteConfigPrefs.getInstance(this).userCountry + ""
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
    }

    /**
     * Scans running processes for the current pid; returns null if the list is null or no entry
     * with a name matches.
     */
    private fun getCurrentProcessName(context: Context): String? {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses = manager.runningAppProcesses
        if (runningAppProcesses != null) {
            for (process in runningAppProcesses) {
                if (process.pid == android.os.Process.myPid()) {
                    val processName = process.processName
                    if (processName != null) {
                        return processName
                    }
                }
            }
        }
        return null
    }

}
