/*
 * Reports the outcome of one VPN connection attempt as Firebase analytics events and Logger lines.
 * A failure and a success both send an all_connect event, told apart by is_success, and a success
 * is followed by a second all_connect_suc event that adds only the data center and ip to the
 * shared fields. The reported flag lets at most one of the two outcomes through per instance, so
 * VpnServiceManager creates a new logger on every connect and drops it on stop. Each bundle is
 * built the same way: shared common fields, the method's own map, country, user type, local hour
 * and a comma-joined mix.
 */
package com.sec.free.vpn.analytics

import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import com.google.firebase.analytics.FirebaseAnalytics
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.analytics2.AnalyticsTracker
import com.sec.free.vpn.analytics2.RegionConfig
import com.sec.free.vpn.user.UserManager2
import com.sec.free.vpn.util.Logger
import org.strongswan.android.logic.VpnStateService

class ConnectEventLogger {

    // only the first outcome of a connection attempt is reported
    var reported = false

    /**
     * Missing values become an empty data center and the text null for the gateway. The error
     * state is sent by its enum name, so NO_ERROR can also appear here when the service disables
     * cleanly.
     */
    fun reportConnectFailure(gateway: String?, dataCenter: String?, errorCode: VpnStateService.ErrorState) {
        if (reported) return
        Logger.log("ConnectEvent", "onFail  $errorCode")
        // The flag is set before anything is built or sent, so even if a later step throws, the
        // next call is still dropped.
        reported = true
        val dataCenterName = dataCenter ?: ""
        val ip = gateway ?: "null"
        val map = HashMap<String, String?>()
        map["config_type"] = RegionConfig.homeUiVariant.toString()
        map["connect_mode"] = RegionConfig.currentMode
        map["connect_source"] = RegionConfig.connectSource
        map["is_success"] = "no"
        map["error_code"] = errorCode.name
        map["data_center"] = dataCenterName
        map["ip"] = ip
        // Values go into mix in iteration order, and the HashMap's order is not fixed. A null
        // value is appended as the text null.
        val sb = StringBuilder()
        val bundle = Bundle()
        for (key in AnalyticsTracker.commonParams.keys) {
            val value = AnalyticsTracker.commonParams[key]
            bundle.putString(key, value)
            sb.append(value).append(",")
        }
        for (key in map.keys) {
            val value = map[key]
            bundle.putString(key, value)
            sb.append(value).append(",")
        }
        val ipCountry = RemoteConfigPrefs.getInstance(MyApplication.application!!).getUserCountry()
        // An empty or missing country is replaced by a fixed placeholder rather than sent blank.
        bundle.putString("ip_country", if (TextUtils.isEmpty(ipCountry)) "defalut" else ipCountry)
        val usertype = if (UserManager2.isVip) "vip" else "common"
        bundle.putString("users_type", usertype)
        val curTime = DateFormat.format("HH", System.currentTimeMillis()).toString()
        bundle.putString("local_time", curTime)
        // HH gives a two-digit hour on a 24-hour clock, e.g. 21 at 9:40 pm, so for a VIP user mix
        // then ends with vip,21,
        bundle.putString("mix", StringBuilder().append(sb).append(usertype).append(",").toString() + curTime + ",")
        Logger.log("all_connect", bundle.toString())
        try {
            FirebaseAnalytics.getInstance(MyApplication.application!!).logEvent("all_connect", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Success uses the placeholders dc_null, ip_null and er_null, so data_center, ip and
     * error_code never hold null.
     */
    fun reportConnectSuccess(gateway: String?, dataCenter: String?) {
        if (reported) return
        Logger.log("ConnectEvent", "onsuccess")
        reported = true
        val dataCenterName = dataCenter ?: "dc_null"
        val ip = gateway ?: "ip_null"
        val map = HashMap<String, String?>()
        map["config_type"] = RegionConfig.homeUiVariant.toString()
        map["connect_mode"] = RegionConfig.currentMode
        map["connect_source"] = RegionConfig.connectSource
        map["is_success"] = "yes"
        map["data_center"] = dataCenterName
        map["error_code"] = "er_null"
        map["ip"] = ip
        val sb = StringBuilder()
        val bundle = Bundle()
        for (key in AnalyticsTracker.commonParams.keys) {
            val value = AnalyticsTracker.commonParams[key]
            bundle.putString(key, value)
            sb.append(value).append(",")
        }
        for (key in map.keys) {
            val value = map[key]
            bundle.putString(key, value)
            sb.append(value).append(",")
        }
        val ipCountry = RemoteConfigPrefs.getInstance(MyApplication.application!!).getUserCountry()
        bundle.putString("ip_country", if (TextUtils.isEmpty(ipCountry)) "defalut" else ipCountry)
        val usertype = if (UserManager2.isVip) "vip" else "common"
        bundle.putString("users_type", usertype)
        val curTime = DateFormat.format("HH", System.currentTimeMillis()).toString()
        bundle.putString("local_time", curTime)
        bundle.putString("mix", StringBuilder().append(sb).append(usertype).append(",").toString() + curTime + ",")
        Logger.log("all_connect", bundle.toString())
        try {
            FirebaseAnalytics.getInstance(MyApplication.application!!).logEvent("all_connect", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The detail event is sent only after the main success event, with the raw gateway and
        // data center, which it defaults again itself.
        logConnectDetails(gateway, dataCenter)
    }

    /**
     * Not guarded by reported; its only caller is the success path, which runs at most once per
     * instance.
     */
    private fun logConnectDetails(gateway: String?, dataCenter: String?) {
        val dataCenterName = dataCenter ?: "dc_null"
        val ip = gateway ?: "ip_null"
        val map = HashMap<String, String?>()
        map["data_center"] = dataCenterName
        map["ip"] = ip
        val sb = StringBuilder()
        val bundle = Bundle()
        for (key in AnalyticsTracker.commonParams.keys) {
            val value = AnalyticsTracker.commonParams[key]
            bundle.putString(key, value)
            sb.append(value).append(",")
        }
        for (key in map.keys) {
            val value = map[key]
            bundle.putString(key, value)
            sb.append(value).append(",")
        }
        val ipCountry = RemoteConfigPrefs.getInstance(MyApplication.application!!).getUserCountry()
        bundle.putString("ip_country", if (TextUtils.isEmpty(ipCountry)) "defalut" else ipCountry)
        val usertype = if (UserManager2.isVip) "vip" else "common"
        bundle.putString("users_type", usertype)
        val curTime = DateFormat.format("HH", System.currentTimeMillis()).toString()
        bundle.putString("local_time", curTime)
        bundle.putString("mix", StringBuilder().append(sb).append(usertype).append(",").toString() + curTime + ",")
        Logger.log("all_connect_suc", bundle.toString())
        try {
            FirebaseAnalytics.getInstance(MyApplication.application!!).logEvent("all_connect_suc", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
