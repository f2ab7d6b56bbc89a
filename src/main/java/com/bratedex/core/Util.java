/*
 * Formats billing library SKU details and purchases as JSON object text by string concatenation,
 * for Inventory's output. String fields are quoted as returned, numeric and boolean fields are
 * written bare, and each original JSON payload is Base64 encoded so its own quotes stay inside one
 * string value.
 */
package com.bratedex.core;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

public class Util {

    /**
     * Micros amounts are written as bare numbers; Type becomes 0 for an in-app product and 1 for
     * any other type string.
     */
    public static String skuToJson(SkuDetails skuDetail){
        return "{"+
                "\"Description\":\""+skuDetail.getDescription()+"\","+
                "\"FreeTrialPeriod\":\""+skuDetail.getFreeTrialPeriod()+"\","+
                "\"IconUrl\":\""+skuDetail.getIconUrl()+"\","+
                "\"IntroductoryPrice\":\""+skuDetail.getIntroductoryPrice()+"\","+
                "\"IntroductoryPriceAmountMicros\":"+skuDetail.getIntroductoryPriceAmountMicros()+","+
                "\"IntroductoryPriceCycles\":\""+skuDetail.getIntroductoryPriceCycles()+"\","+
                "\"IntroductoryPricePeriod\":\""+skuDetail.getIntroductoryPricePeriod()+"\","+
                "\"OriginalJson\":\""+ Base64.encodeToString(skuDetail.getOriginalJson().getBytes(),Base64.DEFAULT)+"\","+
                "\"OriginalPrice\":\""+skuDetail.getOriginalPrice()+"\","+
                "\"OriginalPriceAmountMicros\":"+skuDetail.getOriginalPriceAmountMicros()+","+
                "\"Price\":\""+skuDetail.getPrice()+"\","+
                "\"PriceAmountMicros\":"+skuDetail.getPriceAmountMicros()+","+
                "\"PriceCurrencyCode\":\""+skuDetail.getPriceCurrencyCode()+"\","+
                "\"Sku\":\""+skuDetail.getSku()+"\","+
                "\"SubscriptionPeriod\":\""+skuDetail.getSubscriptionPeriod()+"\","+
                "\"Title\":\""+skuDetail.getTitle()+"\","+
                "\"Type\": "+(skuDetail.getType().equals(BillingClient.SkuType.INAPP) ? 0 : 1 )+
                "}";
    }

    /**
     * PurchaseTime and PurchaseState are written as bare numbers, and IsAcknowledged and
     * IsAutoRenewing as the literals true or false.
     */
    public static String purchaseToJson(Purchase purchase){
        return "{"+
                "\"OrderId\":\""+purchase.getOrderId()+"\","+
                "\"PackageName\":\""+purchase.getPackageName()+"\","+
                "\"Sku\":\""+purchase.getSku()+"\","+
                "\"PurchaseTime\":"+purchase.getPurchaseTime()+","+
                "\"PurchaseState\":"+purchase.getPurchaseState()+","+
                "\"PurchaseToken\":\""+purchase.getPurchaseToken()+"\","+
                "\"DeveloperPayload\":\""+purchase.getDeveloperPayload()+"\","+
                "\"Signature\":\""+purchase.getSignature()+"\","+
                "\"OriginalJson\":\""+ Base64.encodeToString(purchase.getOriginalJson().getBytes(),Base64.DEFAULT)+"\","+
                "\"IsAcknowledged\":"+purchase.isAcknowledged()+","+
                "\"IsAutoRenewing\":"+purchase.isAutoRenewing()+""+
                "}";
    }
}
