/*
 * Same typed helpers as BasePrefs, but over a file opened straight from
 * Context.getSharedPreferences under the subclass's getPrefsName; writes commit synchronously.
 */
package com.lanvarix.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences封装
 */
abstract class SharedPrefsBase(context: Context) {
    abstract fun getPrefsName(): String

    fun getString(key: String, defaultValue: String): String? {
        return prefs.getString(key, defaultValue)
    }

    fun putString2(key: String, value: String?) {
        prefs.edit().putString(key, value).commit()
    }

    /**
     * Reading a key stored with another type throws ClassCastException, so each key must keep one
     * type across its put and get.
     */
    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }

    fun putBoolean2(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).commit()
    }

    fun getLong(key: String, defaultValue: Long): Long {
        return prefs.getLong(key, defaultValue)
    }

    fun putLong2(key: String, value: Long) {
        prefs.edit().putLong(key, value).commit()
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return prefs.getInt(key, defaultValue)
    }

    fun putInt2(key: String, value: Int) {
        prefs.edit().putInt(key, value).commit()
    }

    private val prefs: SharedPreferences
    var context: Context

    init {
        this.context = context
        // getPrefsName is called from this init block, before subclass fields exist, so an
        // override must not depend on them.
        prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE)
    }
}
