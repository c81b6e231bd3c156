package app.billing.purchase

import com.sec.free.vpn.billing.util.Purchase

/**
 * Purchase query callback.
 */
interface PurchaseCallback {
    /**
     * Success callback.
     */
    fun onSuccess(purchases: ArrayList<Purchase>)

    /**
     * Failure callback.
     */
    fun onError(message: String)
}
