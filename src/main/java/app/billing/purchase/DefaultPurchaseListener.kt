/*
 * Base purchase listener that persists a successful purchase through UserManager2; the wrapper
 * listeners call it before forwarding.
 */
package app.billing.purchase

import com.sec.free.vpn.billing.util.BillingHelper
import com.sec.free.vpn.billing.util.OperationResult
import com.sec.free.vpn.billing.util.Purchase
import com.sec.free.vpn.user.UserManager2

/**
 * Default listener for purchase flow.
 */
open class DefaultPurchaseListener : BillingHelper.QueryInventoryListener {

    override fun onPurchaseFinished(result: OperationResult, purchase: Purchase?) {
        // A failed result or a null purchase saves nothing.
        if (result.isSuccess && purchase != null) {
            UserManager2.saveVipPurchase(purchase)
        }
    }

}
