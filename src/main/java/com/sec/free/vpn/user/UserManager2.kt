/*
 * Tracks whether the user counts as VIP. checkVip asks the billing layer for purchases, stores the
 * outcome in the shared preferences through saveVipPurchase, and reports it to an optional
 * VipCallback. isVip later reads that stored flag or the in-memory vipChecked flag.
 */
package com.sec.free.vpn.user

import app.billing.purchase.BillingManager
import app.billing.purchase.PurchaseCallback
import com.sec.free.vpn.util.Logger
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.billing.util.Purchase
import java.util.ArrayList

object UserManager2 {
    private const val logTag = "UserManager"

    /**
     * isVip returns true whenever this is set, whatever the stored flag says.
     */
    var vipChecked = false

    @JvmOverloads
    fun checkVip(callback: VipCallback? = null) {
        BillingManager().queryPurchases(object : PurchaseCallback {
            override fun onError(message: String) {
                callback?.onFailure(message)
                Logger.log(logTag, "check vip failed")
            }

            override fun onSuccess(bills: ArrayList<Purchase>) {
                // Any purchase at all counts as VIP, and only the first one's sku and time are
                // stored.
                val vip = bills.isNotEmpty()
                saveVipPurchase(if (vip) bills[0] else null)
                Logger.log(logTag, "check success :  $vip")
                callback?.onResult(vip)
            }
        })
    }

    val isVip: Boolean
        /**
         * JvmName keeps this getter from clashing on the JVM with the signature of the isVip()
         * function.
         */
        @JvmName("isVipProperty") get() = isVip()

    fun isVip(): Boolean {
        return vipChecked || RemoteConfigPrefs.getInstance(MyApplication.application!!).isUserVip()
    }

    fun saveVipPurchase(purchase: Purchase?) {
        purchase?.let {
            RemoteConfigPrefs.getInstance(MyApplication.application!!).setPurchaseSkuId(it.sku)
            RemoteConfigPrefs.getInstance(MyApplication.application!!).setPurchaseTime(it.purchaseTime)
        }
        // A null purchase clears the VIP flag but leaves the previously saved sku and time in
        // place.
        RemoteConfigPrefs.getInstance(MyApplication.application!!).setUserVip(purchase != null)
    }
}
