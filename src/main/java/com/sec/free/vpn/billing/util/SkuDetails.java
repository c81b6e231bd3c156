/*
 * Parses one product's JSON listing into string fields and makes it Parcelable so it can pass
 * between Android components. The original JSON text and the caller-given item type travel with
 * it.
 */
package com.sec.free.vpn.billing.util;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails implements Parcelable {
    String itemType;
    String productId;
    String type;
    String price;
    String title;
    String description;
    String json;
    String priceAmountMicros;

    /**
     * Defaults the item type to "inapp" when the caller gives none.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        json = jsonSkuDetails;
        // Throws JSONException if the text is not a JSON object. optString then gives an empty
        // string for any key the listing lacks, so the parsed fields are not null.
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
        // Kept as text, not parsed to a number.
        priceAmountMicros = o.optString("price_amount_micros");
    }

    public String getDescription() {
        return description;
    }

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPrice() {
        return price;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the read order in the Parcel constructor; both write and
        // read eight strings in the same sequence.
        dest.writeString(itemType);
        dest.writeString(productId);
        dest.writeString(type);
        dest.writeString(price);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(json);
        dest.writeString(priceAmountMicros);
    }

    protected SkuDetails(Parcel in) {
        itemType = in.readString();
        productId = in.readString();
        type = in.readString();
        price = in.readString();
        title = in.readString();
        description = in.readString();
        json = in.readString();
        priceAmountMicros = in.readString();
    }

    /**
     * Used by Android to rebuild instances from a Parcel and to size arrays.
     */
    public static final Parcelable.Creator<SkuDetails> CREATOR = new Parcelable.Creator<SkuDetails>() {
        public SkuDetails createFromParcel(Parcel source) {
            return new SkuDetails(source);
        }

        public SkuDetails[] newArray(int size) {
            return new SkuDetails[size];
        }
    };
}
