// Stand-in for Google Play's in-app billing service (com.android.vending.billing.IInAppBillingService),
// the service behind BillingHelper. It knows the SKUs of skus.json (next to this file, on the class
// path), answers that billing is supported, owns no purchases and ends every purchase flow unpaid.
// Only a test's own addPurchase call gives it a purchase.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class InAppBillingService {
    /** Play's RESPONSE_CODE for a purchase screen the user left without paying. */
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static JSONArray skus;
    /** Purchase data JSON of the owned purchases, each with its item type in "type". */
    private static final List<JSONObject> purchases = new ArrayList<>();

    private InAppBillingService() {
    }

    public static int isBillingSupported(String type) {
        return 0;
    }

    /** The SKU details JSON of those requested SKUs that the store sells as the given item type. */
    public static synchronized List<String> getSkuDetails(String type, List<String> requested) throws JSONException {
        List<String> details = new ArrayList<>();
        JSONArray all = skus();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (type.equals(o.getString("type")) && requested.contains(o.getString("productId"))) {
                details.add(o.toString());
            }
        }
        return details;
    }

    /** The purchase data JSON of the owned purchases of the given item type. */
    public static synchronized List<String> getPurchases(String type) throws JSONException {
        List<String> data = new ArrayList<>();
        for (JSONObject p : purchases) {
            if (type.equals(p.getString("type"))) {
                data.add(p.toString());
            }
        }
        return data;
    }

    /**
     * The result the store's purchase screen gives back to onActivityResult: here the user always
     * leaves it without paying.
     */
    public static Instrumentation.ActivityResult buy(String sku, String type, String developerPayload) {
        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
        return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
    }

    /** A test's own call: the store owns a purchase of a known SKU, made at purchaseTime (ms). */
    public static synchronized void addPurchase(String sku, long purchaseTime) throws JSONException {
        JSONArray all = skus();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (sku.equals(o.getString("productId"))) {
                purchases.add(new JSONObject()
                        .put("orderId", "GPA.0000-0000-0000-" + (purchases.size() + 1))
                        .put("productId", sku)
                        .put("type", o.getString("type"))
                        .put("purchaseTime", purchaseTime)
                        .put("purchaseState", 0)
                        .put("purchaseToken", "token." + sku + "." + purchaseTime));
                return;
            }
        }
        throw new IllegalArgumentException("unknown sku " + sku);
    }

    /** A test's own call: the store owns no purchases again. */
    public static synchronized void clearPurchases() {
        purchases.clear();
    }

    private static JSONArray skus() throws JSONException {
        if (skus == null) {
            try (InputStream in = InAppBillingService.class.getResourceAsStream("skus.json")) {
                skus = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("skus.json not readable", e);
            }
        }
        return skus;
    }
}
