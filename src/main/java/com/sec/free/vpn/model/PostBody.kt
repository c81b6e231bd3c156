/*
 * Builds the JSON body that describes the app and device in the config request. create gathers
 * package, version, locale and device fields, and toJson serialises them with Gson.
 */
package com.sec.free.vpn.model

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.sec.free.vpn.util.AppUtils
import java.util.Locale

/**
 * What the app tells the config server about itself when it asks for the config.
 */
class PostBody(
    val pkg: String,
    val version: String,
    val versionCode: Int,
    val country: String,
    val lang: String,
    val model: String,
    val sdk: Int
) {
    /**
     * Gson names the JSON keys after these properties, so renaming one changes the request.
     */
    fun toJson(): String = Gson().toJson(this)

    companion object {
        fun create(context: Context): PostBody {
            // Country and language come from the default locale at call time, for example "US" and
            // "en".
            val locale = Locale.getDefault()
            return PostBody(
                context.packageName,
                AppUtils.getVersionName(),
                AppUtils.getVersionCode(),
                locale.country,
                locale.language,
                Build.MODEL,
                Build.VERSION.SDK_INT
            )
        }
    }
}
