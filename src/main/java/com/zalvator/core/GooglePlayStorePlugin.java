/*
 * Bridges the Play Billing Library to native code: init builds a BillingClient whose listener is
 * this object and starts its connection, after which the query, purchase, acknowledge and consume
 * methods start asynchronous requests whose results arrive in the callback methods below. Outcomes
 * are reported through sendMessage as a JSON string carrying an operation name, a result word and
 * optional content. SKU details and owned purchases accumulate in a shared Inventory. Its counter
 * of outstanding SKU detail responses lets a combined in-app and subscription query answer with
 * one message. Queries that arrive while that counter is nonzero wait in pendingSkuLookups until a
 * successful response completes the batch. init must run before the other methods, since
 * billingClient is null until then.
 */
package com.zalvator.core;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bratedex.core.NativeHelper;
import com.bratedex.core.TitanActivity;
import com.bratedex.core.TitanLogger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class GooglePlayStorePlugin implements AcknowledgePurchaseResponseListener,
        BillingClientStateListener,
        ConsumeResponseListener,
        PurchasesUpdatedListener,
        SkuDetailsResponseListener
{
    /**
     * Used both as the log tag and as the first argument to NativeHelper.sendReceiverMessage.
     */
    private static final String TAG = "GooglePlayStorePlugin";

    /**
     * Result words placed in the "Result" field of each outgoing message.
     */
    private static final String RESULT_CANCELLED = "Cancelled";
    private static final String RESULT_FAILURE = "Failure";
    private static final String RESULT_SUCCESS = "Success";
    private static final String RESULT_PENDING = "Pending";

    /**
     * Operation names placed in the "Operation" field, telling the receiver which request or event
     * a message answers.
     */
    private static final String ON_SETUP = "Setup";
    private static final String ON_CONSUME = "Consume";
    private static final String ON_ACKNOWLEDGE = "Acknowledge";
    private static final String ON_DISCONNECTED = "Disconnected";
    private static final String ON_INVENTORY = "Inventory";
    private static final String ON_PURCHASE = "Purchase";

    // synchronized inventory holds sku details and owned item purchases
    private final Object mInventoryLock = new Object();
    /**
     * The query methods and onSkuDetailsResponse read and change its pending counter only while
     * holding mInventoryLock.
     */
    private Inventory mInventory = new Inventory();

    // queue of pending sku lookups/inventory lookups
    private Queue<PendingSkuQueryCallable> pendingSkuLookups = new LinkedList<>();

    // public key for verifying signature
    private String mPublicKey = null;

    /**
     * Null until init runs; IsReady and every request method dereference it.
     */
    private BillingClient billingClient;

    /**
     * Reflects the client's own connection state, so it becomes true only after the connection
     * started in init succeeds.
     */
    public boolean IsReady()
    {
        return billingClient.isReady();
    }

    /**
     * publicKey is kept for Security.verifyPurchase on each purchased item. The connection result
     * arrives later in onBillingSetupFinished, or in onBillingServiceDisconnected if the service
     * drops.
     */
    public void init(String publicKey)
    {
        log("init");

        mPublicKey = publicKey;
        // enablePendingPurchases allows purchases to arrive in the PENDING state, which
        // onPurchasesUpdated reports with a "Pending" result instead of success.
        billingClient = BillingClient.newBuilder(getActivity())
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(this);
    }

    /**
     * Returns true unconditionally; no account check is made here.
     */
    public boolean hasGoogleAccount()
    {
        return true;
    }

    /**
     * Each sku element is turned into a product id with toString in querySkus. A single-type query
     * expects exactly one response, so the counter is set to 1.
     */
    public void queryInApps(final Object[] skus)
    {
        log("Query Inventory");

        synchronized (mInventoryLock)
        {
            // if sku query is currently in progress, enqueue inventory query and bail
            if (mInventory.getPendingSkuCallbacks() > 0)
            {
                log("SKUs are already being queried, enqueuing inventory query");
                // The closure captures the same skus array and re-enters queryInApps later from
                // onSkuDetailsResponse while that method still holds mInventoryLock. Java monitors
                // are reentrant, so the nested synchronized block does not block.
                pendingSkuLookups.add(new PendingSkuQueryCallable()
                {
                    @Override
                    public void call()
                    {
                        queryInApps(skus);
                    }
                });
                // Nothing is sent to the receiver yet; the caller hears back only once the
                // deferred query runs and its response arrives.
                return;
            }

            // set the lookup counter
            mInventory.setPendingSkuCallbacks(1);

            // build and send query
            querySkus(skus, BillingClient.SkuType.INAPP);
        }
    }

    /**
     * Same queue-or-send pattern as queryInApps, but it requests subscription SKUs.
     */
    public void querySubscriptions(final Object[] skus)
    {
        log("Query Subscriptions");

        synchronized (mInventoryLock)
        {
            // if sku query is currently in progress, enqueue subscription query and bail
            if (mInventory.getPendingSkuCallbacks() > 0)
            {
                log("SKUs are already being queried, enqueueing subscription query");
                pendingSkuLookups.add(new PendingSkuQueryCallable()
                {
                    @Override
                    public void call()
                    {
                        querySubscriptions(skus);
                    }
                });
                return;
            }

            // set lookup counter
            mInventory.setPendingSkuCallbacks(1);

            // build and send query
            querySkus(skus,BillingClient.SkuType.SUBS);
        }
    }

    /**
     * Both requests share one counter set to 2, so onSkuDetailsResponse sends a single Inventory
     * message. For example, the first response moves 2 to 1 and holds the message; the second
     * moves 1 to 0 and sends it.
     */
    public void queryInventory(final Object[] invSkus, final Object[] subSkus)
    {
        log("Query inapps and subscriptions");

        synchronized (mInventoryLock)
        {
            // if query is current in progress, enqueue full inventory query and bail
            if (mInventory.getPendingSkuCallbacks() > 0)
            {
                log("SKUs are already being queried, enqueueing FullInventory query");
                pendingSkuLookups.add(new PendingSkuQueryCallable()
                {
                    @Override
                    public void call()
                    {
                        queryInventory(invSkus, subSkus);
                    }
                });
                return;
            }

            // set the looup counter to 2
            mInventory.setPendingSkuCallbacks(2);

            // Both requests are issued while the lock is held, and their responses may come back
            // in either order.
            querySkus(invSkus,BillingClient.SkuType.INAPP);
            querySkus(subSkus,BillingClient.SkuType.SUBS);
        }
    }

    /**
     * Empties the cached SKU details and purchases. The pending counter and the queue of deferred
     * queries are left as they are.
     */
    public void clearInventory()
    {
        mInventory.clear();
    }

    /**
     * Works only for SKUs whose details were loaded by an earlier query. The purchase outcome
     * itself arrives in onPurchasesUpdated; this method reports only a missing SKU or a failed
     * launch.
     */
    public void purchaseProduct(String sku)
    {
        log("purchaseProduct " + sku);

        SkuDetails skuToOrder = mInventory.getSkuDetails(sku);

        if (skuToOrder == null)
        {
            sendFailureMessage(ON_PURCHASE, buildErrorJson("Cannot find sku for purchase"));
            return;
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuToOrder)
                .build();

        // The billing flow needs the current activity to show its purchase screen.
        BillingResult result = billingClient.launchBillingFlow(getActivity(), flowParams);

        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            sendFailureMessage(ON_PURCHASE, buildErrorJson("Purchase launch billing flow failed."));
        }

    }

    public void acknowledgeProduct(String sku)
    {
        log("acknowledgeProduct " + sku);

        Purchase purchaseToConsume = mInventory.getPurchase(sku);

        if (purchaseToConsume == null)
        {
            sendFailureMessage(ON_CONSUME, buildErrorJson("Cannot find sku to acknowledge."));
            return;
        }

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToConsume.getPurchaseToken())
                        .build();

        try
        {
            // This object is the listener, so the outcome arrives in onAcknowledgePurchaseResponse
            // as an Acknowledge message.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
        }
        catch (Exception e)
        {
            logException(e);

            sendFailureMessage(ON_CONSUME, buildErrorJson("Exception during consume"));
        }
    }

    /**
     * Consumption is requested by the purchase token stored in Inventory; the outcome arrives in
     * onConsumeResponse. The Inventory entry for this sku is not removed here.
     */
    public void consumeProduct(String sku)
    {
        log("consumeProduct " + sku);

        Purchase purchaseToConsume = mInventory.getPurchase(sku);

        if (purchaseToConsume == null)
        {
            sendFailureMessage(ON_CONSUME, buildErrorJson("Cannot find sku to consume."));
            return;
        }

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToConsume.getPurchaseToken())
                        .build();

        try
        {
            billingClient.consumeAsync(consumeParams, this);
        }
        catch (Exception e)
        {
            logException(e);

            sendFailureMessage(ON_CONSUME, buildErrorJson("Exception during consume"));
        }
    }


    // ==========================================================================================
    // Callback Handlers
    // ==========================================================================================

    /**
     * Callback for setup process
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
    {
        if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
        {
            // The success message for setup carries no Content field.
            sendSuccessMessage(ON_SETUP);
        }
        else
        {
            sendFailureMessage(ON_SETUP, buildErrorJson(billingResult.getDebugMessage()));
        }
    }

    @Override
    public void onBillingServiceDisconnected()
    {
        // Only reports the drop; no new connection is started here.
        sendFailureMessage(ON_DISCONNECTED, buildErrorJson("Billing service disconnected."));
    }

    /**
     * Called when a sku query is complete
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list)
    {
        // Runs once per querySkus request, so a queryInventory call produces two runs.
        synchronized (mInventoryLock)
        {
            boolean skuCallbackComplete = false;

            // gather purchase information
            Purchase.PurchasesResult queryInAppPurchases = billingClient.queryPurchases(
                    BillingClient.SkuType.INAPP);


            // Owned in-app and subscription purchases are re-read from the client on every SKU
            // response and merged into the inventory by sku. A newer entry for the same sku
            // replaces the older one.
            for (Purchase purchase : queryInAppPurchases.getPurchasesList())
            {
                mInventory.addPurchase(purchase);
            }

            queryInAppPurchases = billingClient.queryPurchases(
                    BillingClient.SkuType.SUBS);

            for (Purchase purchase : queryInAppPurchases.getPurchasesList())
            {
                mInventory.addPurchase(purchase);
            }

            int response = billingResult.getResponseCode();
            if (response == BillingClient.BillingResponseCode.OK)
            {
                for (SkuDetails details : list)
                {
                    log("Adding Sku Details: " + Util.skuToJson(details));
                    mInventory.addSkuDetails(details);
                }

                // Only a successful response decrements the counter, for example 2 to 1 after the
                // first half of a queryInventory call.
                mInventory.skuCallbackCompleted();

                // check if we have response counts from both inventory and subscription API requests
                if (mInventory.getPendingSkuCallbacks() <= 0)
                {
                    // toJson includes everything accumulated so far, including details left from
                    // earlier queries that clearInventory has not removed.
                    sendSuccessMessage(ON_INVENTORY, mInventory.toJson());
                    skuCallbackComplete = true;
                }
                else
                {
                    log("Json response not sent to SDK waiting for second query call to complete");
                }
            }
            else
            {
                // On a failed response the counter is left unchanged and skuCallbackComplete stays
                // false, so queued queries are not started from this response.
                sendFailureMessage(ON_INVENTORY, buildErrorJson(billingResult.getDebugMessage()));
            }

            log("Message sent: " + skuCallbackComplete);
            log("Sku lookup queued: " + pendingSkuLookups.size());

            // if results were returned we can run the queued lookup
            if(skuCallbackComplete && !pendingSkuLookups.isEmpty())
            {
                log("Running enqueued query");
                // Only one queued query runs per completed batch. It re-enters a query method,
                // which now sees a counter of 0 and issues its request; the next queued query runs
                // when that one completes.
                pendingSkuLookups.remove().call();
            }
        }
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list)
    {
        // The library calls this with the results of launchBillingFlow and with purchases updated
        // outside that flow.
        int response = billingResult.getResponseCode();
        log("onPurchasesUpdated: " + response);

        // The list may be null; every purchase it holds is stored in the inventory before any
        // message is sent.
        if(list != null)
        {
            for (Purchase purchase : list)
            {
                log("Purchase: " + Util.purchaseToJson(purchase));
                mInventory.addPurchase(purchase);
            }
        }

        if (response == BillingClient.BillingResponseCode.OK)
        {
            for (Purchase purchase : list)
            {
                // Each purchased item is checked against mPublicKey and reported on its own, so an
                // update with two purchases sends two messages. Items that are neither purchased
                // nor pending send nothing.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                {
                    if (Security.verifyPurchase(mPublicKey, purchase.getOriginalJson(), purchase.getSignature()))
                    {
                        sendSuccessMessage(ON_PURCHASE, Util.purchaseToJson(purchase));
                    }
                    else
                    {
                        sendFailureMessage(ON_PURCHASE, buildErrorJson("Purchase failed: failed to verify signature"));
                    }
                }
                else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                {
                    sendPendingMessage(ON_PURCHASE, Util.purchaseToJson(purchase));
                }
            }
        }

        // handle error case
        else if (response == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            // A user cancellation gets its own "Cancelled" result, so the receiver can tell it
            // apart from failures.
            sendCancelledMessage(ON_PURCHASE, buildErrorJson(billingResult.getDebugMessage()));
        }
        else
        {
            sendFailureMessage(ON_PURCHASE, buildErrorJson(billingResult.getDebugMessage()));
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
    {
        // The purchase token is only logged; the success message carries no content.
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        log("onConsumeResponse: BillingResponseCode " + responseCode + " - purchaseToken: " + purchaseToken);

        if (responseCode == BillingClient.BillingResponseCode.OK)
        {
            log("Consume success");
            sendSuccessMessage(ON_CONSUME);
        }
        else
        {
            log("Consume error" + debugMessage);
            sendFailureMessage(ON_CONSUME, buildErrorJson(debugMessage));
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult)
    {
        // As with consume, a success sends no content and a failure sends the debug message as the
        // error text.
        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();

        log("Acknowledge Result - " + responseCode + " - " + billingResult.getDebugMessage());

        if (responseCode == BillingClient.BillingResponseCode.OK)
        {
            log("Acknowledge success");
            sendSuccessMessage(ON_ACKNOWLEDGE);
        }
        else
        {
            log("Acknowledge error" + debugMessage);
            sendFailureMessage(ON_ACKNOWLEDGE, buildErrorJson(debugMessage));
        }
    }

    // ==========================================================================================
    // Messaging Helpers
    // ==========================================================================================

    private void sendSuccessMessage(String operation)
    {
        sendMessage(operation, RESULT_SUCCESS, null);
    }

    private void sendSuccessMessage(String operation, String content)
    {
        sendMessage(operation, RESULT_SUCCESS,content);
    }

    private void sendPendingMessage(String operation, String content)
    {
        sendMessage(operation, RESULT_PENDING,content);
    }

    private void sendCancelledMessage(String operation, String content)
    {
        sendMessage(operation, RESULT_CANCELLED,content);
    }

    private void sendFailureMessage(String operation, String content)
    {
        sendMessage(operation, RESULT_FAILURE,content);
    }

    private String buildErrorJson(String error)
    {
        // For example, "Billing service disconnected." becomes {"error":"Billing service
        // disconnected."}.
        return "{\"error\":\"" + error + "\"}";
    }

    private void sendMessage(String operation, String resultText, String content)
    {
        // Builds, for example, {"Operation":"Consume", "Result":"Success"}. It appends ,
        // "Content": followed by content inserted raw, and only when content is non-null and
        // non-empty, so content must already be a JSON value such as an object.
        NativeHelper.sendReceiverMessage(
                TAG,
                "GoogleIAB",
                "{\"Operation\":\"" + operation + "\", \"Result\":\"" + resultText + "\""
                        + ((content != null && !content.isEmpty()) ? ", \"Content\":" + content : "")
                        + "}"
        );
    }

    // ==========================================================================================
    // Helpers
    // ==========================================================================================

    private TitanActivity getActivity()
    {
        return TitanActivity.getActivity();
    }

    /**
     * Responses go to onSkuDetailsResponse. If the request call itself throws, an Inventory
     * failure is sent instead and no response arrives for that request.
     */
    private void querySkus(Object[] skusArray, String skuType)
    {
        List<String> skus = new ArrayList<>();

        for(Object sku : skusArray)
        {
            skus.add(sku.toString());
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skus).setType(skuType);
        try
        {
            billingClient.querySkuDetailsAsync(params.build(),this);
        }
        catch (Exception e)
        {
            logException(e);

            sendFailureMessage(ON_INVENTORY, buildErrorJson("Exception during query"));
        }
    }

    private void log(String msg)
    {
        TitanLogger.info(TAG, msg);
    }

    private void logException(Exception e)
    {
        // Logs only the exception's toString at info level, with no stack trace.
        TitanLogger.info(TAG, e.toString());
    }
}
