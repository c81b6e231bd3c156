package com.sec.free.vpn.util

import android.util.Log

/**
 * The app's one logger: every call writes a debug line to android.util.Log.
 */
object Logger {
    // Tag for the calls that give only a message.
    private const val TAG = "free.vpn"

    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
