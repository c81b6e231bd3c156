package com.lanvarix.prefs

import android.content.Context
import com.baron.MPSharedPreferences.MPPreferenceManager
import com.baron.MPSharedPreferences.g_2

/**
 * SharedPreferences封装
 */
abstract class BasePrefs(context: Context) {
    /**
     * Name joins the package name and the subclass suffix, e.g. "com.example" and "ac" give
     * "com.example.ac".
     */
    private val prefs: g_2 = MPPreferenceManager.a(context.packageName + "." + getPrefsSuffix(), 0x0)
    /**
     * Called during base construction, before subclass fields are set, so overrides must return a
     * constant.
     */
    abstract fun getPrefsSuffix(): String
    fun getString(key: String, defaultValue: String): String? {
        return prefs.b(key, defaultValue)
    }

    fun putString(key: String, value: String?) {
        prefs.f().a(key, value).e()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return prefs.c(key, defaultValue)
    }

    fun putBoolean(key: String, value: Boolean) {
        prefs.f().f(key, value).e()
    }

    fun getLong(key: String, defaultValue: Long): Long {
        return prefs.a(key, defaultValue)
    }

    fun putLong(key: String, value: Long) {
        prefs.f().b(key, value).e()
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return prefs.d(key, defaultValue)
    }

    fun putInt(key: String, value: Int) {
        prefs.f().g(key, value).e()
    }
}
