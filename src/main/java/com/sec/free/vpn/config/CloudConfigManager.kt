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
    private val listeners: MutableList<ConfigListener> = CopyOnWriteArrayList<ConfigListener>()
    var isDownloading = false
    var config: ConfigModel? = null

    fun addListener(listener: ConfigListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ConfigListener) {
        listeners.remove(listener)
    }

    @Synchronized
    fun fetchCloudConfig() {
        if (!CloudApi.isNetworkAvailable(MyApplication.Companion.application!!)) {
            Logger.d("cfgtrace", "Network not Available")
            return
        }

        if (isDownloading) {
            Logger.d("cfgtrace", "in downloading")
            return
        }
        isDownloading = true
        Logger.d("cfgtrace", "start featch cloud")
        val fetchTask = Runnable {
            val paraminfo = HashMap<String, String?>()
            try {
                var responseString: String? = null
                // Stays null when the server returned no body
                var decodedString: String? = null
                val postbody = PostBody.create(MyApplication.Companion.application).toJson()
                responseString = CloudApi.post(postbody)

                if (responseString != null) {
                    Logger.d("cfgtrace_1", responseString)
                    decodedString = CloudApi.xorWithKey(responseString.toByteArray())
                    Logger.d("cfgtrace", decodedString)
                    paraminfo["is_success"] = "yes"
                    paraminfo["error_code"] = "null"

                    val bundle = Bundle()
                    var paramsvalue = ""
                    for (key in AnalyticsTracker.getCommonParams().keys) {
                        bundle.putString(key, AnalyticsTracker.getCommonParams().get(key))
                        paramsvalue += AnalyticsTracker.getCommonParams().get(key) + ","
                    }

                    var tempip: String?
                    tempip =
                        RemoteConfigPrefs.Companion.getInstance(MyApplication.Companion.application!!).userCountry
                    if (TextUtils.isEmpty(tempip)) {
                        tempip = "defalut"
                    }

                    bundle.putString("ip_country", tempip)
                    bundle.putString("users_type", if (UserManager2.isVip) "vip" else "common")
                    bundle.putString("local_time", DateFormat.format("HH", System.currentTimeMillis()).toString())

                    paramsvalue += (if (UserManager2.isVip) "vip" else "common") + ","
                    paramsvalue += DateFormat.format("HH", System.currentTimeMillis()).toString() + ","
                    bundle.putString("mix", paramsvalue)

                    try {
                        val mFirebaseAnalytics: FirebaseAnalytics =
                            FirebaseAnalytics.getInstance(MyApplication.Companion.application!!)
                        mFirebaseAnalytics.logEvent("all_api_req_suc", bundle)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    paraminfo["is_success"] = "no"
                    paraminfo["error_code"] = "content_error"
                }

                val configModel = Gson().fromJson(decodedString, ConfigModel::class.java)

                RemoteConfigPrefs.Companion.getInstance(MyApplication.Companion.application!!).setRemoteConfig(
                    responseString)

                if (configModel.r != null) {
                    AttributionPrefs.Companion.getInstance(MyApplication.Companion.application!!).saveResult(configModel.r)
                }

                var tempcountry = configModel.info.userCountry
                if (TextUtils.isEmpty(tempcountry)) {
                    tempcountry = "cloud_defalut"
                }

                if ("default" == RemoteConfigPrefs.Companion.getInstance(MyApplication.Companion.application!!).userCountry) {
                    val paraminfo1 = HashMap<String, String?>()
                    paraminfo1.put("country", tempcountry)

                    val bundle = Bundle()
                    var paramsvalue = ""
                    for (key in AnalyticsTracker.getCommonParams().keys) {
                        bundle.putString(key, AnalyticsTracker.getCommonParams().get(key))
                        paramsvalue += AnalyticsTracker.getCommonParams().get(key) + ","
                    }
                    for (key in paraminfo1.keys) {
                        bundle.putString(key, paraminfo1[key])
                        paramsvalue += paraminfo1[key] + ","
                    }
                    var tempip: String?
                    tempip =
                        RemoteConfigPrefs.Companion.getInstance(MyApplication.Companion.application!!).userCountry
                    if (TextUtils.isEmpty(tempip)) {
                        tempip = "defalut"
                    }

                    bundle.putString("ip_country", tempip)
                    bundle.putString("users_type", if (UserManager2.isVip) "vip" else "common")
                    bundle.putString("local_time", DateFormat.format("HH", System.currentTimeMillis()).toString())
                    paramsvalue += (if (UserManager2.isVip) "vip" else "common") + ","
                    paramsvalue += DateFormat.format("HH", System.currentTimeMillis()).toString() + ","
                    bundle.putString("mix", paramsvalue)
                    Logger.d("first_network", bundle.toString())


                    try {
                        val mFirebaseAnalytics: FirebaseAnalytics =
                            FirebaseAnalytics.getInstance(MyApplication.Companion.application!!)
                        mFirebaseAnalytics.logEvent("first_network", bundle)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                val remoteConfigPrefs =
                    RemoteConfigPrefs.Companion.getInstance(MyApplication.Companion.application!!)
                remoteConfigPrefs.userCountry = tempcountry

                AttributionPrefs.cachedValue = tempcountry

                RemoteConfigPrefs.Companion.getInstance(MyApplication.Companion.application!!)
                    .setShowAdTime(configModel.info.showTime)

                config = configModel
                for (l in listeners) {
                    l.onConfigLoaded(configModel)
                }
            } catch (e: Exception) {
                for (l in listeners) {
                    l.onError()
                }
                paraminfo["is_success"] = "no"
                paraminfo["error_code"] = e.message + ""
            }

            val bundle = Bundle()
            var paramsvalue = ""
            for (key in AnalyticsTracker.getCommonParams().keys) {
                bundle.putString(key, AnalyticsTracker.getCommonParams().get(key))
                paramsvalue += AnalyticsTracker.getCommonParams().get(key) + ","
            }
            for (key in paraminfo.keys) {
                bundle.putString(key, paraminfo[key])
                paramsvalue += paraminfo[key] + ","
            }


            var tempip: String?
            tempip = RemoteConfigPrefs.Companion.getInstance(MyApplication.Companion.application!!).userCountry
            if (TextUtils.isEmpty(tempip)) {
                tempip = "defalut"
            }

            bundle.putString("ip_country", tempip)
            bundle.putString("users_type", if (UserManager2.isVip) "vip" else "common")
            bundle.putString("local_time", DateFormat.format("HH", System.currentTimeMillis()).toString())
            paramsvalue += (if (UserManager2.isVip) "vip" else "common") + ","
            paramsvalue += DateFormat.format("HH", System.currentTimeMillis()).toString() + ","
            bundle.putString("mix", paramsvalue)

            Logger.d("all_api_req", bundle.toString())

            try {
                val mFirebaseAnalytics: FirebaseAnalytics =
                    FirebaseAnalytics.getInstance(MyApplication.Companion.application!!)
                mFirebaseAnalytics.logEvent("all_api_req", bundle)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            isDownloading = false
        }
        Thread(fetchTask).start()
    }

    @Synchronized
    fun fetchDisallowApps() {
        if (!CloudApi.isNetworkAvailable(MyApplication.Companion.application!!)) {
            return
        }

        val task = Runnable {
            try {
                val s = CloudApi.fetchDisallowList()
                if (!TextUtils.isEmpty(s)) {
                    RemoteConfigPrefs.Companion.getInstance(MyApplication.Companion.application!!).setDisallowAppsJson(s)
                }
            } catch (e: Exception) {
                for (l in listeners) {
                    l.onError()
                }
            }
        }

        Thread(task).start()
    }

    @Synchronized
    fun loadLocalConfig(): ConfigModel? {
        Logger.d("cfgtrace", "start featch local")
        val remoteConfig =
            RemoteConfigPrefs.Companion.getInstance(MyApplication.Companion.application!!).getRemoteConfig()

        if (!TextUtils.isEmpty(remoteConfig)) {
            try {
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
