/*
 * Typed get and put helpers over one private SharedPreferences file from MPPreferenceManager; each
 * put commits synchronously, and each get falls back to the given default when the key is absent.
 */
package com.lanvarix.prefs

import android.content.Context
import android.content.SharedPreferences
import com.baron.MPSharedPreferences.MPPreferenceManager

/**
 * SharedPreferences封装
 */
abstract class BasePrefs(context: Context) {
    /**
     * getPrefsSuffix runs during base construction, before subclass fields are set, so it must not
     * rely on them; package com.example.app with suffix ac gives the name com.example.app.ac.
     */
    private val prefs: SharedPreferences = MPPreferenceManager.getSharedPreferences(context.packageName + "." + getPrefsSuffix(), Context.MODE_PRIVATE)
    abstract fun getPrefsSuffix(): String
    fun getString(key: String, defaultValue: String): String? {
        return prefs.getString(key, defaultValue)
    }

    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).commit()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).commit()
    }

    fun getLong(key: String, defaultValue: Long): Long {
        return prefs.getLong(key, defaultValue)
    }

    fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).commit()
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return prefs.getInt(key, defaultValue)
    }

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).commit()
    }
}
