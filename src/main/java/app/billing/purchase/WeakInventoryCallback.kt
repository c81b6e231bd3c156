/*
 * Forwards inventory results to a callback reached only through a weak reference.
 */
package app.billing.purchase

import com.sec.free.vpn.billing.util.PurchaseInventory
import java.lang.ref.WeakReference

/**
 * Weak reference wrapper for inventory callback.
 */
class WeakInventoryCallback(listener: InventoryCallback) : InventoryCallback {

    private val listenerRef: WeakReference<InventoryCallback> = WeakReference(listener)

    override fun onInventoryLoaded(inventory: PurchaseInventory) {
        // If the callback has been collected, successes and errors alike are silently ignored.
        listenerRef.get()?.onInventoryLoaded(inventory)
    }

    override fun onError(message: String) {
        listenerRef.get()?.onError(message)
    }

}
