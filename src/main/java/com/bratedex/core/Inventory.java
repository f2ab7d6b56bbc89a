/*
 * Keeps SKU details and purchases from the Android billing library in two maps keyed by SKU
 * string, and renders both as one JSON object. Package-private add methods fill the maps, public
 * lookups read them, and toJson walks each map, formatting entries through Util. A separate
 * counter tracks how many SKU detail callbacks are still outstanding; callers set it up front and
 * count it down as each one finishes, apart from the map contents.
 */
package com.bratedex.core;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();
    private int mPendingSkuCallbacks;

    Inventory() {
    }

    public int getPendingSkuCallbacks() {
        return mPendingSkuCallbacks;
    }

    public void setPendingSkuCallbacks(int pendingSkuCallbacks) {
        mPendingSkuCallbacks = pendingSkuCallbacks;
    }

    /**
     * Decrements the outstanding count but clamps it at zero, so a completion call after the count
     * has reached 0 leaves it at 0 instead of going negative.
     */
    public void skuCallbackCompleted() {

        if (mPendingSkuCallbacks > 0) {
            mPendingSkuCallbacks = mPendingSkuCallbacks - 1;
        }
        else {
            mPendingSkuCallbacks = 0;
        }
    }

    /**
     * Produces {"purchases":[...], "skus":[...]}; element order follows HashMap iteration, not the
     * order entries were added.
     */
    public String toJson() {
        StringBuilder sb = new StringBuilder();

        sb.append("{\"purchases\":");
        sb.append(getPurchasesJson());
        sb.append(", \"skus\":");
        sb.append(getSkusJson());

        sb.append("}");
        return sb.toString();
    }

    private String getPurchasesJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        List<Purchase> purchases = new ArrayList<>(mPurchaseMap.values());

        for (Purchase p : purchases) {
            sb.append(Util.purchaseToJson(p));
            sb.append(",");
        }

        // Index 0 always holds "[", so the check is false only when the loop added nothing, giving
        // "[]"; otherwise the last comma is the trailing one appended after the final entry.
        if (sb.lastIndexOf(",") > 0) {
            sb.deleteCharAt(sb.lastIndexOf(","));
        }

        sb.append("]");

        return sb.toString();
    }

    private String getSkusJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        List<SkuDetails> skus = new ArrayList<>(mSkuMap.values());

        for (SkuDetails s : skus) {
            sb.append(Util.skuToJson(s));
            sb.append(",");
        }

        // Same trailing-comma removal as for purchases: with no SKU details nothing is deleted and
        // the result is "[]".
        if (sb.lastIndexOf(",") > 0) {
            sb.deleteCharAt(sb.lastIndexOf(","));
        }

        sb.append("]");

        return sb.toString();
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {

        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {

        return mPurchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public void clear() {
        mSkuMap.clear();
        mPurchaseMap.clear();
    }

    /**
     * Removing a SKU that has no purchase does nothing.
     */
    public void erasePurchase(String sku) {
        if (mPurchaseMap.containsKey(sku)) mPurchaseMap.remove(sku);
    }

    /**
     * A new list is built on each call, so changing it does not touch the stored purchases.
     */
    List<String> getAllOwnedSkus() {
        return new ArrayList<>(mPurchaseMap.keySet());
    }

    List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    /**
     * A later entry with the same SKU replaces the earlier one; the same holds for addPurchase.
     */
    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

}
