package com.sec.free.vpn.analytics2

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication

/**
 * Holds the connect source and reads the stored mode and the home UI variant.
 */
object RegionConfig {

    /**
     * Where the current connect was started ("home" or "server"), "NONE" until set.
     */
    var connectSource: String = "NONE"

    /**
     * Current mode stored in [RemoteConfigPrefs].
     */
    val currentMode: String
        get() {
            // Throws NullPointerException when no mode is stored.
            return RemoteConfigPrefs.getInstance(MyApplication.application!!).getCurrentMode()!!
        }

    /**
     * Home UI variant from Firebase Remote Config.
     * Returns 1 when "home_ui" is "v1" (ignoring case), else 0.
     */
    val homeUiVariant: Int
        get() {
            val value = FirebaseRemoteConfig.getInstance().getString("home_ui")
            // Any other value, including the empty default for a missing key, gives 0.
            return if ("v1".equals(value, ignoreCase = true)) 1 else 0
        }
}
