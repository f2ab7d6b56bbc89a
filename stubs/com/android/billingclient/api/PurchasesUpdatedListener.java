// Stand-in for the Play Billing library (its version 3 API), which the reachable registries do not
// serve; see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
