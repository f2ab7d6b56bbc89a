/*
 * Converts billing library SkuDetails and Purchase objects into hand-built JSON object strings for
 * the plugin's messages and Inventory.toJson. Text fields are quoted, while numeric and boolean
 * fields are written bare. Each OriginalJson is Base64 encoded, so its own quotes do not break the
 * outer string.
 */
package com.zalvator.core;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

public class Util
{
    public static String skuToJson(SkuDetails details)
    {
        // Type is written as 0 for INAPP and 1 for any other type. The micros amounts are written
        // as bare longs, for example 990000 for a price of 0.99.
        return "{\"Description\":\"" + details.getDescription() + "\""
                + ",\"FreeTrialPeriod\":\"" + details.getFreeTrialPeriod() + "\""
                + ",\"IconUrl\":\"" + details.getIconUrl() + "\""
                + ",\"IntroductoryPrice\":\"" + details.getIntroductoryPrice() + "\""
                + ",\"IntroductoryPriceAmountMicros\":" + details.getIntroductoryPriceAmountMicros()
                + ",\"IntroductoryPriceCycles\":\"" + details.getIntroductoryPriceCycles() + "\""
                + ",\"IntroductoryPricePeriod\":\"" + details.getIntroductoryPricePeriod() + "\""
                + ",\"OriginalJson\":\"" + Base64.encodeToString(details.getOriginalJson().getBytes(),Base64.DEFAULT) + "\""
                + ",\"OriginalPrice\":\"" + details.getOriginalPrice() + "\""
                + ",\"OriginalPriceAmountMicros\":" + details.getOriginalPriceAmountMicros()
                + ",\"Price\":\"" + details.getPrice() + "\""
                + ",\"PriceAmountMicros\":" + details.getPriceAmountMicros()
                + ",\"PriceCurrencyCode\":\"" + details.getPriceCurrencyCode() + "\""
                + ",\"Sku\":\"" + details.getSku() + "\""
                + ",\"SubscriptionPeriod\":\"" + details.getSubscriptionPeriod() + "\""
                + ",\"Title\":\"" + details.getTitle() + "\""
                + ",\"Type\": " + (details.getType().equals(BillingClient.SkuType.INAPP) ? 0 : 1)
                + "}";
    }

    public static String purchaseToJson(Purchase purchase)
    {
        // PurchaseState is the library's integer constant written bare, and IsAcknowledged and
        // IsAutoRenewing become true or false literals. Signature is copied as its Base64 text
        // without re-encoding.
        return "{\"OrderId\":\"" + purchase.getOrderId() + "\""
                + ",\"PackageName\":\"" + purchase.getPackageName() + "\""
                + ",\"Sku\":\"" + purchase.getSku() + "\""
                + ",\"PurchaseTime\":" + purchase.getPurchaseTime()
                + ",\"PurchaseState\":" + purchase.getPurchaseState()
                + ",\"PurchaseToken\":\"" + purchase.getPurchaseToken() + "\""
                + ",\"DeveloperPayload\":\"" + purchase.getDeveloperPayload() + "\""
                + ",\"Signature\":\"" + purchase.getSignature() + "\""
                + ",\"OriginalJson\":\"" + Base64.encodeToString(purchase.getOriginalJson().getBytes(),Base64.DEFAULT) + "\""
                + ",\"IsAcknowledged\":" + purchase.isAcknowledged()
                + ",\"IsAutoRenewing\":" + purchase.isAutoRenewing()
                + "}";
    }
}
