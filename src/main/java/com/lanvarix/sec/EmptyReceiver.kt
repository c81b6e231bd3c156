/*
 * Broadcast receiver that ignores every intent it gets and does no work.
 */
package com.lanvarix.sec

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 空广播
 *
 */

class EmptyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
    }
}
