// Stand-in for the Play Billing library (its version 3 API, with SkuDetails, queryPurchases(type)
// and Purchase.getSku()), which the reachable registries do not serve, and for the Play Store
// behind it, which is not rebuilt. One store serves the whole process: the catalog that
// setCatalog fills and the purchases owned. Purchase flows go unpaid, unless a test's own call to
// payWith sets the store to pay. Every listener is answered on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, SkuDetails> catalog = new LinkedHashMap<>();
    /** Owned purchases by purchase token. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static PrivateKey payingKey;
    private static int paidState;
    private static int orderCount;

    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * The context is ignored in this stub; the real library uses it to bind to the Play Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub. The real builder records the call, and its build throws
         * IllegalArgumentException when the call was missing or no listener was set; build here
         * checks neither.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Stocks the store with these products, each a SkuDetails JSON string. The store starts over:
     * nothing is owned and purchase flows go unpaid.
     */
    public static synchronized void setCatalog(String... skuDetailsJson) throws JSONException {
        catalog.clear();
        owned.clear();
        payingKey = null;
        for (String json : skuDetailsJson) {
            SkuDetails details = new SkuDetails(json);
            catalog.put(details.getSku(), details);
        }
    }

    /**
     * For tests only: purchase flows then pay, making purchases in the given state (PURCHASED or
     * PENDING) whose JSON is signed with SHA1withRSA and this key.
     */
    public static synchronized void payWith(PrivateKey key, int purchaseState) {
        payingKey = key;
        paidState = purchaseState;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This stub is always ready and answers OK at once, whereas the real client binds to the Play
     * Store service and can report a failure or a disconnection.
     */
    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        answer(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.skus) {
                SkuDetails details = catalog.get(sku);
                if (details != null && details.getType().equals(params.type)) {
                    found.add(details);
                }
            }
        }
        answer(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned.values()) {
                if (catalog.get(purchase.getSku()).getType().equals(skuType)) {
                    purchases.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(purchases);
    }

    /**
     * This stub shows no purchase screen: the store pays or not at once, as payWith set it, and an
     * unpaid flow comes back as USER_CANCELED with Purchase not paid. The real flow waits for the
     * user in the Play purchase screen.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase = buy(params.skuDetails, activity.getPackageName());
        if (purchase == null) {
            answer(() -> purchasesListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "Purchase not paid"), null));
        } else {
            answer(() -> purchasesListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener) {
        final BillingResult billingResult;
        synchronized (BillingClient.class) {
            Purchase purchase = owned.get(params.purchaseToken);
            if (purchase != null) {
                purchase.acknowledged = true;
            }
            billingResult = ownedResult(purchase != null, params.purchaseToken);
        }
        answer(() -> listener.onAcknowledgePurchaseResponse(billingResult));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult billingResult;
        synchronized (BillingClient.class) {
            billingResult = ownedResult(owned.remove(params.purchaseToken) != null, params.purchaseToken);
        }
        answer(() -> listener.onConsumeResponse(billingResult, params.purchaseToken));
    }

    /** Makes, signs and records a purchase of this product, or returns null while unpaid. */
    private static synchronized Purchase buy(SkuDetails details, String packageName) {
        if (payingKey == null) {
            return null;
        }
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA.0000-" + (++orderCount))
                    .put("packageName", packageName)
                    .put("sku", details.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", paidState)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("autoRenewing", SkuType.SUBS.equals(details.getType()))
                    .toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(payingKey);
            signer.update(json.getBytes());
            Purchase purchase = new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
            owned.put(purchase.getPurchaseToken(), purchase);
            return purchase;
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult ownedResult(boolean isOwned, String purchaseToken) {
        return isOwned ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has token " + purchaseToken);
    }

    private static void answer(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }
}
