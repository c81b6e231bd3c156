package com.sec.free.vpn.config

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.text.TextUtils
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.util.Logger
import com.sec.free.vpn.util.SignatureHelper
import f.c0
import f.d0
import f.x
import f.z
import java.io.IOException

object CloudApi {
    private var API_URL = "https://api.example/servers/verify";
    private var DISALLOW_URL = "https://storage.example/pkgjson";
    private val JSON_MEDIA_TYPE =
        x.c("application/json; charset=utf-8")

    fun getJsonMediaType(): x {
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
        val client: z = z()
        val request: c0 = c0.a_2().q(disallowUrl).b()
        val responses = client.b(request).m()
        val s: String = responses.a()?.string()!!
        Logger.d("disallow app : ", s)
        return s
    }

    @Throws(IOException::class)
    fun post(body: String): String? {
        val client: z = z()
        Logger.d("body : ", body)
        val json: d0 = d0.d(getJsonMediaType(), body)
        val request: c0 = c0.a_2().q(apiUrl).l(json).b()
        val response = client.b(request).m()
        return response.a()?.string()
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
            SignatureHelper.getSignatureSha1(MyApplication.Companion.application!!)
        if (!TextUtils.isEmpty(keyStr)) {
            val key: ByteArray = keyStr!!.toByteArray(charset("UTF-8"))
            val result: ByteArray = ByteArray(data.size)
            for (i in data.indices) {
                result[i] = (data[i].toInt() xor key[i % key.size].toInt()).toByte()
            }
            return String(result, charset("UTF-8"))
        } else {
            return ""
        }
    }
}
