/*
 * Saves a successful purchase via DefaultPurchaseListener, then passes the result with its
 * SkuDetails to a weakly held SkuResultListener.
 */
package app.billing.purchase

import com.sec.free.vpn.billing.util.OperationResult
import com.sec.free.vpn.billing.util.Purchase
import com.sec.free.vpn.billing.util.SkuDetails
import java.lang.ref.WeakReference

/**
 * Purchase result listener wrapper.
 */
class SkuPurchaseListener(val sku: SkuDetails, listener: SkuResultListener?) : DefaultPurchaseListener() {
    private val listenerRef: WeakReference<SkuResultListener?> = WeakReference(listener)
    override fun onPurchaseFinished(result: OperationResult, purchase: Purchase?) {
        super.onPurchaseFinished(result, purchase)
        // If the listener was collected, the result is dropped, but the save above still happens.
        listenerRef.get()?.onSkuResult(sku, result, purchase)
    }
}
