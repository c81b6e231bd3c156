/*
 * Keeps the products and purchases fetched from billing in two maps keyed by product id.
 * Same-package code fills them through the package-private constructor and add methods. Public
 * lookups read them and return null or false for absent keys.
 */
package com.sec.free.vpn.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseInventory {

    Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    Map<String, Purchase> purchaseMap = new HashMap<>();

    PurchaseInventory() {
    }

    /**
     * Adding a second purchase here, or a second SkuDetails in addSkuDetails, with the same id
     * replaces the earlier entry.
     */
    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        skuDetailsMap.put(d.getProductId(), d);
    }

    public void removePurchase(String sku) {
        if (purchaseMap.containsKey(sku)) {
            purchaseMap.remove(sku);
        }
    }

    /**
     * Returns a fresh list copy, so changes to it do not touch the inventory; the order follows
     * HashMap iteration and is unspecified.
     */
    public List<String> getPurchaseKeys() {
        return new ArrayList<>(purchaseMap.keySet());
    }

    public List<String> getPurchaseKeysOfType(String type) {
        List<String> keys = new ArrayList<>();
        for (Purchase p : purchaseMap.values()) {
            if (p.getItemType().equals(type)) {
                keys.add(p.getSku());
            }
        }
        return keys;
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchaseMap.values());
    }

    public List<SkuDetails> getAllSkuDetails() {
        return new ArrayList<>(skuDetailsMap.values());
    }

    public Purchase getPurchase(String key) {
        return purchaseMap.get(key);
    }

    public SkuDetails getSkuDetails(String key) {
        return skuDetailsMap.get(key);
    }

    public boolean hasSkuDetails(String productId) {
        return skuDetailsMap.containsKey(productId);
    }

    public boolean hasPurchase(String key) {
        return purchaseMap.containsKey(key);
    }
}
