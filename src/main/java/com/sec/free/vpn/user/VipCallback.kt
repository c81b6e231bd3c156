/*
 * Receives checkVip's outcome: either a VIP flag or the billing error message.
 */
package com.sec.free.vpn.user

interface VipCallback {
    fun onResult(isVip: Boolean)

    fun onFailure(message: String)
}
