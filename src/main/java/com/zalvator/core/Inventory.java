/*
 * Caches the plugin's SKU details and purchases, each in a map keyed by sku, so a later entry for
 * the same sku replaces the earlier one. It also holds a counter of outstanding SKU detail
 * responses that the plugin sets before querying and lowers after each successful response. toJson
 * combines both maps into one object with "purchases" and "skus" arrays built by Util's
 * converters. No locking is done here; the plugin synchronizes around it.
 */
package com.zalvator.core;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    private int mPendingSkuCallbacks;

    Inventory()
    {
    }

    public int getPendingSkuCallbacks()
    {
        return mPendingSkuCallbacks;
    }

    public void setPendingSkuCallbacks(int numExpectedCallbacks)
    {
        mPendingSkuCallbacks = numExpectedCallbacks;
    }

    /**
     * Decrements but never below zero: 2 goes to 1 then 0, and a call at 0 leaves 0.
     */
    public void skuCallbackCompleted()
    {
        if (mPendingSkuCallbacks > 0)
        {
            mPendingSkuCallbacks--;
        }
        else
        {
            mPendingSkuCallbacks = 0;
        }
    }

    public SkuDetails getSkuDetails(String sku)
    {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku)
    {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku)
    {
        return mPurchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku)
    {
        return mSkuMap.containsKey(sku);
    }

    public void clear()
    {
        mSkuMap.clear();
        mPurchaseMap.clear();
    }

    public String toJson()
    {
        // An empty inventory gives {"purchases":[], "skus":[]}.
        return "{\"purchases\":" + getPurchasesJson()
                + ", \"skus\":" + getSkusJson() + "}";
    }

    private String getPurchasesJson()
    {
        StringBuilder jsonBuilder = new StringBuilder();

        jsonBuilder.append("[");

        for (Purchase purchase : mPurchaseMap.values())
        {
            jsonBuilder.append(Util.purchaseToJson(purchase));
            jsonBuilder.append(",");
        }

        // Every item is followed by a comma, so removing the last comma drops only the trailing
        // one. With no items, lastIndexOf returns -1 and nothing is removed.
        if (jsonBuilder.lastIndexOf(",") > 0)
        {
            jsonBuilder.deleteCharAt(jsonBuilder.lastIndexOf(","));
        }

        jsonBuilder.append("]");

        return jsonBuilder.toString();
    }

    private String getSkusJson()
    {
        StringBuilder jsonBuilder = new StringBuilder();

        jsonBuilder.append("[");

        for (SkuDetails details : mSkuMap.values())
        {
            jsonBuilder.append(Util.skuToJson(details));
            jsonBuilder.append(",");
        }

        if (jsonBuilder.lastIndexOf(",") > 0)
        {
            jsonBuilder.deleteCharAt(jsonBuilder.lastIndexOf(","));
        }

        jsonBuilder.append("]");

        return jsonBuilder.toString();
    }

    public void erasePurchase(String sku)
    {
        if (mPurchaseMap.containsKey(sku))
        {
            mPurchaseMap.remove(sku);
        }
    }

    List<String> getAllOwnedSkus()
    {
        // Returns a new list, so callers can change it without touching the map.
        return new ArrayList<>(mPurchaseMap.keySet());
    }

    List<Purchase> getAllPurchases()
    {
        return new ArrayList<>(mPurchaseMap.values());
    }

    void addSkuDetails(SkuDetails d)
    {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p)
    {
        mPurchaseMap.put(p.getSku(), p);
    }

}
