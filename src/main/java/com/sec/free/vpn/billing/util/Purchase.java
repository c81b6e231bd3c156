package com.sec.free.vpn.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app purchase, as the store's purchase data JSON describes it.
 */
public class Purchase {
    String itemType;
    String orderId;
    String sku;
    long purchaseTime;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        // Malformed JSON throws JSONException. The store names the SKU "productId", and gives the
        // purchase time in milliseconds since the epoch.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
