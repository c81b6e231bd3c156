/*
 * Wraps the BillingHelper obtained from the application so that each query or purchase runs only
 * after billing setup has succeeded. A companion-level state, shared by all instances, moves from
 * uninitialized to initializing to ready. runWhenReady reads that state and does one of three
 * things: it starts setup with the pending request as setup's completion action, reports that
 * setup is still running, or runs the request at once. Results return through callbacks. Some of
 * these are wrapped so the caller's listener is held weakly, and the wrapper also saves a
 * successful purchase.
 */
package app.billing.purchase

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.billing.util.BillingHelper
import com.sec.free.vpn.billing.util.OperationResult
import com.sec.free.vpn.billing.util.Purchase
import com.sec.free.vpn.billing.util.PurchaseInventory
import com.sec.free.vpn.billing.util.SkuDetails

/**
 * Billing manager wrapper around [BillingHelper].
 */
class BillingManager {

    companion object {
        private const val STATE_UNINITIALIZED = 0
        private const val STATE_INITIALIZING = 1
        private const val STATE_READY = 2
        private const val MSG_INIT_IN_PROGRESS = "purchase service is process init"
        /**
         * Shared by every BillingManager. setup sets it to initializing before starting, then to
         * ready or back to uninitialized in the helper's completion callback, and runWhenReady
         * branches on it.
         */
        private var state = STATE_UNINITIALIZED

        /**
         * Forwards onActivityResult data to the helper and returns the helper's answer unchanged.
         */
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            return BillingHelper.getInstance(MyApplication.application).handleActivityResult(requestCode, resultCode, data)
        }

        /**
         * Lets Java callers pass no arguments, or only action.
         */
        @JvmOverloads
        fun setup(action: (() -> Unit)? = null, onError: ((String) -> Unit)? = null) {
            val helper = BillingHelper.getInstance(MyApplication.application)
            // Skips only when a setup was already started and the helper reports it done. Any
            // other case starts setup again, including initializing while the helper is not yet
            // done.
            if (state != STATE_UNINITIALIZED && helper.isSetupDone()) {
                // Only initialize once.
                return
            }
            state = STATE_INITIALIZING
            // The completion callback is the only place state becomes ready, and action runs only
            // on a successful result.
            helper.startSetup { result ->
                if (result != null && result.isSuccess) {
                    state = STATE_READY
                    action?.invoke()
                } else {
                    // A failed setup is not reported to onError.
                    state = STATE_UNINITIALIZED
                }
            }
        }

        fun isReady(): Boolean {
            return state == STATE_READY
        }

    }

    private val helper = BillingHelper.getInstance(MyApplication.application)

    /**
     * Initialize helper if needed before use caller service.
     *
     * @param action The block will be launch when Billing Service is ready.(SetupDone)
     * @param onError Receives the reason if the service is still initializing.
     */
    private fun runWhenReady(action: () -> Unit, onError: (String) -> Unit) {
        // A first queryPurchases call finds state uninitialized, so its query becomes setup's
        // action and runs once setup succeeds. A second call made before then gets the in-progress
        // message. If setup fails, neither action nor onError runs.
        when (state) {
            STATE_UNINITIALIZED -> {
                setup(action, onError)
            }
            STATE_INITIALIZING -> {
                onError(MSG_INIT_IN_PROGRESS)
            }
            STATE_READY -> {
                action()
            }
        }
    }

    /**
     * The SKUs queryPurchases asks about; their order here is the order of the returned purchases.
     */
    private fun defaultSkus(): List<String> =
        listOf("free_vpn_pre_year",
            "free_vpn_try_free_3_days",
            "free_vpn_per_month")

    /**
     * Query current purchases.
     */
    fun queryPurchases(callback: PurchaseCallback) {
        val action = {
            val skus = defaultSkus()
            helper.queryInventoryAsync(true, skus,
                BillingHelper.InventoryFinishedListener { result, inventory ->
                    if (result.isFailure || inventory == null) {
                        callback.onError(result.message)
                    } else {
                        // Keeps only SKUs the inventory holds a purchase for, in defaultSkus
                        // order. Owning only the monthly SKU gives a one-element list; owning none
                        // gives an empty list, still reported as success.
                        val purchases = ArrayList<Purchase>()
                        for (sku in skus) {
                            val purchase = inventory.getPurchase(sku)
                            if (purchase != null) {
                                purchases.add(purchase)
                            }
                        }
                        callback.onSuccess(purchases)
                    }
                })
        }

        val onError = { msg: String ->
            callback.onError(msg)
        }
        runWhenReady(action, onError)
    }

    /**
     * Launch purchase flow.
     *
     * @param activity   Current Activity.
     * @param sku        Product to buy.
     * @param rc         Request code from onActivityResult.
     * @param listener   Purchase result callback.
     * @param extraData  Extra string data.
     */
    @JvmOverloads
    fun launchPurchaseWithExtra(activity: AppCompatActivity, sku: SkuDetails, rc: Int, listener: SkuResultListener, extraData: String = "") {
        // SkuPurchaseListener saves a successful purchase first, then forwards to listener only
        // while it is still reachable.
        val action = {
            helper.launchPurchaseFlow(activity, sku.productId, sku.type, rc, SkuPurchaseListener(sku, listener), extraData)
        }

        // Reached only while setup is in progress. The reason text is dropped and a fixed error
        // result with no purchase is reported instead.
        val onError = { _: String ->
            listener.onSkuResult(sku, OperationResult(-1001, "RemoteException while setting up in-app billing."), null)
        }
        runWhenReady(action, onError)
    }

    fun launchPurchaseFlowWithType(activity: AppCompatActivity, sku: String, skuType: String, rc: Int, listener: BillingHelper.QueryInventoryListener, extraData: String = "") {
        // WeakPurchaseListener holds listener weakly on this path and also saves a successful
        // purchase.
        val action = {
            helper.launchPurchaseFlow(activity, sku, skuType, rc, WeakPurchaseListener(listener), extraData)
        }

        // The lambda captures listener directly, so this path reaches it even when the weak one
        // would not.
        val onError = { _: String ->
            listener.onPurchaseFinished(OperationResult(-1001, "RemoteException while setting up in-app billing."), null)
        }
        runWhenReady(action, onError)
    }

    /**
     * Query inventory and call callback when result is ready.
     *
     * @param skus     Skus which will be query.
     * @param callback Inventory callback.
     */
    fun queryInventory(skus: List<String>, callback: InventoryCallback? = null) {
        val action = {
            helper.queryInventoryAsync(true, skus, object : BillingHelper.InventoryFinishedListener {
                override fun onQueryFinished(result: OperationResult, inventory: PurchaseInventory?) {
                    // A failed result and a missing inventory both go to onError with the result's
                    // message. With a null callback the outcome is discarded.
                    if (result.isFailure || inventory == null) {
                        callback?.onError(result.message)
                    } else {
                        callback?.onInventoryLoaded(inventory)
                    }
                }
            })
        }

        val onError: (String) -> Unit = { msg: String ->
            callback?.onError(msg)
        }
        runWhenReady(action, onError)
    }

    fun queryInventoryAsync(skus: List<String>, callback: InventoryCallback) {
        // The caller's callback is reached only through a weak reference, so it must stay
        // reachable elsewhere or results are silently dropped.
        queryInventory(skus, WeakInventoryCallback(callback))
    }

}
