package app.billing.purchase

import com.sec.free.vpn.billing.util.PurchaseInventory

/**
 * Inventory query callback.
 */
interface InventoryCallback {
    /**
     * Success callback.
     */
    fun onInventoryLoaded(inventory: PurchaseInventory)

    /**
     * Failure callback.
     */
    fun onError(message: String)
}
