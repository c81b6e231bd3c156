package com.sec.free.vpn.model

/**
 * One location of the server list: id is what RemoteConfigPrefs stores as the selected region,
 * country the code the flag resources are named by, and vip marks regions only VIP users may use.
 */
class Region(
    val id: String = "",
    val name: String = "",
    val country: String = "",
    val vip: Boolean = false,
    val server: List<Server> = ArrayList()
) {
    /**
     * One VPN gateway of the region.
     */
    class Server(val ip: String = "")
}
