/*
 * Groups three private string keys for country code, region name and server IP.
 */
package com.sec.free.vpn.activity.result

object ConnectKeys {
    private const val countryCodeKey = "country_code"
    private const val regionNameKey = "region_name"
    private const val serverIpKey = "server_ip"
}
