/*
 * Receives one SKU's purchase outcome: its details, the operation result and a purchase that may
 * be null.
 */
package app.billing.purchase

import com.sec.free.vpn.billing.util.OperationResult
import com.sec.free.vpn.billing.util.Purchase
import com.sec.free.vpn.billing.util.SkuDetails

/**
 * Purchase result callback for one SKU.
 */
interface SkuResultListener {
    fun onSkuResult(sku: SkuDetails, result: OperationResult, purchase: Purchase?)
}
