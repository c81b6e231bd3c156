/*
 * Caches the attribution Result in memory and persists it as Gson JSON in the preferences file
 * whose suffix is ac, with a separate organic string. loadResult refreshes the cache from storage,
 * and saveResult writes both copies. Until either runs, result is a default Result.
 */
package com.lanvarix.prefs

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.lanvarix.i.Result

internal class AttributionPrefs(context: Context) :
    BasePrefs(context) {

    private val organicKey = "is_orgnic"
    private val resultKey = "sp_result_str"
    private val lastPullTimeKey = "last_pull_time"

    var result: Result = Result()
    fun getOrganic(): String? {
        return getString(organicKey, "")
    }



    val result_json: String?
        get() = getString(resultKey, "")

    fun loadResult() {
        val result_json = result_json
        if (!TextUtils.isEmpty(result_json)) {
            // Malformed JSON makes Gson throw, while a JSON null gives null, which keeps the
            // current result.
            val dp = Gson().fromJson(result_json, Result::class.java)
            if (dp != null) {
                result = dp
            }
        }
    }

    fun saveResult(dp_result: Result?) {
        // A null argument changes neither the cached result nor the stored JSON.
        if (dp_result != null) {
            result = dp_result
            val dp_json = Gson().toJson(dp_result)
            setResult_json(dp_json)
        }
    }

    fun setOrganic(organic: String?) {
        putString(organicKey, organic)
    }

    fun setResult_json(result_json: String?) {
        putString(resultKey, result_json)
    }

    companion object {
        //prefs实例对象
        private var instance: AttributionPrefs? = null

        var cachedValue: String = ""

        fun getInstance(context: Context): AttributionPrefs {
            // The first context passed builds the shared instance, and later contexts are ignored.
            if (instance == null) {
                instance = AttributionPrefs(context)
            }
            return instance!!
        }
    }

    override fun getPrefsSuffix(): String {
        return "ac"
    }
}
