// Stand-in for the Play Billing library (its version 3 API), which the reachable registries do not
// serve; see BillingClient.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
