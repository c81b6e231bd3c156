/*
 * Receives broadcasts and sorts them by action into a screen on or off case and a user present
 * case.
 */
package com.lanvarix.sec

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScreenStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if ((Intent.ACTION_SCREEN_ON == action
                        || Intent.ACTION_SCREEN_OFF == action)) {
        } else if (Intent.ACTION_USER_PRESENT == action) {
        }
    }
}
