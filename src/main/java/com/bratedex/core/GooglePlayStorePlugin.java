/*
 * Bridges the Google Play Billing library to a native receiver. Callers connect with init, query
 * product details and owned purchases into a shared Inventory, then purchase, consume or
 * acknowledge items by product name looked up there. Every outcome, from a direct call or a
 * billing callback, is reported through sendMessage as a JSON string with Operation, Result and
 * optional Content fields. Inventory queries are serialized under mInventoryLock: a query started
 * while detail lookups are outstanding is queued as a PendingSkuQueryCallable, and
 * onSkuDetailsResponse starts the next one after it reports the inventory.
 */
package com.bratedex.core;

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

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class GooglePlayStorePlugin implements AcknowledgePurchaseResponseListener, BillingClientStateListener, ConsumeResponseListener, 
                                              PurchasesUpdatedListener, SkuDetailsResponseListener
{

    private static final String TAG = "GooglePlayStorePlugin";

    /**
     * Operation names for the "Operation" field of outgoing messages, telling the receiver which
     * request or callback a result belongs to.
     */
    private static final String ON_SETUP = "Setup";
    private static final String ON_DISCONNECTED = "Disconnected";
    private static final String ON_INVENTORY = "Inventory";
    private static final String ON_PURCHASE= "Purchase";
    private static final String ON_CONSUME = "Consume";
    private static final String ON_ACKNOWLEDGE = "Acknowledge";

    /**
     * Values for the "Result" field. Pending is only sent for purchases that onPurchasesUpdated
     * reports as still pending.
     */
    private static final String RESULT_SUCCESS = "Success";
    private static final String RESULT_FAILURE = "Failure";
    private static final String RESULT_CANCELLED = "Cancelled";
    private static final String RESULT_PENDING = "Pending";

    private BillingClient billingClient;
    /**
     * Guards mInventory's pending-callback count and pendingSkuLookups. Each query method and
     * onSkuDetailsResponse take it, so a lookup result cannot interleave with the start of another
     * query.
     */
    private final Object mInventoryLock = new Object();
    private Inventory mInventory = new Inventory();

    /**
     * Deferred inventory queries, run first-in first-out. Each entry re-invokes its original query
     * method with the same arguments, and that method checks the pending count again.
     */
    private Queue<PendingSkuQueryCallable> pendingSkuLookups = new LinkedList<>();
    /**
     * Key passed to Security.verifyPurchase for each purchased item. It stays null until init is
     * called.
     */
    private String mPublicKey = null;

    public boolean hasGoogleAccount()
    {
        return true;
    }

    public boolean IsReady()
    {
        // Throws NullPointerException if called before init, because billingClient is only created
        // there.
        return billingClient.isReady();
    }

    public void init(String publicKey)
    {
        log("init");

        mPublicKey = publicKey;

        // The plugin registers itself as the purchases-updated listener, so every purchase flow
        // result arrives in onPurchasesUpdated. enablePendingPurchases lets purchases in a PENDING
        // state be delivered.
        billingClient = BillingClient.newBuilder(getActivity())
            .setListener(this)
            .enablePendingPurchases()
            .build();

        // Setup success or failure is reported later from onBillingSetupFinished, not from this
        // method.
        billingClient.startConnection(this);        
    }

    public void queryInApps(final Object[] inSkuNames)
    {
        // Cant query inapps again if already processing skus
        log("Query Inventory");
        // The check and the count update happen under one lock, so two callers cannot both see
        // zero pending callbacks and start overlapping lookups.
        synchronized(mInventoryLock)
        {
            if (mInventory.getPendingSkuCallbacks() > 0)
            {
                log("SKUs are already being queried, enqueuing inventory query");
                pendingSkuLookups.add(new PendingSkuQueryCallable() {
                    @Override
                    public void call() {
                        queryInApps(inSkuNames);
                    }
                });
                return;
            }
            // One details query is outstanding, so a single onSkuDetailsResponse callback is
            // expected before the Inventory message goes out.
            mInventory.setPendingSkuCallbacks(1);
            querySkus(inSkuNames, BillingClient.SkuType.INAPP);
        }
    }

    public void querySubscriptions(final Object[] inSkuNames)
    {
        log("Query Subscriptions");

        // Cant query serially if already querying skus
        synchronized(mInventoryLock)
        {
            // Same queueing rule as queryInApps, except the deferred call re-runs
            // querySubscriptions.
            if (mInventory.getPendingSkuCallbacks() > 0)
            {
                log("SKUs are already being queried, enqueueing subscription query");
                pendingSkuLookups.add(new PendingSkuQueryCallable() {
                    @Override
                    public void call() {
                        querySubscriptions(inSkuNames);
                    }
                });
                return;
            }
            mInventory.setPendingSkuCallbacks(1);
            querySkus(inSkuNames, BillingClient.SkuType.SUBS);
        }
    }

    public void queryInventory(final Object[] inInAppSkus, final Object[] inSubSkus)
    {
        log("Query inapps and subscriptions");
        synchronized(mInventoryLock)
        {

            if(mInventory.getPendingSkuCallbacks() > 0)
            {
                log("SKUs are already being queried, enqueueing FullInventory query");
                pendingSkuLookups.add(new PendingSkuQueryCallable() {
                    @Override
                    public void call() {
                        queryInventory(inInAppSkus, inSubSkus);
                    }
                });
                return;
            }

            // Two callbacks are expected, one per product type. The Inventory message is held
            // until both have completed, so it carries both kinds of details together.
            mInventory.setPendingSkuCallbacks(2);
            querySkus(inInAppSkus, BillingClient.SkuType.INAPP);
            querySkus(inSubSkus, BillingClient.SkuType.SUBS);
        }
    }

    public void clearInventory()
    {
        mInventory.clear();
    }

    public void purchaseProduct(String productName)
    {
        log("purchaseProduct " + productName);

        // Only products whose details were loaded by an earlier successful query can be bought.
        // Otherwise a Purchase failure is sent immediately.
        SkuDetails item = mInventory.getSkuDetails(productName);

        if (item == null)
        {
            sendFailureMessage(ON_PURCHASE, buildErrorJson("Cannot find sku for purchase"));
        }
        else
        {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(item)
                .build();

            // A non-OK code here only means the purchase screen could not be launched. The
            // purchase outcome itself arrives later through onPurchasesUpdated.
            BillingResult billingResult = billingClient.launchBillingFlow(getActivity(), flowParams);
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
            {
                sendFailureMessage(ON_PURCHASE, buildErrorJson("Purchase launch billing flow failed."));
            }
        }
    }

    public void acknowledgeProduct(String productName)
    {
        log("acknowledgeProduct " + productName);

        // Gets the purchase token from the owned purchase recorded for this product by
        // onSkuDetailsResponse or onPurchasesUpdated.
        Purchase item = mInventory.getPurchase(productName);

        if (item == null)
        {
            sendFailureMessage(ON_CONSUME, buildErrorJson("Cannot find sku to acknowledge."));
        }
        else
        {
            AcknowledgePurchaseParams acknowledgePurchaseParams =  AcknowledgePurchaseParams.newBuilder()
               .setPurchaseToken(item.getPurchaseToken())
               .build();

            try
            {
                // The result arrives in onAcknowledgePurchaseResponse, which sends an Acknowledge
                // message.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            }
            catch(Exception e)
            {
                logException(e);
                sendFailureMessage(ON_CONSUME, buildErrorJson("Exception during consume"));
            }

        }
    }

    public void consumeProduct(String productName)
    {
        log("consumeProduct " + productName);

        // Consuming needs the token of a purchase already recorded in the inventory by a query or
        // a purchase update.
        Purchase item = mInventory.getPurchase(productName);

        if (item == null)
        {
            sendFailureMessage(ON_CONSUME, buildErrorJson("Cannot find sku to consume."));
        }
        else
        {
           ConsumeParams consumeParams =
               ConsumeParams.newBuilder()
                   .setPurchaseToken(item.getPurchaseToken())
                   .build();

            try
            {
                // The result arrives in onConsumeResponse. Exceptions thrown while starting the
                // call are caught and reported as failures instead of reaching the caller.
                billingClient.consumeAsync(consumeParams, this);
            }
            catch(Exception e)
            {
                logException(e);
                sendFailureMessage(ON_CONSUME, buildErrorJson("Exception during consume"));
            }

        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) 
    {
        // On failure, the library's debug text becomes the error content of the Setup message.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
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
        // Only reports the loss. In this class a connection is started only by init.
        sendFailureMessage(ON_DISCONNECTED, buildErrorJson("Billing service disconnected."));
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list)
    {
        // Runs once per details query started by querySkus. It shares the lock with the query
        // methods, so the pending count and the queue are read and changed together.
        synchronized(mInventoryLock)
        {
            boolean sentMessage = false;

            // Get inAPP purchases
            Purchase.PurchasesResult inApps = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            // Owned in-app and subscription purchases are reloaded on every details callback, even
            // a failed one, so getPurchase can later find tokens for consume and acknowledge.
            for(Purchase purchase : inApps.getPurchasesList())
            {
                mInventory.addPurchase(purchase);
            }

            // Get sub puchases
            Purchase.PurchasesResult subs = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            for(Purchase purchase : subs.getPurchasesList())
            {
                mInventory.addPurchase(purchase);
            }

            // Only a successful callback adds details and counts toward completion. A failed one
            // sends an Inventory failure carrying the library's debug text.
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                for(SkuDetails skuDetails : list)
                {
                    log("Adding Sku Details: " + Util.skuToJson(skuDetails));
                    mInventory.addSkuDetails(skuDetails);
                }
                mInventory.skuCallbackCompleted();

                // Example: queryInventory sets the count to 2, so the first callback only logs.
                // The second sends one Inventory message built from mInventory.toJson() with all
                // details and purchases.
                if (mInventory.getPendingSkuCallbacks() <= 0)
                {
                    sendSuccessMessage(ON_INVENTORY, mInventory.toJson());
                    sentMessage = true;
                } 
                else
                {
                    log("Json response not sent to SDK waiting for second query call to complete");
                }
            }
            else
            {

                sendFailureMessage(ON_INVENTORY, buildErrorJson(billingResult.getDebugMessage()));
            }

            log("Message sent: " + sentMessage);
            log("Sku lookup queued: " + pendingSkuLookups.size());

            // This query is finished moved on to next
            if (sentMessage && !pendingSkuLookups.isEmpty())
            {
                log("Running enqueued query");
                // The queued query runs while the lock is still held. Java monitors are reentrant,
                // so its synchronized block enters without blocking. Only one queued entry starts
                // per reported inventory; the rest wait for that query's callback.
                pendingSkuLookups.remove().call();
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list)
    {
        int response = billingResult.getResponseCode();
        log("onPurchasesUpdated: " + response);

        // Purchases are stored before the response code is checked, so later consume or
        // acknowledge calls can find them whatever the outcome.
        if(list != null)
        {
            for(Purchase purchase : list)
            {
                log("Purchase: " + Util.purchaseToJson(purchase));
                mInventory.addPurchase(purchase);
            }
        }
        
        // Each purchase in the list gets its own message, so a multi-item update produces several
        // Purchase messages. States other than PURCHASED and PENDING produce none.
        if (response == BillingClient.BillingResponseCode.OK)
        {
            for(Purchase purchase : list)
            {
                if ( purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                {
                    // Checked against the key given to init. A purchase that fails is still kept
                    // in the inventory, but only an error message without its data is sent.
                    if (Security.verifyPurchase(mPublicKey, purchase.getOriginalJson(), purchase.getSignature())) 
                    {
                        sendSuccessMessage(ON_PURCHASE, Util.purchaseToJson(purchase)); 
                    } 
                    else 
                    {
                        sendFailureMessage(ON_PURCHASE, buildErrorJson("Purchase failed: failed to verify signature"));
                    }
                } 
                else if ( purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                {
                    // Pending purchases are reported with their full JSON, without a signature
                    // check.
                    sendPendingMessage(ON_PURCHASE, Util.purchaseToJson(purchase));
                }
            }
        } 
        else if (response == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            // User cancellation gets a Cancelled result, kept apart from other non-OK codes, which
            // are reported as Failure.
            sendCancelledMessage(ON_PURCHASE, buildErrorJson(billingResult.getDebugMessage()));
        } 
        else
        {
            sendFailureMessage(ON_PURCHASE, buildErrorJson(billingResult.getDebugMessage()));
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken  ) 
    {
        int respCode = billingResult.getResponseCode();

        log("onConsumeResponse: BillingResponseCode " + respCode + " - purchaseToken: " + purchaseToken);
        // Success carries no content, so the message has only Operation and Result. The purchase
        // token is only logged.
        if (respCode == BillingClient.BillingResponseCode.OK)
        {
            log("Consume success");
            sendSuccessMessage(ON_CONSUME);
        }
        else
        {
            log("Consume error" + billingResult.getDebugMessage());
            sendFailureMessage(ON_CONSUME, buildErrorJson(billingResult.getDebugMessage()));
        }
    }


        @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) 
    {
        int respCode = billingResult.getResponseCode();

        log ("Acknowledge Result - " + respCode + " - " + billingResult.getDebugMessage());
        // Follows the same pattern as onConsumeResponse: success sends Acknowledge with no
        // content, and failure sends the debug text.
        if (respCode == BillingClient.BillingResponseCode.OK )
        {
            log("Acknowledge success");
            sendSuccessMessage(ON_ACKNOWLEDGE);
        }
        else
        {
            log("Acknowledge error" + billingResult.getDebugMessage());
            sendFailureMessage(ON_ACKNOWLEDGE, buildErrorJson(billingResult.getDebugMessage()));

        }
    }


    /**
     * Variant with no content. The null content makes sendMessage leave out the Content field.
     */
    private void sendSuccessMessage(String inOperation)
    {
        sendMessage(inOperation, RESULT_SUCCESS, null);
    }

    private void sendSuccessMessage(String inOperation, String inContent)
    {
        sendMessage(inOperation, RESULT_SUCCESS, inContent);
    }

    private void sendPendingMessage(String inOperation, String inContent)
    {
        sendMessage(inOperation, RESULT_PENDING, inContent);
    }

    private void sendCancelledMessage(String inOperation, String inContent)
    {
        sendMessage(inOperation, RESULT_CANCELLED, inContent);
    }

    private void sendFailureMessage(String inOperation, String inContent)
    {
        sendMessage(inOperation, RESULT_FAILURE, inContent);
    }

    private String buildErrorJson(String inError)
    {
        // Escape characters that would break the JSON string literal
        String escapedError = inError == null ? null : inError.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
        // Example: the text a"b becomes {"error":"a\"b"}. A null input yields {"error":"null"},
        // because string concatenation renders null as that word.
        return "{\"error\":\"" + escapedError + "\"}";
    }

    private void sendMessage(String inOperation, String inResult, String inContent) 
    {
        // inContent is inserted raw as a JSON value, so it must already be valid JSON. Null or
        // empty content drops the field. Example: Consume with Success and no content gives
        // {"Operation":"Consume", "Result":"Success"}.
        String jsonMessage = "{\"Operation\":\"" + inOperation + "\", \"Result\":\"" + inResult + "\""
                + (inContent != null && !inContent.isEmpty() ? ", \"Content\":" + inContent : "") + "}";
        
        // Every message goes to the receiver named by TAG with method name GoogleIAB, whatever
        // operation it reports.
        NativeHelper.sendReceiverMessage(TAG, "GoogleIAB", jsonMessage);
    }

    private TitanActivity getActivity() 
    {
        return TitanActivity.getActivity();
    }

    private void querySkus(final Object[] inSkuNames, String type)
    {
        List<String> skuList = new ArrayList<>();

        // Each element is converted with toString, so any object type may be passed. A null array
        // or null element throws before the query starts.
        for(Object sku: inSkuNames)
        {
            skuList.add(sku.toString());
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(type);

        try
        {
            // The result arrives in onSkuDetailsResponse, which also reloads owned purchases.
            billingClient.querySkuDetailsAsync(params.build(),this);
        }
        catch(Exception e)
        {
            // Exceptions from starting the query are reported as an Inventory failure instead of
            // reaching the caller.
            logException(e);
            sendFailureMessage(ON_INVENTORY, buildErrorJson("Exception during query"));
        }
    }

    private void log(String inMessage) 
    {
        TitanLogger.info(TAG, inMessage);
    }

    private void logException(Exception e)
    {
        // Logs only the exception's toString, with no stack trace.
        TitanLogger.info(TAG, e.toString());
    }
}
