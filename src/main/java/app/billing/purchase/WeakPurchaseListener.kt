/*
 * Purchase listener that saves a successful purchase, then forwards the result to a
 * QueryInventoryListener reached through a weak reference.
 */
package app.billing.purchase

import com.sec.free.vpn.billing.util.BillingHelper
import com.sec.free.vpn.billing.util.OperationResult
import com.sec.free.vpn.billing.util.Purchase
import java.lang.ref.WeakReference

/**
 * Weak reference wrapper for QueryInventoryListener.
 */
class WeakPurchaseListener(val listener: BillingHelper.QueryInventoryListener?) : DefaultPurchaseListener() {
    private val listenerRef: WeakReference<BillingHelper.QueryInventoryListener?> = WeakReference(listener)
    override fun onPurchaseFinished(result: OperationResult, purchase: Purchase?) {
        super.onPurchaseFinished(result, purchase)
        // Runs after super has handled the save, and is skipped if the reference has been cleared.
        listenerRef.get()?.onPurchaseFinished(result, purchase)
    }


}
