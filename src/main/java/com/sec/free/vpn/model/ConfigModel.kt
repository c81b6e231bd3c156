package com.sec.free.vpn.model

import com.lanvarix.i.Result

/**
 * The cloud config the server answers to PostBody: the ad setup (r), what the server knows of
 * the user (info), the faster regions (region), the free regions (freeRegion) and the VPN
 * account every region's servers accept (a).
 */
class ConfigModel(
    val r: Result? = null,
    val info: Info = Info(),
    val region: List<Region>? = null,
    val freeRegion: List<Region>? = null,
    val a: Account = Account()
) {
    /**
     * userCountry is the country the server sees the user in; showTime is stored as the show-ad
     * time.
     */
    class Info(val userCountry: String = "", val showTime: Long = 3600)

    /**
     * u and p are the username and password, r the server's remote id.
     */
    class Account(val u: String = "", val p: String = "", val r: String = "")
}
