/*
 * A source-only annotation whose companion holds the three mode strings and turns each one into
 * its display label from the app's string resources.
 */
package com.sec.free.vpn.recyleview.item

import com.sec.free.vpn.R
import com.sec.free.vpn.ui2.getAppResources

@Retention(AnnotationRetention.SOURCE)
annotation class MockModeType {

    companion object {

        const val SECURITY = "security"
        const val GAME = "game"
        const val STREAM = "streaming"

        /**
         * Matching is exact, so any other string, including a case variant, gives an empty label
         * instead of an error.
         */
        fun getModeLabel(type: String): CharSequence {
            return when (type) {
                SECURITY -> getAppResources().getString(R.string.model_sec_proxy)
                GAME -> getAppResources().getString(R.string.mode_game_proxy)
                STREAM -> getAppResources().getString(R.string.model_stream_proxy)
                else -> ""
            }
        }

    }
}
