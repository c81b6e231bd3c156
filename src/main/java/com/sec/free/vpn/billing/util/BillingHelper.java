/*
 * Wraps InAppBillingService behind one process-wide instance whose Handler runs on the main
 * looper, so setup, inventory and purchase answers are all delivered there. startSetup records
 * whether in-app billing is supported, and queryInventoryAsync gathers owned purchases and,
 * optionally, SKU details. launchPurchaseFlow stores the request code, item type and listener as
 * shared state, and handleActivityResult consumes that state once. getResponseDescription turns
 * any result code into text.
 */
package com.sec.free.vpn.billing.util;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.List;

/**
 * In-app billing helper over Play's billing service: setup, inventory queries and purchase flows.
 * Every answer reaches its listener on the main thread.
 */
public class BillingHelper {
    /**
     * Item type strings passed to the service. Inventory queries cover both types; setup checks
     * only inapp.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    /**
     * getInstance creates this once from the application context, so the handler does not hold an
     * activity.
     */
    private static BillingHelper instance;

    private final Handler handler;
    /**
     * True only when the last startSetup check answered 0. It stays false until that posted task
     * has run.
     */
    private boolean setupDone;

    // The purchase flow in progress: its request code, item type and listener.
    private int requestCode;
    private String purchasingItemType;
    private QueryInventoryListener purchaseListener;

    public interface SetupFinishedListener {
        void onSetupFinished(OperationResult result);
    }

    public interface InventoryFinishedListener {
        void onQueryFinished(OperationResult result, PurchaseInventory inventory);
    }

    public interface QueryInventoryListener {
        void onPurchaseFinished(OperationResult result, Purchase purchase);
    }

    private BillingHelper(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Synchronized, so two first callers cannot build two helpers. Later calls ignore the context
     * they pass.
     */
    public static synchronized BillingHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BillingHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Connects to the billing service; the listener hears on the main thread whether billing is
     * supported.
     */
    public void startSetup(final SetupFinishedListener listener) {
        handler.post(() -> {
            int response = InAppBillingService.isBillingSupported(ITEM_TYPE_INAPP);
            // Zero is the service's success code; any other response is passed on as the failure
            // code.
            setupDone = response == 0;
            if (listener != null) {
                listener.onSetupFinished(setupDone ? new OperationResult(0, "Setup successful.")
                        : new OperationResult(response, "Error checking for billing v3 support."));
            }
        });
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Reads the owned purchases of both item types and, when querySkuDetails is set, the details
     * of the given SKUs.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final InventoryFinishedListener listener) {
        handler.post(() -> {
            PurchaseInventory inventory = new PurchaseInventory();
            OperationResult result;
            try {
                // Each item type is read in turn: its purchases first, then, when asked, the
                // details of moreSkus for that type. A null moreSkus skips the details.
                for (String type : new String[]{ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
                    for (String data : InAppBillingService.getPurchases(type)) {
                        inventory.addPurchase(new Purchase(type, data));
                    }
                    if (querySkuDetails && moreSkus != null) {
                        for (String details : InAppBillingService.getSkuDetails(type, moreSkus)) {
                            inventory.addSkuDetails(new SkuDetails(type, details));
                        }
                    }
                }
                result = new OperationResult(0, "Inventory refresh successful.");
            } catch (JSONException e) {
                inventory = null;
                result = new OperationResult(-1002, "Error parsing JSON response while refreshing inventory.");
            }
            if (listener != null) {
                listener.onQueryFinished(result, inventory);
            }
        });
    }

    /**
     * Starts buying sku. The store's purchase screen answers the way onActivityResult brings it:
     * through handleActivityResult with this request code, on the main thread.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, final int requestCode,
                                   QueryInventoryListener listener, String extraData) {
        // These fields hold one flow at a time. A second launch before the first answer is handled
        // overwrites them.
        this.requestCode = requestCode;
        purchasingItemType = itemType;
        purchaseListener = listener;
        final Instrumentation.ActivityResult answer = InAppBillingService.buy(sku, itemType, extraData);
        // The service's answer is replayed through handleActivityResult as a posted task, so it
        // arrives later on the main thread, as an activity result would.
        handler.post(() -> handleActivityResult(requestCode, answer.getResultCode(), answer.getResultData()));
    }

    /**
     * Ends the purchase flow started with requestCode; returns false for any other result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or a flow already finished (its listener cleared), is left for
        // other handlers.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        QueryInventoryListener listener = purchaseListener;
        // Cleared before the listener is called, so each flow reports once, even if the listener
        // starts a new flow.
        purchaseListener = null;
        if (data == null) {
            listener.onPurchaseFinished(new OperationResult(-1002, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra reads as 0, which counts as success.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        // RESULT_OK with code 0 is a purchase. RESULT_OK with another code passes that code on.
        // Canceled maps to -1005, and any other result to -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == 0) {
            if (purchaseData == null) {
                listener.onPurchaseFinished(new OperationResult(-1008, "IAB returned null purchaseData"), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(purchasingItemType, purchaseData);
            } catch (JSONException e) {
                listener.onPurchaseFinished(new OperationResult(-1002, "Failed to parse purchase data."), null);
                return true;
            }
            listener.onPurchaseFinished(new OperationResult(0, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseFinished(new OperationResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new OperationResult(-1005, "User canceled."), null);
        } else {
            listener.onPurchaseFinished(new OperationResult(-1006, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Play's response codes are 0 to 8; this helper's own codes run from -1001 down.
     */
    public static String getResponseDescription(int code) {
        // Each entry reads "code:text", so code 3 looks up index 3 and returns "3:Billing
        // Unavailable".
        String[] playCodes = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] helperCodes = ("-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
                + "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");
        if (code <= -1001) {
            // Helper codes count down from -1001. For -1005 the index is -1001 - (-1005) = 4,
            // giving "-1005:User cancelled". Below -1010 the index runs past the table, and a
            // generic text is built instead.
            int index = -1001 - code;
            return index < helperCodes.length ? helperCodes[index] : code + ":Unknown IAB Helper Error";
        }
        // Codes from -1000 to -1, and those above 8, fall through to "code:Unknown"; for example,
        // -1 gives "-1:Unknown".
        return code >= 0 && code < playCodes.length ? playCodes[code] : code + ":Unknown";
    }
}
