/*
 * Sends VPN connection statistics to an InfluxDB write endpoint whose base URL comes from the
 * Firebase Remote Config key influxdb_url, only while the update_influx flag is true. markPending
 * arms a one-shot flag. The next reportSuccess or reportFailure clears that flag and posts one
 * connect2 point; calls made without a fresh markPending only log. reportDisconnect ignores the
 * flag and posts a disconnect point on every call while enabled. Each send builds an InfluxDB
 * line-protocol string on a new background thread and posts it to /write?db=connect, printing any
 * exception instead of throwing it.
 */
package com.sec.free.vpn.j

import android.text.TextUtils
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.config.CloudApi
import com.sec.free.vpn.util.Logger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

object InfluxReporter {
private const val MODE_FAILED = 3
private const val MODE_SUCCESS = 2
private const val MODE_DISCONNECT = 4
/**
 * 1 means a connect result is awaited and 0 means it is not; only markPending sets it, and the two
 * report methods clear it.
 */
private var pendingUpdate = 0

fun isInfluxEnabled(): Boolean {
    // Read on every call, so a change in the remote value takes effect on the next report.
    return FirebaseRemoteConfig.getInstance().getBoolean("update_influx")
}

/**
 * Only arms the flag; ip and region are not stored, so the later report call must pass them again.
 */
fun markPending(ip: String, region: String) {
    pendingUpdate = 1
}

fun reportFailure(ip: String, region: String) {
    if (isInfluxEnabled() && pendingUpdate == 1) {
        // Cleared before the thread starts, so a second report arriving while the first send is in
        // flight does not post again.
        pendingUpdate = 0
        sendConnectStat(ip, region, MODE_FAILED)
    } else {
        Logger.log("netstat", "no need update")
    }
}

fun reportSuccess(ip: String, region: String) {
    if (isInfluxEnabled() && pendingUpdate == 1) {
        pendingUpdate = 0
        sendConnectStat(ip, region, MODE_SUCCESS)
    } else {
        Logger.log("netstat", "no need update")
    }
}

/**
 * The time value is written as given; its unit is set by the caller.
 */
fun reportDisconnect(ip: String, region: String, time: Long) {
    if (isInfluxEnabled()) {
        sendDisconnectStat(ip, region, time)
    } else {
        Logger.log("netstat", "no need update")
    }
}

private fun sendConnectStat(ip: String, region: String, mode: Int) {
    Thread(
        Runnable {
            try {
                // Line protocol separates tags from fields with a space, so a region such as "New
                // York" must become "New_York" to stay one tag value.
                val finalRegion = region.replace(" ", "_")
                var click = 0
                var success = 0
                var failed = 0
                var disCon = 0
                // MODE_SUCCESS gives click=1,success=1,failed=0,disCon=0 and MODE_FAILED gives
                // click=1,success=0,failed=1,disCon=0; any other mode leaves all four at 0.
                when (mode) {
                    MODE_SUCCESS -> {
                        click = 1
                        success = 1
                    }
                    MODE_FAILED -> {
                        failed = 1
                        click = 1
                    }
                    MODE_DISCONNECT -> {
                        disCon = 1
                    }
                }
                // If MyApplication.application is null, the !! throws here; the catch below prints
                // it and nothing is sent.
                val country = RemoteConfigPrefs.getInstance(
                    MyApplication.application!!
                ).getUserCountry()
                val url = FirebaseRemoteConfig.getInstance().getString("influxdb_url")
                // A blank remote URL ends the thread quietly, with no request made.
                if (TextUtils.isEmpty(url)) return@Runnable
                val fullUrl =  "$url/write?db=connect"
                Logger.log("netstat", "influx url $fullUrl")
                val client = OkHttpClient()

                // For example, host h, region "Tokyo" and country JP with MODE_SUCCESS give
                // "connect2,host=h,region=Tokyo,country=JP click=1,success=1,failed=0,disCon=0".
                val line = "connect2,host=" + ip +
                        ",region=" + finalRegion +
                        ",country=" + country +
                        " click=" + click +
                        ",success=" + success +
                        ",failed=" + failed +
                        ",disCon=" + disCon
                val requestBody: RequestBody =
                    RequestBody.create(CloudApi.getJsonMediaType(), line
                    )
                val request = Request.Builder()
                    .url(fullUrl).post(requestBody).build()
                // execute() blocks until the server answers, which is acceptable only because this
                // code runs on the worker thread; network errors go to the catch.
                val responseBody = client.newCall(
                    request
                ).execute().body()
                if (responseBody != null) {
                    // The body is read to the end and its text is not used.
                    responseBody.string()
                }
                // Logged only after the request returned without throwing.
                Logger.log("netstat", line)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }).start()
}

private fun sendDisconnectStat(ip: String, region: String, time: Long) {
    Thread(
        Runnable {
            try {
                val finalRegion = region.replace(" ", "_")
                val country = RemoteConfigPrefs.getInstance(
                    MyApplication.application!!
                ).getUserCountry()
                val url = FirebaseRemoteConfig.getInstance().getString("influxdb_url")
                if (TextUtils.isEmpty(url)) return@Runnable
                val fullUrl =  "$url/write?db=connect"
                Logger.log("netstat", "influx url $fullUrl")
                val client = OkHttpClient()
                // With time 120, this gives "disconnect,host=h,region=Tokyo,country=JP
                // time=120,count=1"; count is always 1, so summing it counts disconnects.
                val line =
                    "disconnect,host=" + ip +
                            ",region=" + finalRegion +
                            ",country=" + country +
                            " time=" + time +
                            ",count=" + 1
                val requestBody: RequestBody = RequestBody.create(CloudApi.getJsonMediaType(), line)
                val request = Request.Builder()
                    .url(fullUrl).post(requestBody).build()

                val responseBody = client.newCall(
                    request
                ).execute().body()
                if (responseBody != null) {
                    responseBody.string()
                }
                Logger.log("netstat", line)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }).start()
}
}
