/*
 * Builds purchase details from an in-app billing result. The intent's purchase-data JSON supplies
 * the state and product id; the first entry of the SKU details bundle supplies price and currency.
 * Bundle details are read only when the state is purchased. A JSON error is printed, and fields
 * not yet set stay null.
 */
package jp.co.privonia.sdk.dmp;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class PurchaseInfo {
    private String purchaseState;
    private String productId;
    private String price;
    private String currency;

    /**
     * Keeps only digits and dots; for example, "$1,234.50" becomes "1234.50". Text with no digits
     * yields an empty string, which the query then omits.
     */
    private static String extractPrice(String text) {
        StringBuilder priceStr = new StringBuilder();
        for (int i = 0, end = text.length(); i < end; i++) {
            char c = text.charAt(i);
            if ('0' <= c && c <= '9') {
                priceStr.append(c);
            }
            if (c == '.') {
                priceStr.append(c);
            }
        }
        return priceStr.toString();
    }

    static PurchaseInfo parse(Intent intent, Bundle skuDetails) {
        PurchaseInfo purchase = new PurchaseInfo();
        try {
            parseIntent(purchase, intent);
            // Price and currency are read only for a completed purchase, so other states send just
            // nothing for these fields.
            if (purchase.isPurchased()) {
                parseBundle(purchase, skuDetails);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return purchase;
    }

    private static void parseIntent(PurchaseInfo purchase, Intent intent) throws JSONException {
        if (intent == null) {
            return;
        }
        String intentStr = intent.getStringExtra("INAPP_PURCHASE_DATA");
        // getString throws JSONException when a key is missing. parse catches it, and the fields
        // already assigned keep their values.
        JSONObject json = new JSONObject(intentStr);
        purchase.purchaseState = json.getString("purchaseState");
        purchase.productId = json.getString("productId");
    }

    private static void parseBundle(PurchaseInfo purchase, Bundle skuDetails) throws JSONException {
        if (skuDetails == null) {
            return;
        }
        ArrayList<String> list = skuDetails.getStringArrayList("DETAILS_LIST");
        // Only the first element of DETAILS_LIST is used.
        JSONObject json = new JSONObject(list.get(0));
        purchase.price = extractPrice(json.getString("price"));
        purchase.currency = json.getString("price_currency_code");
    }

    public boolean isPurchased() {
        // True only when the state text equals "0". A missing intent or a failed parse leaves the
        // state null, and that counts as not purchased.
        return "0".equals(purchaseState);
    }

    public String getCurrency() {
        return currency;
    }

    public String getPrice() {
        return price;
    }

    public String getProductId() {
        return productId;
    }
}
