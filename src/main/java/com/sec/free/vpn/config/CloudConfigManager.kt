/*
 * Holds the remote VPN configuration and fetches it on background threads. fetchCloudConfig posts
 * device details, decodes the XORed reply, and stores the raw reply along with the derived
 * country, ad timing and attribution values in preferences; it then publishes the model to
 * listeners and logs analytics events. loadLocalConfig rebuilds a model from the stored raw reply,
 * and fetchDisallowApps caches a separate disallowed-apps JSON. The single shared instance keeps
 * the listener list and the isDownloading flag that stops overlapping cloud fetches.
 */
package com.sec.free.vpn.config

import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.lanvarix.prefs.AttributionPrefs
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.analytics2.AnalyticsTracker
import com.sec.free.vpn.model.ConfigModel
import com.sec.free.vpn.model.PostBody
import com.sec.free.vpn.user.UserManager2
import com.sec.free.vpn.util.Logger
import java.util.concurrent.CopyOnWriteArrayList

class CloudConfigManager {
    /**
     * Copy-on-write so worker threads can iterate while other threads add or remove listeners.
     */
    private val listeners: MutableList<ConfigListener> = CopyOnWriteArrayList<ConfigListener>()
    /**
     * Set before a fetch thread starts and cleared at the end of its task, on success and on
     * caught failure alike.
     */
    var isDownloading = false
    /**
     * Last model delivered by a successful cloud fetch; stays null until one completes.
     */
    var config: ConfigModel? = null

    fun addListener(listener: ConfigListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ConfigListener) {
        listeners.remove(listener)
    }

    /**
     * The lock covers only the checks and the setting of isDownloading; the request itself runs
     * later on the new thread, after the lock is released.
     */
    @Synchronized
    fun fetchCloudConfig() {
        if (!CloudApi.isNetworkAvailable(MyApplication.application!!)) {
            Logger.d("cfgtrace", "Network not Available")
            return
        }

        // A second call while a fetch is running returns without queuing another request.
        if (isDownloading) {
            Logger.d("cfgtrace", "in downloading")
            return
        }
        isDownloading = true
        Logger.d("cfgtrace", "start featch cloud")
        val fetchTask = Runnable {
            val eventParams = HashMap<String, String?>()
            try {
                var responseString: String? = null
                // Stays null when the server returned no body
                var decodedString: String? = null
                val postbody = PostBody.create(MyApplication.application).toJson()
                // Blocking network call, which is why this work runs on a separate thread.
                responseString = CloudApi.post(postbody)

                if (responseString != null) {
                    Logger.d("cfgtrace_1", responseString)
                    // The raw body is XORed with the signature key to get JSON; the undecoded text
                    // is what gets stored below.
                    decodedString = CloudApi.xorWithKey(responseString.toByteArray())
                    Logger.d("cfgtrace", decodedString)
                    eventParams["is_success"] = "yes"
                    eventParams["error_code"] = "null"

                    val bundle = Bundle()
                    // mix joins every value with a trailing comma: for example, common params
                    // {a=1} for a non-VIP user at hour 09 give "1,common,09,".
                    var mix = ""
                    for (key in AnalyticsTracker.getCommonParams().keys) {
                        bundle.putString(key, AnalyticsTracker.getCommonParams().get(key))
                        mix += AnalyticsTracker.getCommonParams().get(key) + ","
                    }

                    var ipCountry: String?
                    ipCountry =
                        RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry
                    // Falls back to the literal "defalut" when no country has been stored yet.
                    if (TextUtils.isEmpty(ipCountry)) {
                        ipCountry = "defalut"
                    }

                    bundle.putString("ip_country", ipCountry)
                    bundle.putString("users_type", if (UserManager2.isVip) "vip" else "common")
                    bundle.putString("local_time", DateFormat.format("HH", System.currentTimeMillis()).toString())

                    mix += (if (UserManager2.isVip) "vip" else "common") + ","
                    mix += DateFormat.format("HH", System.currentTimeMillis()).toString() + ","
                    bundle.putString("mix", mix)

                    try {
                        val mFirebaseAnalytics: FirebaseAnalytics =
                            FirebaseAnalytics.getInstance(MyApplication.application!!)
                        mFirebaseAnalytics.logEvent("all_api_req_suc", bundle)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    eventParams["is_success"] = "no"
                    eventParams["error_code"] = "content_error"
                }

                // With no body, decodedString is null, Gson yields no model, and the field access
                // below throws, which sends control to the catch block and onError.
                val configModel = Gson().fromJson(decodedString, ConfigModel::class.java)

                // Stores the still-encoded reply; loadLocalConfig applies the XOR again when
                // reading it.
                RemoteConfigPrefs.getInstance(MyApplication.application!!).setRemoteConfig(
                    responseString)

                if (configModel.r != null) {
                    AttributionPrefs.getInstance(MyApplication.application!!).saveResult(configModel.r)
                }

                // An empty country from the server becomes "cloud_defalut" before it is stored.
                var userCountry = configModel.info.userCountry
                if (TextUtils.isEmpty(userCountry)) {
                    userCountry = "cloud_defalut"
                }

                // Reads the previously stored country before it is overwritten below, so
                // first_network is logged only while the stored value equals "default".
                if ("default" == RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry) {
                    val countryParams = HashMap<String, String?>()
                    countryParams.put("country", userCountry)

                    val bundle = Bundle()
                    var mix = ""
                    for (key in AnalyticsTracker.getCommonParams().keys) {
                        bundle.putString(key, AnalyticsTracker.getCommonParams().get(key))
                        mix += AnalyticsTracker.getCommonParams().get(key) + ","
                    }
                    for (key in countryParams.keys) {
                        bundle.putString(key, countryParams[key])
                        mix += countryParams[key] + ","
                    }
                    var ipCountry: String?
                    ipCountry =
                        RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry
                    if (TextUtils.isEmpty(ipCountry)) {
                        ipCountry = "defalut"
                    }

                    bundle.putString("ip_country", ipCountry)
                    bundle.putString("users_type", if (UserManager2.isVip) "vip" else "common")
                    bundle.putString("local_time", DateFormat.format("HH", System.currentTimeMillis()).toString())
                    mix += (if (UserManager2.isVip) "vip" else "common") + ","
                    mix += DateFormat.format("HH", System.currentTimeMillis()).toString() + ","
                    bundle.putString("mix", mix)
                    Logger.d("first_network", bundle.toString())


                    try {
                        val mFirebaseAnalytics: FirebaseAnalytics =
                            FirebaseAnalytics.getInstance(MyApplication.application!!)
                        mFirebaseAnalytics.logEvent("first_network", bundle)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // The country, cached attribution value and ad show time are saved before config
                // is set and listeners are notified, so a listener reading preferences sees the
                // new values.
                RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry = userCountry

                AttributionPrefs.cachedValue = userCountry

                RemoteConfigPrefs.getInstance(MyApplication.application!!)
                    .setShowAdTime(configModel.info.showTime)

                config = configModel
                // Callbacks run on this worker thread, so UI work in a listener needs its own
                // switch to the main thread.
                for (listener in listeners) {
                    listener.onConfigLoaded(configModel)
                }
            } catch (e: Exception) {
                for (listener in listeners) {
                    listener.onError()
                }
                eventParams["is_success"] = "no"
                eventParams["error_code"] = e.message + ""
            }

            // The all_api_req event is built on every run, success or failure, from the common
            // params plus is_success and error_code.
            val bundle = Bundle()
            var mix = ""
            for (key in AnalyticsTracker.getCommonParams().keys) {
                bundle.putString(key, AnalyticsTracker.getCommonParams().get(key))
                mix += AnalyticsTracker.getCommonParams().get(key) + ","
            }
            for (key in eventParams.keys) {
                bundle.putString(key, eventParams[key])
                mix += eventParams[key] + ","
            }


            var ipCountry: String?
            ipCountry = RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry
            if (TextUtils.isEmpty(ipCountry)) {
                ipCountry = "defalut"
            }

            bundle.putString("ip_country", ipCountry)
            bundle.putString("users_type", if (UserManager2.isVip) "vip" else "common")
            bundle.putString("local_time", DateFormat.format("HH", System.currentTimeMillis()).toString())
            mix += (if (UserManager2.isVip) "vip" else "common") + ","
            mix += DateFormat.format("HH", System.currentTimeMillis()).toString() + ","
            bundle.putString("mix", mix)

            Logger.d("all_api_req", bundle.toString())

            try {
                val mFirebaseAnalytics: FirebaseAnalytics =
                    FirebaseAnalytics.getInstance(MyApplication.application!!)
                mFirebaseAnalytics.logEvent("all_api_req", bundle)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Cleared only after analytics, so the next fetchCloudConfig call can start a new
            // request.
            isDownloading = false
        }
        Thread(fetchTask).start()
    }

    @Synchronized
    fun fetchDisallowApps() {
        // There is no in-flight flag here, so each call starts its own thread.
        if (!CloudApi.isNetworkAvailable(MyApplication.application!!)) {
            return
        }

        val task = Runnable {
            try {
                val disallowJson = CloudApi.fetchDisallowList()
                // Empty or null bodies leave the previously stored list unchanged.
                if (!TextUtils.isEmpty(disallowJson)) {
                    RemoteConfigPrefs.getInstance(MyApplication.application!!).setDisallowAppsJson(disallowJson)
                }
            } catch (e: Exception) {
                // Failures, including non-2xx replies, notify the same listeners as cloud config
                // errors, so a listener cannot tell which fetch failed.
                for (listener in listeners) {
                    listener.onError()
                }
            }
        }

        Thread(task).start()
    }

    @Synchronized
    fun loadLocalConfig(): ConfigModel? {
        Logger.d("cfgtrace", "start featch local")
        val remoteConfig =
            RemoteConfigPrefs.getInstance(MyApplication.application!!).getRemoteConfig()

        if (!TextUtils.isEmpty(remoteConfig)) {
            try {
                // The stored text is the raw server reply, so it goes through the same XOR before
                // parsing.
                val model = Gson().fromJson(
                    CloudApi.xorWithKey(remoteConfig!!.toByteArray()),
                    ConfigModel::class.java
                )
                if (model.freeRegion != null) {
                    return model
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    companion object {
        private var instance: CloudConfigManager? = null
        @Synchronized
        fun getInstance(): CloudConfigManager {
            if (instance == null) {
                instance = CloudConfigManager()
            }
            return instance!!
        }
    }
}
