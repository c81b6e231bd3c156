package com.sec.free.vpn.util

import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod

object MovementUtils {
    /**
     * The movement method that lets a TextView's clickable spans take taps.
     */
    fun getMovementMethod(): MovementMethod {
        return LinkMovementMethod.getInstance()
    }
}
