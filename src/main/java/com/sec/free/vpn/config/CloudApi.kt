/*
 * Builds two endpoint URLs, sends blocking OkHttp requests to them, reports whether a network is
 * active, and XORs bytes with a key taken from SignatureHelper.getSignatureSha1. The network calls
 * run on the caller's thread, so callers start them on background threads. post returns the
 * server's reply to a JSON body, and xorWithKey turns that reply into readable text.
 */
package com.sec.free.vpn.config

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.text.TextUtils
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.util.Logger
import com.sec.free.vpn.util.SignatureHelper
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException

object CloudApi {
    /**
     * Both URLs read the same system property on each access, so setting it redirects both;
     * without it each falls back to its own default base.
     */
    private val API_URL get() = System.getProperty("vpn.server.url", "https://api.example") + "/servers/verify";
    private val DISALLOW_URL get() = System.getProperty("vpn.server.url", "https://storage.example") + "/pkgjson";
    private val JSON_MEDIA_TYPE =
        MediaType.get("application/json; charset=utf-8")

    fun getJsonMediaType(): MediaType {
        return JSON_MEDIA_TYPE
    }

    val apiUrl: String
        get() {
            return API_URL
        }

    val disallowUrl: String
        get() {
            return DISALLOW_URL
        }

    @Throws(IOException::class)
    fun fetchDisallowList(): String? {
        val client: OkHttpClient = OkHttpClient()
        val request: Request = Request.Builder().url(disallowUrl).build()
        val response = client.newCall(request).execute()
        // Non-2xx replies throw, so callers never receive an error page as the list.
        if (!response.isSuccessful) throw IOException("disallow list: HTTP " + response.code())
        val body: String = response.body()?.string()!!
        Logger.d("disallow app : ", body)
        return body
    }

    @Throws(IOException::class)
    fun post(body: String): String? {
        val client: OkHttpClient = OkHttpClient()
        Logger.d("body : ", body)
        val requestBody: RequestBody = RequestBody.create(getJsonMediaType(), body)
        val request: Request = Request.Builder().url(apiUrl).post(requestBody).build()
        // Unlike fetchDisallowList, the status code is not checked here; any response body is
        // returned.
        return client.newCall(request).execute().body()?.string()
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager: ConnectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo: NetworkInfo? = connectivityManager.getActiveNetworkInfo()
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable()
    }

    // 使用指定的密钥字符串对数据进行异或加密/解密
    fun xorWithKey(data: ByteArray): String {
        val keyStr: String? =
            SignatureHelper.getSignatureSha1(MyApplication.application!!)
        // With no key string the data is not processed and an empty string is returned.
        if (!TextUtils.isEmpty(keyStr)) {
            val key: ByteArray = keyStr!!.toByteArray(charset("UTF-8"))
            val result: ByteArray = ByteArray(data.size)
            for (i in data.indices) {
                // Key bytes repeat via i % key.size: with a 3-byte key, data index 4 uses key byte
                // 1, and 0x41 xor 0x61 gives 0x20.
                result[i] = (data[i].toInt() xor key[i % key.size].toInt()).toByte()
            }
            return String(result, charset("UTF-8"))
        } else {
            return ""
        }
    }
}
